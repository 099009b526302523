/*
 * Walks a directory tree and rewrites each file with a matching extension in place. It inserts a
 * javadoc header above each class or interface declaration line that has no comment closing just
 * before it. main turns the arguments into a line ending, a root and a suffix list, act iterates
 * the matching files, and parseFile does each rewrite, also normalising line endings.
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

public class CommentAdder
{
  private boolean       verbose;
  private String        endLine;
  private File          file;
  private List          suffixes;
  private String        author = "Alex Example" ;

  public
  CommentAdder( File file, String endLine, boolean verbose, List suffixes )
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
      System.err.println( "Usage: CommentAdder [-n/-rn/-r] [-verbose] directory extension1 ... extensionN" );
      return;
    } ;
    
    String endLine = "\r\n" ;
    
    // first is the index of the directory argument, and any leading dash option, recognised or
    // not, sets it to 1. For example, "-n src" gives endLine \n and root src, while "src java"
    // gives root src.
    int first = 1 ;
    if ( args[0].equals("-n" ) )
      endLine = "\n" ;
    else if ( args[0].equals("-r" ) )
      endLine = "\r" ;
    else if ( args[0].equals("-rn" ) )
      endLine = "\r\n" ;
    else if ( !args[0].startsWith("-") )
      first = 0 ;
      
    // When nothing follows the directory, as in "-n src", the suffixes default to java. With first
    // 0, the length check above always leaves at least one suffix.
    List suffixes = 
      (args.length >= first + 2)
        ? Arrays.asList(args).subList( first + 1, args.length )
        : Arrays.asList( new String[]{ "java" }) ;

    new CommentAdder( new File(args[first]), endLine, verbose, suffixes ).act();
  } ;

  
  public void
  act() throws IOException
  {
    System.out.println( "Starting with root " + file );
    FileIterator i = new FileIterator( file,
                                            new ExtensionFileFilter( suffixes.isEmpty() ? null : suffixes,
                                              false ));
    
    while ( i.hasNext() )
    { 
      File f = (File)i.next();
      if ( verbose )
        System.out.println( "Parsing " + f + "..." );
        
      parseFile( f, endLine, author );
    } ;
  } ;


  public static void
  parseFile( File f, String endLine, String author ) throws IOException
  {
    boolean lastWasComment = false ;
    
    // The whole file is read before FileWriter truncates it, so the same path can be rewritten
    // without losing content.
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
      // uncommented class or interface declaration: insert a header comment
      if ( line.indexOf("\"") < 0 && 
          line.indexOf("*") < 0 && 
          line.indexOf( "//" ) < 0 && 
          (line.indexOf("class ") == 0 || line.indexOf(" class ") >= 0 || 
           line.indexOf("interface ") == 0 || line.indexOf(" interface ") >= 0) &&
          !lastWasComment )
      {
          writer.print( "/**" ) ;          writer.print( endLine );
          writer.print( " * " + f.getName().substring( 0, f.getName().lastIndexOf( '.' ) ) ) ;
                                                              writer.print( endLine );
          writer.print( " * " ) ;                             writer.print( endLine );
          if ( author != null )          writer.print( " * @author " + author ) ;
                                                              writer.print( endLine );
          writer.print( " */" ) ;         writer.print( endLine );
      }
      else if ( line.trim().length() > 0 )
      {
        // Blank lines leave the flag unchanged, so a comment followed by blank lines still counts
        // as preceding the declaration.
        lastWasComment = line.indexOf( "*/" ) >= 0 ;
      } ;
    
      writer.print(line) ;
      writer.print(endLine) ;
    } ;
    writer.flush(); 
    out.close();    
  } ;
};

// EOF
