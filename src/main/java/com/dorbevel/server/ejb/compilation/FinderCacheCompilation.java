/*
 * Generates Java source for a subclass of com.dorbevel.server.ejb.FinderCache that stores one
 * field per parameter of a reflected method, with a constructor assigning them and equals and
 * hashCode built over those fields. The constructor fixes the class name and parameter types.
 * compile() appends the source into a ByteString buffer that getSource() exposes. cleanSource()
 * resets and drops that buffer, so compile() and getSource() must be called before it.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.Compilable;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * This class creates FinderCache instances with correct equals and hashCode methods.
 */
public class FinderCacheCompilation implements Compilable
{
   private String name;
   private Method method;
   private ByteString source = new ByteString(1000);

   private Class[] parameterTypes;

   public FinderCacheCompilation(Method method, String name)
   {
     this.method = method;
     this.parameterTypes = method.getParameterTypes();

     // The given name gets the next ID from ClassCompilation.getNextID() appended, so "Finder"
     // with ID 7 gives the class name "Finder7".
     this.name = new StringBuffer("").append(name).append(ClassCompilation.getNextID()).toString();
   }

   public String getName()
   {
     return name;
   }

   public void cleanSource()
   {
     source.reset();

     // After this, getSource() returns null and a later compile() throws NullPointerException.
     source = null;
   }

   public ByteString getSource()
   {
     return source;
   }

   public void compile()
   {
     source.append(new StringBuffer()
       .append("public class ")
       .append(name)
       .append(" extends com.dorbevel.server.ejb.FinderCache\n")
       .append("{\n")
       .toString()
     );

     // Fields are named by position, so a method taking (String, int) yields "java.lang.String
     // param0;" and "int param1;".
     for(int i = 0; i < parameterTypes.length; i++)
     {
       source.append(new StringBuffer()
         .append(parameterTypes[i].getName())
         .append(" param")
         .append(i)
         .append(";\n")
         .toString()
       );
     }

     source.append(new StringBuffer()
       .append("\npublic ")
       .append(name)
       .append("(")
       .toString()
     );

     for(int i = 0; i < parameterTypes.length; i++)
     {
       // The separator goes only before the second and later parameters, so zero parameters give
       // "()".
       if(i > 0)
         source.append(", ");

       source.append(parameterTypes[i].getName());
       source.append(" param");
       source.append(String.valueOf(i));
     }

     source.append(")\n");
     source.append("{\n");

     for(int i = 0; i < parameterTypes.length; i++)
       source.append(new StringBuffer().append("this.param").append(i).append(" = param").append(i).append(";\n").toString());

     source.append("}\n\n");

     source.append(new StringBuffer()
       .append("public boolean equals(Object otherGeneric)\n")
       .append("{\n")
       .append("if(otherGeneric instanceof ")
       .append(name)
       .append(")\n")
       .append("{\n")
       .append(name)
       .append(" other = (")
       .append(name)
       .append(")otherGeneric;\n")
       .append( "return ").toString()
     );

     // These names must match the paramN fields declared above, because both generated expressions
     // refer to them.
     String[] fieldNames = new String[parameterTypes.length];

     for(int i = 0; i < parameterTypes.length; i++) fieldNames[i] = new StringBuffer().append("param").append(i).toString();

     source.append(ClassUtils.getComparationExpression("this.", "other.", fieldNames, parameterTypes));

     // Closes the comparison, so an argument that is not an instance of this class yields false.
     source.append(";\n}else return false;\n}\n\n");
     source.append(
       new StringBuffer()
         .append("public int hashCode()\n")
         .append("{\n")
         .append("return ").append(ClassUtils.getHashCodeExpression("this.", fieldNames, parameterTypes)).append(";")
         .append("}\n")
         .append("}\n")
         .toString()
     );
   }
}
