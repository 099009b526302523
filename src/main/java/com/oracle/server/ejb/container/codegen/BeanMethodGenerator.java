/*
 * Emits the delegation for one bean business method through the inherited
 * appendBusinessMethodDelegation with false, and emits nothing for a method named "remove".
 */
package com.oracle.server.ejb.container.codegen;

import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.lang.reflect.Method;

public class BeanMethodGenerator extends MethodGenerator
{
    private boolean debug = false;

    public BeanMethodGenerator (ContainerEntityDescriptor ed, Method method, CodeGenerator parent)
    {
        super(ed, method, parent);
    }




    public  void appendDelegation()
    {
        if (getName().equals("remove")) return;
        appendBusinessMethodDelegation(false);
    }
}
