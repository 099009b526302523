/*
 * Builds a finder method body that hands the finder's own reflective Method, a list of its
 * arguments and the local flag to the persistence manager. That Method is found once through a
 * supporting method and kept in a static field, and getNextID makes both names unique. The
 * finder's return type picks a single-valued lookup, a multi-valued one, or a multi-valued one
 * wrapped as an Enumeration.
 */
package com.oracle.server.ejb.container.codegen;

import com.dorbevel.util.ClassUtils;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.lang.reflect.Method;

public class CustomFinderMethodGenerator extends MethodGenerator
{
    private boolean debug = false;
    private String  methodArg;

    private String  supportingFuncName;
    private static int RET_COLLECTION = 1;
    private static int RET_ENUMERATION = 2;
    private static int RET_SINGLE   = 3;
    private int returnTypeCode;

    /**
     * Shared by all instances and filled by the first constructor call that needs them.
     */
    static Class collectionClass = null;
    static Class enumerationClass = null;


    public CustomFinderMethodGenerator (ContainerEntityDescriptor ed, Method method, CodeGenerator parent)
    {
        super(ed, method, parent);
        methodArg = "___uniqMethod___"+getNextID();
        supportingFuncName = "___"+method.getName()+"___"+getNextID();

        // An exact type match: a finder that returns java.util.Collection is multi-valued, but one
        // that returns a subtype such as List falls through to RET_SINGLE.
        if (method.getReturnType() == (collectionClass == null ?
            (collectionClass = loadClass("java.util.Collection")) : collectionClass))
            returnTypeCode = RET_COLLECTION;
        else if (method.getReturnType() == (enumerationClass == null ?
            (enumerationClass = loadClass("java.util.Enumeration")) : enumerationClass))
            returnTypeCode = RET_ENUMERATION;
        else
            returnTypeCode = RET_SINGLE;
    }

    public void appendDelegation()
    {
        source.append("try {\n");

        // The reflective lookup runs only on the first call, and later calls reuse the static
        // field.
        source.append("if ("+methodArg+" == null)\n");
        source.append(methodArg+" = "+supportingFuncName+"();\n");

        source.append("List _v = new ArrayList("+method.getParameterTypes().length+");\n");
        mkArgumentList("_v");

        if (returnTypeCode == RET_SINGLE)
        {
            source.append("response = ("+getResponseTypeName()+") pm.findSingleValuedBean("+methodArg+", _v, "+local+");\n");
        }
        else if (returnTypeCode == RET_COLLECTION)
        {
            source.append("response = pm.findMultiValuedBean("+methodArg+", _v, "+local+");\n");
        }
        else
        {
            source.append("response = new com.dorbevel.util.CollectionEnumeration( pm.findMultiValuedBean("+methodArg+", _v, "+local+"));\n");
        }

        // Both catch branches log the exception and store it in methodException instead of
        // rethrowing it.
        source.append("} catch (javax.ejb.FinderException e) {\n");
        source.append("log(e);\n");
        source.append("methodException = e;\n");
        source.append("} catch (Exception e) { \n");
        source.append("log(e);\n");
        source.append("methodException = e;\n");
        source.append("}\n");

    }

    public void appendSupportingVariables()
    {
        // Static, so every instance of the generated class shares one cached Method.
        source.append("\nstatic private Method "+methodArg+" = null;\n");
    }

    public void appendSupportingMethods()
    {
        // Rebuilds the finder's parameter types: primitives through
        // ClassUtils.getPrimitiveTypeName, and others by Class.forName with their name. For (int,
        // String), _clz[1] loads "java.lang.String".
        source.append("\nprivate Method "+supportingFuncName+" () {\n");

        boolean _classNotFoundEx = false;
        Class[] args = method.getParameterTypes();
        source.append("try{\n");
        source.append("Class[] _clz = new Class["+args.length+"];\n");

        for (int i = 0; i < args.length; i++)
            if (args[i].isPrimitive())
                source.append("_clz["+i+"] = "+ClassUtils.getPrimitiveTypeName(args[i])+";\n");
            else
            {
                _classNotFoundEx = true;
                source.append("_clz["+i+"] = Class.forName(\""+args[i].getName()+"\");\n");
            }

        // Requires the generated class to have a public method with the finder's name and
        // parameter types.
        source.append("return this.getClass().getMethod(\""+method.getName()+"\", _clz);\n");

        source.append("} catch (NoSuchMethodException e) {\n");
        source.append("log(e);\n");
        source.append("throw new RuntimeException(\""+method.getName()+"\");\n");
        // The ClassNotFoundException catch is emitted only when some parameter is non-primitive,
        // because Java rejects catching a checked exception that the try block cannot throw.
        if (_classNotFoundEx)
        {
            source.append("} catch (ClassNotFoundException e) {\n");
            source.append("log(e);\n");
            source.append("throw new RuntimeException(\""+method.getName()+"\");\n");
        }
        source.append("}\n");
        source.append("}\n");
    }

    // Loads a class by name, turning a missing class into an error.
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
