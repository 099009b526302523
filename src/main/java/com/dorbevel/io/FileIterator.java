package com.dorbevel.io;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Walks a directory tree depth first and returns the files the filter accepts, in name order
 * within each directory. Every directory is descended into, whether the filter accepts it or not;
 * a directory is returned only when the filter accepts it. A plain file as root is returned alone.
 */
public class FileIterator implements Iterator
{
  private final FileFilter filter;
  private final LinkedList pending = new LinkedList();
  private File next;

  public FileIterator( File root, FileFilter filter )
  {
    this.filter = filter;
    pending.add( root );
    advance();
  }

  private void advance()
  {
    next = null;
    while ( next == null && !pending.isEmpty() )
    {
      File file = (File) pending.removeFirst();
      if ( file.isDirectory() )
      {
        File[] children = file.listFiles();
        if ( children != null )
        {
          Arrays.sort( children );
          pending.addAll( 0, Arrays.asList( children ) );
        }
      }
      if ( filter == null || filter.accept( file ) )
      {
        next = file;
      }
    }
  }

  public boolean hasNext()
  {
    return next != null;
  }

  public Object next()
  {
    if ( next == null )
    {
      throw new NoSuchElementException();
    }
    File result = next;
    advance();
    return result;
  }
}
