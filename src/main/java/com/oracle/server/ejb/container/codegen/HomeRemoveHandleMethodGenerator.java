package com.oracle.server.ejb.container.codegen;

import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.lang.reflect.Method;

/**
 * Emits the body of a home remove(Handle) method. The handle's EJBObject is cast to the generated
 * remote wrapper class and removed through that wrapper's own method.
 */
public class HomeRemoveHandleMethodGenerator extends MethodGenerator {

  private boolean debug = false;

  public HomeRemoveHandleMethodGenerator(ContainerEntityDescriptor ed, Method method, CodeGenerator parent) {
	super(ed, method, parent);
  }

  public HomeRemoveHandleMethodGenerator(ContainerEntityDescriptor ed, Method method, CodeGenerator parent, boolean _local, boolean _home) {
	this(ed, method, parent);
	setLocal(_local);
	setHome(_home);
  }

  public void appendDelegation() {
	  // There's an issue in the super class's remove(Handle) similar to the remove(PK) issue
	  // We'll *temporarily* provide our own fix here.
	  // NOTE! This solution does not work if the EJBObject is a remote stub (IIOP case)
	  source.append("// There's an issue in the super class's remove(Handle) similar to remove(PK) issue uncovered by Alex Sample\n");
	  source.append("// We'll *temporarily* provide our own fix here.\n");
	  source.append("// NOTE! This solution does not work if the EJBObject is a remote stub (IIOP case)\n");
	  // The wrapper class name comes from getRemoteImplClassName, which assigns a numbered name on
	  // its first call. The generated cast therefore targets that exact wrapper class.
	  source.append(new StringBuffer()
	    .append(ed.getRemoteImplClassName())
	    .append(" _ejbObject = (").append(ed.getRemoteImplClassName())
	    .append(")argument0.getEJBObject();\n")
	    .toString());

	  // __removeReal is the supporting method that ObjectRemoveMethodGenerator emits into the
	  // wrapper class.
	  source.append("_ejbObject.__removeReal();\n");

  }
}
