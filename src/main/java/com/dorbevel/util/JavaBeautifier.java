/*
 * Re-indents Java source read as a character stream: doit takes one character at a time, copies
 * string and character literals and comments through, collapses runs of blanks, and rebuilds line
 * breaks and indentation from semicolons and braces. A pending-break flag, an indent count and a
 * one-character pushback in read are shared by all the helpers. The constructor runs the whole
 * transform and then flushes; main sends each named file to standard output.
 */
package com.dorbevel.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class JavaBeautifier
{
  final static int INDENT_STEP = 2;

  int ch;
  int lastCh;

  int indent;
  /**
   * Pushback flag: when set, read returns lastCh once instead of reading again, so a helper can
   * peek one character ahead and leave it for the next reader.
   */
  boolean back;
  /**
   * Pending line break, held until the next printed character, so a break at the end of input is
   * never written.
   */
  boolean needNewLineIndent;

  Reader reader;
  Writer writer;

  void processSlashSlashComment()
    throws IOException
  {
    while ( true )
    {
      ch = read();

      if ( ch == '\n' || ch == '\r' || ch < 0 )
        break;

      print( ch );
    }

    needNewLineIndent = true;
  }

  void processSlashStarComment()
    throws IOException
  {
    int prevc = 0;

    while ( true )
    {
      ch = read();
      // The first read yields the pushed-back '*'; the closing '/' is not printed inside the loop
      // but after it.
      if ( ch == '/' && prevc == '*' )
        break;

      // unterminated comment at end of input
      if ( ch < 0 )
        break;

      print( prevc = ch );
    }

    if ( ch >= 0 )
      print( '/' );
    needNewLineIndent = true;
  }

  void processDelimited( int delimiter )
    throws IOException
  {
    print( delimiter );

    while ( true )
    {
      ch = read();

      if ( ch == delimiter || ch < 0 )
        break;

      print( ch );

      // A backslash copies the next character unexamined, so an escaped delimiter does not end the
      // literal.
      if ( ch == '\\' )
        print( read() );
    }

    if ( ch >= 0 )
      print( delimiter );
  }

  void doit()
    throws IOException
  {
    while ( ( ch = read() ) > 0 )
    {
      switch ( ch )
      {
        case ' ':
        case '\t':
          skipBlanks();

          // ch still holds the first blank because skipBlanks reads into a local, so mid-line a
          // blank run shrinks to that one character; at a line start it is dropped and print
          // supplies the indent instead.
          if ( !needNewLineIndent )
            print( ch );

          break;

        case '\n':
          needNewLineIndent = true;

          break;

        case '"':
        case '\'':
          processDelimited( ch );

          break;

        case '/':
          print( ch );
          ch = read();
          back = true;

          if ( ch == '*' )
          {
            processSlashStarComment();
            break;
          }

          if ( ch == '/' )
            processSlashSlashComment();

          break;

        case ';':
          print( ch );
          // The semicolon ends the line only if a line break follows it in the input.
          indentWhenNewLine();

          break;

        case '{':
          print( ch );
          indent += INDENT_STEP;
          needNewLineIndent = true;

          break;

        case '}':
          // Lowered before printing so the brace lines up with the enclosing code; e.g. at indent
          // 4 it is written after 2 spaces.
          indent -= INDENT_STEP;

          print( ch );
          needNewLineIndent = true;

          break;

        default:
          print( ch );
      }
    }
  }

  int read()
    throws IOException
  {
    if ( back )
    {
      back = false;

      return lastCh;
    }

    return lastCh = reader.read();
  }

  void skipBlanks()
    throws IOException
  {
    int c;

    while ( true )
    {
      c = read();

      if ( c != ' ' && c != '\t' && c != '\n' )
        break;
    }

    back = true;
  }

  void print( int ch )
    throws IOException
  {
    // The pending line break is written lazily before the next character; the main loop has
    // already dropped the leading blanks. The flag is cleared first, so the nested print of '\n'
    // does not recurse again.
    if ( needNewLineIndent )
    {
      needNewLineIndent = false;

      print( '\n' );

      for ( int i = 0; i < indent; i++ )
        writer.write( ' ' );
    }

    writer.write( (char) ch );
  }

  void indentWhenNewLine()
    throws IOException
  {
    int c;

    while ( true )
    {
      c = read();

      if ( c != ' ' && c != '\t' && c != '\n' )
        break;

      if ( c == '\n' )
        needNewLineIndent = true;
    }

    back = true;
  }

  public JavaBeautifier( Reader reader, Writer writer )
    throws IOException
  {
    this.reader = reader;
    this.writer = writer;

    doit();

    writer.flush();
  }

  public static void main( String[] args )
  {
    for( int i = 0; i < args.length; i++ )
    {
      try ( FileReader fileReader = new FileReader( new File( args[i] ) ) )
      {
        new JavaBeautifier( fileReader, new OutputStreamWriter( System.out ) );
      }
      catch ( Exception e )
      {
        System.err.println( args[i] + ": " + e );
      }
    }
  }
}
