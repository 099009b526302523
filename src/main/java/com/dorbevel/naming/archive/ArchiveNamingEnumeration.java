package com.dorbevel.naming.archive;

import com.dorbevel.naming.MapNamingEnumeration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;

import javax.naming.Context;

/**
 * Lists archive entries lying directly in one directory, by their last path part: directories
 * (names ending in '/') as contexts, other entries as the class the context looks them up as.
 */
public class ArchiveNamingEnumeration extends MapNamingEnumeration
{
  public ArchiveNamingEnumeration( List entries, ArchiveContext context )
  {
    super( toMap( entries, context ), false );
  }

  private static Map toMap( List entries, ArchiveContext context )
  {
    String className;

    if( context instanceof ContentArchiveContext )
      className = byte[].class.getName();
    else if( context instanceof SerializableArchiveContext )
      className = Object.class.getName();
    else
      className = JarEntry.class.getName();

    Map map = new HashMap();

    for( int i = 0; i < entries.size(); i++ )
    {
      String name = ( (JarEntry) entries.get( i ) ).getName();
      boolean directory = name.endsWith( "/" );

      if( directory )
        name = name.substring( 0, name.length() - 1 );
      map.put( name.substring( name.lastIndexOf( '/' ) + 1 ),
               directory ? Context.class.getName() : className );
    }
    return map;
  }
}
