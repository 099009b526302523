/*
 * Rewrites each file with a matching extension under a root directory so that all its line endings
 * become one chosen sequence. main picks the ending and root from the arguments, clean walks the
 * matching files, and parseFile reads each whole file, then writes it back line by line.
 */
package com.dorbevel.client.textcleaner;

import com.dorbevel.io.ExtensionFileFilter;
import com.dorbevel.io.FileIterator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

public class TextCleaner
{
  private boolean       verbose;
  private String        endLine;
  private File               file;
  private List          suffixes;

  public
  TextCleaner( File file, String endLine, boolean verbose, List suffixes )
  {
    this.file      = file;
    this.verbose   = verbose;
    this.endLine   = endLine;
    this.suffixes     = suffixes;
  };
    
  public static 
  void main( String[] args ) throws IOException
  {
    boolean verbose = true;
    
    if ( args.length < 2 )
    {
      System.err.println( "Usage: textcleaner [-n/-rn/-r] [-verbose] directory extension1 ... extensionN" );
      return;
    } ;
    
    String endLine = "\r\n" ;
    
    if ( args[0].equals("-n" ) )
      endLine = "\n" ;
    else if ( args[0].equals("-r" ) )
      endLine = "\r" ;
    else if ( args[0].equals("-rn" ) )
      endLine = "\r\n" ;
      
    // Any leading dash argument, recognised or not, moves the directory to index 1; an
    // unrecognised option keeps the \r\n default. With "-n src" the suffix list is empty.
    int dir = args[0].startsWith("-") ? 1 : 0 ;

    // Extensions start after the directory argument. An empty list reaches the filter as null.
    List suffixes = Arrays.asList(args).subList( dir + 1, args.length ) ;

    new TextCleaner( new File(args[dir]), endLine, verbose, suffixes ).clean();
  } ;

  
  public void
  clean() throws IOException
  {
    FileIterator i = new FileIterator( file,
                                            new ExtensionFileFilter( suffixes.isEmpty() ? null : suffixes,
                                              false ));
    
    while ( i.hasNext() )
    { 
      File f = (File)i.next();
      if ( verbose )
        System.out.println( "Parsing " + f + "..." );
        
      parseFile( f, endLine );
    } ;
  } ;


  public static void
  parseFile( File f, String endLine ) throws IOException
  {
    // Reading everything first matters because FileWriter truncates f when it opens.
    byte[] theBytes = com.dorbevel.io.IOUtils.getContent( f );
    
    BufferedReader reader = 
      new BufferedReader( 
      new InputStreamReader(
      new ByteArrayInputStream( theBytes ) ));
            
    Writer                        out = new FileWriter( f );
    PrintWriter     writer  = new PrintWriter( out )      ;
    
    String line ;
    while ( (line=reader.readLine()) != null )
    {
      // readLine accepts \n, \r and \r\n, so mixed endings come out uniform, and a last line
      // without a terminator gains one.
      writer.print(line) ;
      writer.print(endLine) ;
    } ;
    writer.flush(); 
    out.close();    
  } ;
};

// EOF
