/*
 * Builds the body of a home create method. The generated code makes a context, reads the bean from
 * it, wraps it in a new instance of the bean wrapper class, then runs the bean's create method and
 * its matching ejbPostCreate between the persistence manager's startCall and endCall. A missing
 * ejbPostCreate is caught while the code is generated, not when it runs.
 */
package com.oracle.server.ejb.container.codegen;

import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.lang.reflect.Method;
import java.util.List;

public class CreateMethodGenerator extends MethodGenerator
{
    private boolean debug = false;
    private Method  beanMethod;
    private String  nameSuffix = "";

    public CreateMethodGenerator (ContainerEntityDescriptor ed, Method method, Method beanMethod, CodeGenerator parent)
    {
        super(ed, method, parent);
        this.beanMethod = beanMethod;

        // The text after "create" becomes the suffix: "createByName" gives "ByName", and plain
        // "create" leaves it empty.
        if (method.getName().length() != "create".length())
            nameSuffix = method.getName().substring("create".length());
    }


    public  void appendDelegation()
    {
        appendCreateLogic();
    }

    /**
     * Needs the parent container's bean generator to be set, since its name is the response type.
     */
    public String getResponseTypeName()
    {
        return container.getBeanGenerator().getName();
    }

    private void appendCreateLogic()
    {
        EntityBeanDescriptor desc = ed.getEntityBeanDescriptor();

        // Makes the generated finally call pm.endCall only when pm.startCall returned normally.
        source.append("boolean startCalled = false;\n");
        // The whole create path is skipped when an earlier step has already stored a
        // methodException.
        source.append("\n\nif(methodException == null) {\n");
        source.append("DorbevelEntityContext ctx =  createContext();\n");
        source.append(ed.getConcreteBeanClassName()+" bean = ("+ed.getConcreteBeanClassName()+") ctx.object;\n");
        source.append("bean.setEntityContext(ctx);\n");
        source.append("response = ("+container.getBeanGenerator().getName()+")createBeanWrapperInstance(ctx, true);\n");

        if (local)
        {
            source.append("ctx.localWrapper = response;\n");
        }
        else
        {
            source.append("ctx.remoteWrapper = response;\n");
        }

        // The call timeout is written in as a long literal, and local generation calls the Local
        // form of startCall and endCall.
        source.append("response.startCall"+(getLocal()?"Local":"")+"(thread, "+desc.getCallTimeout()+"l, true);\n");

        source.append("/*\n");
        source.append(" * Uncomment the following when registerBean and the EntityEJBObject\n");
        source.append(" * callbacks are properly modified\n");
        source.append("if(!created && transaction != null) transaction.registerBean(response);\n");
        source.append(" */\n");

        source.append("Object handle = null;\n");
        source.append("try { \n");
        source.append("   handle = pm.startCall(PersistenceManager.CREATE_METHOD, response);\n");
        source.append("   startCalled = true;\n");
        source.append("   bean."+beanMethod.getName()+"(");
        appendParameters(false);
        source.append(");\n");
        source.append("   pm.createBean(response, handle);\n ");
        // Checked here so that the emitted ejbPostCreate call is known to match an existing bean
        // method.
        checkEjbPostCreate();
        source.append("response.object.ejbPostCreate" + nameSuffix + "(");
        appendParameters(false);
        source.append(");\n");


        // Any Throwable is stored in methodException instead of being thrown, and endCall on the
        // wrapper runs in every case.
        source.append("} catch (Throwable t) {\n");
        source.append("  methodException = t;\n");
        source.append("} finally {\n");
        source.append("   if(startCalled)\n");
        source.append("      pm.endCall(PersistenceManager.CREATE_METHOD, handle, response, methodException);\n");
        source.append("   response.endCall"+(getLocal()?"Local":"")+"(false);\n");
        source.append("}\n");
        source.append("}\n\n");
    }

    /**
     * Looks up ejbPostCreate plus the suffix with the same parameter types as the bean's create
     * method. Failure to find it raises CodeGenException.
     */
    private void checkEjbPostCreate()
    {
        List caughtEJBPostCreateExceptions = null;
        try
        {
            Method ejbPostCreateMethod = ed.getBeanClass().getMethod(
                nameSuffix == "" ? "ejbPostCreate" : "ejbPostCreate" + nameSuffix,
                beanMethod.getParameterTypes());
            ejbPostCreateMethod.getExceptionTypes();
	}
        catch (NoSuchMethodException ex)
        {
            throw new CodeGenException("No matching ejbPostCreate" + nameSuffix + "(...) for " + beanMethod +" found" );
        }

    }
}
