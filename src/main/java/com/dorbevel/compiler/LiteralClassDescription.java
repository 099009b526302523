/*
 * Describes a class parsed from source text and links it to other class descriptions through
 * compiler.findClass. The caller fills name, packageName, superName and interfaceNames first.
 * parseBody then splits the body into declarations, resolves the superclass and interfaces, and
 * wraps each method-like declaration in a LiteralMethodDescription. Declarations judged to be
 * fields are only printed, and nothing is added to fields.
 */
package com.dorbevel.compiler;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

public class LiteralClassDescription  extends ClassDescription
{
  public String name;
  public String packageName;

  public Vector imports      = new Vector();
  public Vector interfaceNames        = new Vector();
  public Vector interfaces        = new Vector();
  public Vector contents   = new Vector();
  public Vector methods      = new Vector();
  public Vector fields = new Vector();

  public int modifier;

  public String superName;

  public String classBody;

  private int dimensions;
  
  private boolean isNative;

  public LiteralClassDescription( JavaCompiler compiler )
  {
    this.compiler = compiler;
  }

  public String getName()
  {
    return name;
  }

  public void parseBody( String classBody ) throws CompilationException
  {
    CodeStringTokenizer tokenizer = new CodeStringTokenizer( classBody );

    // "java/lang/" and packageName are placed at the front of imports, ahead of any entries
    // already present. Each further call of parseBody inserts them again.
    imports.insertElementAt( "java/lang/", 0 );
    imports.insertElementAt( packageName, 1 );

    String line;

    while ( ( line = tokenizer.readComplicatedLine() ) != null )
    {
       contents.add( line );
    }

    // The superclass is resolved with JavaCompiler.emptyVector rather than with imports.
    superClassDescription = compiler.findClass( JavaCompiler.emptyVector, superName );

    Enumeration enumeration = interfaceNames.elements();

    while ( enumeration.hasMoreElements() )
    {
      interfaces.add( compiler.findClass( imports, (String) enumeration.nextElement() ) );
    }

    enumeration = contents.elements();

    while ( enumeration.hasMoreElements() )
    {
      // A declaration counts as a method when it has a '(' and either has no '=' or its first '='
      // comes after the first '('. For example, "int f(int a)" is a method, while "int x = g()" is
      // a field because its '=' precedes the '('.
      String currentContent = (String) enumeration.nextElement();

      // is String content method or a field

      if ( ( currentContent.indexOf( '(' ) >= 0 ) &&
           ( ( currentContent.indexOf( '=' ) < 0 ) ||
             ( currentContent.indexOf( '=' ) > currentContent.indexOf( '(' ) ) ) )
      {
        methods.add( new LiteralMethodDescription( this, currentContent ) );
        System.out.println("Found method: '"+currentContent+'\'');
      }
      else
      {
        System.out.println("Found field: '"+currentContent+'\'');
      }
    }
  }

  public ClassDescription getSuper()
  {
    return superClassDescription;
  }

  public boolean isInterface()
  {
    return Modifier.isInterface( modifier );
  }

  public boolean isPrimitive()
  {
    return false;
  }
}
