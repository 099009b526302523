/*
 * Generates the Java source of a persistence manager class for an entity bean. The class extends
 * interfaceClass and implements ContainerManagedObject. compile() appends everything to one shared
 * source buffer, in a fixed order: imports, state fields, an optional constructor, field code,
 * dirty-flag methods, setEntityContext, a context getter, the bean's methods and the closing
 * brace. Because the steps only append, reordering them reorders the generated class. Dirty
 * tracking uses a BitSet with one bit per table field. The bit positions follow the order of
 * table.getFields(), and __setDirty and __clearDirty both rely on that order.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;
import java.util.Iterator;

public class PersistenceManagerCompilation extends CMPObjectCompilation
{
  EntityBeanCompilation compilation;
  
  public PersistenceManagerCompilation(EntityBeanCompilation compilation) throws CompilationException
  {
    super("PersistenceManager", compilation.compilation, compilation.descriptor, compilation.descriptor.getEJBClass(), compilation.getSchema());
    
    this.compilation = compilation;
  }
  
  /**
   * The emitted __clearDirty clears the highest set bit repeatedly. BitSet.length() is the highest
   * set bit plus one, so with bits 0 and 3 set it clears bit 3, then bit 0, and stops when
   * length() is 0.
   */
  protected void appendClearDirtyPersist(ByteString source)
  {
    source.append("public void __clearDirty()\n");
    source.append("{\n");
    source.append("   int i; \n");
    source.append("   while ((i= __dirtyBSet.length()) !=0)\n");
    source.append("   { \n");    
    source.append("     __dirtyBSet.clear(i-1) ; \n");   
    source.append("   } \n");    
    source.append("}\n");
  }
    
  public void compile() throws CompilationException
  {
    super.preCompile();

    addDmsImports();
    
    source.append(  "import java.sql.*;\n"
                  + "import javax.ejb.*;\n"
                  + "import javax.sql.*;\n"
                  + "import java.util.*;\n"
                  + "import com.dorbevel.server.ejb.*;\n"
                  + "import com.dorbevel.server.*;\n"                                          
                  + "\n");

    // The count gives the generated BitSet its initial size, one bit per table field.
    int fc = table.getFieldCount(true);          
    source.append(  "public class " + getName() + "  extends " + interfaceClass.getName() + "  implements ContainerManagedObject\n"
                  + "{\n" 
                  + "int fieldCount = " + fc +" ;\n"
                  + "BitSet __dirtyBSet = new BitSet(fieldCount);\n"
                  + "DorbevelEntityContext __context;\n"        
                );
    // Boolean.getBoolean reads the PersistenceManagerDebug system property once per instance. It
    // is true only when the property equals "true", ignoring case.
    source.append( 
                  "private boolean persistenceManagerDebug = Boolean.getBoolean(\"PersistenceManagerDebug\");\n\n"                               
                  + "private void debug(String msg)\n"
                  + "{\n"
                  + "if (persistenceManagerDebug) System.out.println(msg);\n"
                  + "}\n"
                  + "\n" 
                );        
    // The UID is computed from the generated class name when the class initialises.
    source.append("static final long serialVersionUID = ApplicationServer.computeSerialVersionUID(\"" + getName() + "\");\n");
    
    // Keep track of dirty ejbs updated outside a transaction
    source.append(""
+ "HashSet outOfTransDirtyEjbs = null;\n"
+ "void addOutOfTransDirtyEjb( EntityEJBObject dirtyEjb )\n"
+ "{\n"
+ "  if( outOfTransDirtyEjbs == null )\n"
+ "    outOfTransDirtyEjbs = new HashSet();\n"
+ "  outOfTransDirtyEjbs.add( dirtyEjb );\n"
+ "}\n"
+ "Iterator getOutOfTransDirtyEjbs()\n"
+ "{\n"
+ "  return outOfTransDirtyEjbs == null\n"
+ "    ? Collections.EMPTY_SET.iterator()\n"
+ "    : outOfTransDirtyEjbs.iterator();\n"
+ "}\n"
+ "void clearOutOfTransDirtyEjbs()\n"
+ "{\n"
+ "  if( outOfTransDirtyEjbs != null )\n"
+ "    outOfTransDirtyEjbs.clear();\n"
+ "}\n"
);

    // A no-argument constructor is emitted only when the home declares exception types, and it
    // lists them in its throws clause, so two types A and B give "throws A,B". With none, the
    // generated class keeps its default constructor.
    Class[] homeHandleHelper = compilation.home.exceptionTypes;
    
    if (homeHandleHelper.length != 0)
    {
      source.append("public " + getName() + "() ");
      for (int i = 0 ; i < homeHandleHelper.length; i ++ )
      {
        if (i==0) source.append("throws ");
        else source.append(",");
      
        source.append(homeHandleHelper[i].getName());       
      }
      source.append("{\n"
            + "}\n\n");
    }
    
    processFields();       

    source.append(createSource);
            
    // add a method to clear dirty flags   
    appendClearDirtyPersist(source);

    // add a method to set dirty flags   
    source.append("\npublic void __setDirty(String referer)\n{\n");
    // Builds an if/else chain that compares referer by reference with the field-name literals,
    // then sets that field's bit. The index advances for every field, skipped ones included, so
    // bit positions stay aligned with field order. A referer that matches nothing falls through to
    // the final return and sets no bit. Non-container-managed beans get a body of only return.
    if (compilation.descriptor.isContainerManaged()) 
    {    
      Iterator iterator = table.getFields().iterator();
      
      int index = -1;
      while(iterator.hasNext()) 
      {
        index++;                                                
        ContainerManagedField field = (ContainerManagedField)iterator.next();
        // Synthetic fields get no branch unless their type is Collection or Set.
        if (!field.isSynthetic() || (field.getType() == java.util.Collection.class) || (field.getType() == java.util.Set.class))
        {
          source.append("if(referer == \"" + field.getName() + "\")\n");
          source.append("this.__dirtyBSet.set(" + index + ");\n");
          source.append("else\n");
        }	    	    	       
      }
    }               
    // Also ends the dangling else of the last emitted branch.
    source.append("return;\n}\n\n"); 

    // set the entity context
    {
      source.append("public void setEntityContext(EntityContext context)");
      // Copies the throws clause of the public setEntityContext(EntityContext) found on
      // interfaceClass so the override declares the same exceptions. If getMethod finds none, no
      // throws clause is written.
      try {
        Method m = interfaceClass.getMethod("setEntityContext", new Class[] { javax.ejb.EntityContext.class });
        Class[] tl = m.getExceptionTypes();
        if (tl.length>0) source.append(" throws ");
        for(int i=0;i<tl.length; i++)
        {
          if (i>0) source.append(", ");
          source.append(tl[i].getName());
        }
      } catch (NoSuchMethodException e)
      {
        // The user does not implement it.
      }
      source.append("\n"
        + "{\n"
        );
        

    // The emitted body keeps the context, then points the thread's contextContainer at the home
    // while super.setEntityContext runs. The finally block restores the previous container even if
    // the call throws, and the trailing "}}" closes both finally and the method.
    source.append(
      "this.__context = (DorbevelEntityContext)context;\n"
      + "AbstractEJBHome aHome = this.__context.getHome();\n"
      + "ThreadState aState = ThreadState.getCurrentState();\n"
      + "ContextContainer aPreviousContext = aState.contextContainer;\n"
      + "try\n"
      + "{\n"
      + "aState.contextContainer = aHome;\n"
      + "super.setEntityContext(context);\n"
      + "}\n"
      + "finally \n"
      + "{\n" 
      + "aState.contextContainer = aPreviousContext;\n"
      + "}}\n");
  }   
    source.append(""
    + "\npublic DorbevelEntityContext __getContext()\n"
    + "{\n"
    + "return this.__context;\n"
    + "}\n"
    );

    // Method bodies go last, just before the closing brace that ends the class.
    appendMethods();

    source.append("}");
  }
  
  /**
   * The emitted ejbStore calls super.ejbStore() before checking the dirty field.
   */
  public void appendEJBStoreMethod() 
  {    
    source.append( "\npublic void ejbStore()\n"
                 + "{\n"
                 + "super.ejbStore();\n"
                 + "if(!dirty)\n"
                 + "return;\n"
                 + "\n"
                 + "}\n");
  }
  
  public void appendEJBLoadMethod()
  {    
    source.append(  "\npublic void ejbLoad()\n"
                  + "{\n"
                  + "super.ejbLoad();\n"
                  + "if(!dirty)\n"
                  + "return;\n"
                  + "\n"
                  + "}\n");
  }
  
  /**
   * Names the generated field that the emitted ejbStore and ejbLoad test.
   */
  public String getDirtyFieldPath()
  {
    return "dirty";
  }
  
  protected boolean canHaveLocalAccess()
  {
    // Local access applies only when the descriptor declares a local interface.
    return compilation.descriptor.getLocal() != null;
  }

  public String getDisplayName()
  {
  	return "entity bean " + compilation.descriptor.getEJBClassName();
  }
}
