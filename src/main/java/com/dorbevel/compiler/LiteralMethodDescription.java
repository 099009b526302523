/*
 * Parses a declaration string word by word with CodeStringTokenizer and writes the results into
 * both itself and its owning LiteralClassDescription. Leading modifier keywords are ORed into the
 * modifiers bitmask. The first word that is not a modifier must be "class" or "interface", or a
 * SyntaxError is thrown. The word after it becomes the owner's name, and any extends or implements
 * clause fills the owner's superName and interfaceNames.
 */
package com.dorbevel.compiler;

import java.lang.reflect.Modifier;
import java.util.Vector;

public class LiteralMethodDescription extends MethodDescription
{
  public LiteralClassDescription classDescription;
  public String                  name;
  public int                     modifiers;
  public String                  body;

  /**
   * Returns null for any input, so returnValue is always set to null by the constructor.
   */
  public ReferenceDescription getType(Vector imports,String name)
  {
    return null;
  }

  public LiteralMethodDescription( LiteralClassDescription classDescription, String definitionString ) throws CompilationException
  {
    this.classDescription = classDescription;

    CodeStringTokenizer tokenizer = new CodeStringTokenizer( definitionString );

    String word;

    while ( ( word = tokenizer.readSingleWord() ) != null )
    {
      // Each keyword sets its java.lang.reflect.Modifier bit, and repeats are harmless because the
      // bits are ORed. For example, "public static final" gives 1 | 8 | 16 = 25.
      if ( word.equals( "public" ) )
      {
        modifiers |= Modifier.PUBLIC;
        continue;
      }

      if ( word.equals( "private" ) )
      {
        modifiers |= Modifier.PRIVATE;
        continue;
      }

      if ( word.equals( "protected" ) )
      {
        modifiers |= Modifier.PROTECTED;
        continue;
      }

      if ( word.equals( "final" ) )
      {
        modifiers |= Modifier.FINAL;
        continue;
      }

      if ( word.equals( "static" ) )
      {
        modifiers |= Modifier.STATIC;
        continue;
      }

      if ( word.equals( "strict" ) )
      {
        modifiers |= Modifier.STRICT;
        continue;
      }

      if ( word.equals( "transient" ) )
      {
        modifiers |= Modifier.TRANSIENT;
        continue;
      }

      if ( word.equals( "volatile" ) )
      {
        modifiers |= Modifier.VOLATILE;
        continue;
      }

      if ( word.equals( "synchronized" ) )
      {
        modifiers |= Modifier.SYNCHRONIZED;
        continue;
      }

      if ( word.equals( "native" ) )
      {
        modifiers |= Modifier.NATIVE;
        continue;
      }

      if ( word.equals( "abstract" ) )
      {
        modifiers |= Modifier.ABSTRACT;
        continue;
      }

      returnValue = getType(classDescription.imports,word);

      // "interface" also sets the INTERFACE bit, "class" passes with no bit set, and any other
      // word aborts with a SyntaxError.
      if ( word.equals( "interface" ) )
      {
        modifiers |= Modifier.INTERFACE;
      }
      else if ( !word.equals( "class" ) )
      {
        throw new SyntaxError( "Expected class or interface" );
      }

      if ( classDescription.packageName == null )
      {
        classDescription.name = tokenizer.readSingleWord();
      }
      else
      {
        // The package prefix is concatenated with no separator added and dots are turned into
        // slashes. For example, packageName "com/x/" with "a.B" yields "com/x/a/B".
        classDescription.name = classDescription.packageName.concat( tokenizer.readSingleWord().replace( '.', '/' ) );
      }

      // "extends" takes exactly the next word. "implements" consumes every remaining word as an
      // interface name, which then ends the outer loop as well. For example, "class A extends B
      // implements C D" gives superName B and interfaceNames [C, D].
      while ( ( word = tokenizer.readSingleWord() ) != null )
      {
        if ( word.equals( "extends" ) )
        {
          classDescription.superName = tokenizer.readSingleWord();
          continue;
        }

        if ( word.equals( "implements" ) )
        {
          while ( ( word = tokenizer.readSingleWord() ) != null )
          {
            classDescription.interfaceNames.add( word );
          }
        }
      }
    }
  }
}
