/*
 * Finds a class by asking each wrapped loader in array order through Class.forName, which also
 * initializes it, and returns the first hit; if every loader fails, a ClassNotFoundException
 * naming the class is thrown.
 */
package com.dorbevel.util;

public class MultipleClassLoader
    extends OC4JSecureClassLoader
{
    protected ClassLoader[] loaders;

    public MultipleClassLoader(ClassLoader[] loaders)
    {
        this.loaders = loaders;
    }

    protected Class findClass(String name)
        throws ClassNotFoundException
    {
        for (int i = 0; i < loaders.length; i++)
        {
            try
            {
                return Class.forName(name, true, loaders[i]);
            }
            catch (ClassNotFoundException notfound)
            {}
        }

        throw new ClassNotFoundException(name);
    }
}
