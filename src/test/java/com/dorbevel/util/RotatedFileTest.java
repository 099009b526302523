package com.dorbevel.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RotatedFileTest
{
  static
  {
    // read once when RotatedFile loads (this test class has a JVM of its own): rotate, keep two files
    System.setProperty( "stdstream.filesize", "1" );
    System.setProperty( "stdstream.filenumber", "2" );
  }

  /**
   * Pruning before a rotation deletes the oldest rotated copy of the log, not an older file of the
   * directory that merely starts with the log's base name.
   */
  @Test
  public void pruningDeletesOnlyTheLogsRotatedCopies()
    throws Exception
  {
    File dir = Files.createTempDirectory( "rotated" ).toFile();
    File notes = new File( dir, "server_notes.log" );
    File oldest = new File( dir, "server_2024_01_01_00_00_00.log" );
    File newer = new File( dir, "server_2024_01_02_00_00_00.log" );
    File[] files = { notes, oldest, newer };
    for ( int i = 0; i < files.length; i++ )
    {
      files[i].createNewFile();
      files[i].setLastModified( 1000000000000L + i * 1000 );
    }

    new RotatedFile( new File( dir, "server.log" ).getPath() ).getNewFile();

    assertTrue( notes.exists() );
    assertFalse( oldest.exists() );
    assertTrue( newer.exists() );
    // a base without extension takes no other file that starts with its name
    assertFalse( new RotatedFile( new File( dir, "server" ).getPath() ).accept( dir, "server.log" ) );
    notes.delete();
    newer.delete();
    dir.delete();
  }
}
