/*
 * Generates an EJB object remove method whose body only calls a helper, __removeReal. The helper
 * is emitted as a supporting method that passes the wrapper itself to pm.removeBean. The home
 * remove generators in this package emit calls to the same helper name.
 */
package com.oracle.server.ejb.container.codegen;

import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.lang.reflect.Method;

public class ObjectRemoveMethodGenerator extends MethodGenerator {

  private boolean debug = false;
  private String supportingFuncName = "__removeReal";

  public ObjectRemoveMethodGenerator(ContainerEntityDescriptor ed, Method method, CodeGenerator parent) {
	super(ed, method, parent);
  }

  public ObjectRemoveMethodGenerator(
	ContainerEntityDescriptor ed,
	Method method, CodeGenerator parent,
	boolean _local, boolean _home) {
	this(ed, method, parent);
	setLocal(_local);
	setHome(_home);
  }

  public void appendDelegation() {
	// remove method is a supporting method
	source.append(supportingFuncName + "();\n");
  }

  /**
   * The emitted helper declares RemoveException, so the generated class must be able to resolve
   * that type.
   */
  public void appendSupportingMethods() {
	source.append ("\npublic void " + supportingFuncName + " () throws RemoveException {\n");
    source.append ("pm.removeBean(this);\n");
    source.append ("}\n");
  }
}
