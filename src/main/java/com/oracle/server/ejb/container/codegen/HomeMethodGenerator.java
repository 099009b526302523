package com.oracle.server.ejb.container.codegen;

import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.lang.reflect.Method;

/**
* HomeMethodGenerator generates the home methods for the container class. 
* Each method invoked is simply delegated to the bound ejb implementation.
*
*/
public class HomeMethodGenerator extends MethodGenerator {
   
   private boolean debug = false;

   public HomeMethodGenerator (ContainerEntityDescriptor ed, Method method,
                               CodeGenerator parent) {
      super (ed, method, parent);
   }

   /**
    * remove is left to the dedicated remove generators chosen by the caller; every other home
    * method delegates as a business method.
    */
   public void appendDelegation () {
      // If the method name is remove do not generate code for the method
      // Instead, use the remove code for the default remove methods
      if (getName ().equals ("remove"))
         return;

      // Try the business method generator
      appendBusinessMethodDelegation (true);
   }
}
