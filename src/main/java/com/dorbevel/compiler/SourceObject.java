/*
 * Pairs a name with its ByteString source. reset, and cleanSource through it, reset the buffer and
 * drop the reference, so getSource returns null afterwards and reset must run at most once.
 */
package com.dorbevel.compiler;

import com.dorbevel.util.ByteString;

public class SourceObject
    implements Compilable
{

    public SourceObject(String name, ByteString source)
    {
        this.name = name;
        this.source = source;
    }

    public String getName()
    {
        return name;
    }

    public void cleanSource()
    {
        reset();
    }

    public void reset()
    {
        source.reset();
        source = null;
    }

    public ByteString getSource()
    {
        return source;
    }

    private String name;
    private ByteString source;
}
