/*
 * Emits the body of a generated home remove-by-primary-key method. The emitted code does not
 * delegate: it builds a fresh wrapper through createWrapper, casts it to the local or remote
 * wrapper class, gives it the key from argument0 and calls __removeReal on it. The five-argument
 * constructor also sets the local and home flags, and the local flag picks the wrapper class.
 */
package com.oracle.server.ejb.container.codegen;

import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.lang.reflect.Method;

public class HomeRemovePrimaryKeyMethodGenerator extends MethodGenerator {

  private boolean debug = false;

  public HomeRemovePrimaryKeyMethodGenerator(ContainerEntityDescriptor ed, Method method, CodeGenerator parent) {
	super(ed, method, parent);
  }

  public HomeRemovePrimaryKeyMethodGenerator(ContainerEntityDescriptor ed, Method method, CodeGenerator parent, boolean _local, boolean _home) {
	this(ed, method, parent);
	setLocal(_local);
	setHome(_home);
  }

  public void appendDelegation() {
	  // There's an issue in the super class's remove(Handle) similar to the remove(PK) issue
	  // We'll *temporarily* provide our own fix here.
	  source.append("// There's an issue in the super class's remove(Handle) similar to remove(PK) issue uncovered by Alex Sample\n");
	  source.append("// We'll *temporarily* provide our own fix here.\n");
	  // The local flag chooses the cast target, so a local home removes through the local wrapper
	  // type and a remote home through the remote one.
	  String _implClassName = local?ed.getLocalImplClassName():ed.getRemoteImplClassName();
	  source.append(new StringBuffer()
	    .append(_implClassName)
	    .append(" _ejbObject = (").append(_implClassName)
	    .append(")this.createWrapper();\n")
	    .toString());

	  // In the emitted code the new wrapper receives the key before __removeReal is called on it.
	  source.append("_ejbObject.setPrimaryKey(argument0);\n");
	  source.append("_ejbObject.__removeReal();\n");

  }
}
