/*
 * Emits the source of a generated findByPrimaryKey method that looks up one bean through the
 * persistence manager. The generated method resolves its own reflective Method once, keeps it in a
 * static field, and passes it with the argument list to pm.findSingleValuedBean.
 */
package com.oracle.server.ejb.container.codegen;

import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.lang.reflect.Method;

/**
* Generates the findByPrimaryKey method of the home-wrapper, delegating
* the lookup to the persistence manager.
*/
public class FindByPrimaryKeyMethodGenerator extends MethodGenerator {
   
   private boolean debug = false;
   private String methodArg;
   private String supportingFuncName;

   public FindByPrimaryKeyMethodGenerator (ContainerEntityDescriptor ed, Method method,
                                           CodeGenerator parent) {
      super (ed, method, parent);

      // The suffixes from getNextID name the static field and the lookup helper that the two
      // append methods below emit.
      methodArg = "___uniqMethod___" + getNextID ();
      supportingFuncName = " ___findByPrimaryKey___" + getNextID ();
   }

   public void appendDelegation () {
      source.append ("try {\n");

      // The generated code resolves the Method on its first call only and reuses the static field
      // after that.
      source.append ("if (" + methodArg + " == null)\n");
      source.append (methodArg + " = " + supportingFuncName + "();\n");

      // Obtain the parameters
      source.append ("List _v = new ArrayList(1);\n");
      // Fills the generated list _v with the method's arguments.
      mkArgumentList ("_v");

      source.append ("response = (" + getResponseTypeName () + ") pm.findSingleValuedBean(" + methodArg + ", _v, " + local + ");\n");
      // ObjectNotFoundException is a subclass of FinderException, so its catch must come first or
      // the generated class will not compile. Only this exception is rethrown; other failures are
      // logged and stored in methodException.
      source.append ("} catch (javax.ejb.ObjectNotFoundException e) {\n");
      source.append ("throw e;\n");
      source.append ("} catch (javax.ejb.FinderException e) {\n");
      source.append ("log(e);\n");
      source.append ("methodException = e;\n");
      source.append ("} catch (Exception e) { \n");
      source.append ("log(e);\n");
      source.append ("methodException = e;\n");
      source.append ("}\n");
   }

   public void appendSupportingVariables () {
      // Because the field is static, every instance of the generated class shares one resolved
      // Method, which stays null until the first call.
      source.append ("\nstatic private Method " + methodArg + " = null;\n");
   }

   public void appendSupportingMethods () {
      source.append ("\nprivate Method " + supportingFuncName + " () {\n");
      // The helper returns the first public method named findByPrimaryKey and throws a
      // RuntimeException if none exists.
      source.append ("Method[] _methods = this.getClass().getMethods();\n");
      source.append ("for (int i = 0; i < _methods.length; i++)\n");
      source.append ("if (_methods[i].getName().equals(\"findByPrimaryKey\"))\n");
      source.append ("return _methods[i];\n");
      source.append ("throw new RuntimeException(\"findByPrimaryKey not found\");\n");
      source.append ("}\n\n");
   }
}
