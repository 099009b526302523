/*
 * Generates an entity class that extends RemoteLocalEntity, implements the bean's remote interface
 * and holds the local entity it wraps, returning it from getLocalObject. compile() runs
 * compileMethods before writing any text. appendMethods then emits the resulting method
 * compilations inside the class body. compileMethod skips EJBObject methods and has the bean
 * compile each method first, adding the bean's version to the bean's own methods. Only then does
 * it return a RemoteLocalMethodCompilation wrapping the same method.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class RemoteLocalEntityWrapperCompilation
	extends ClassCompilation
{
	public EntityBeanCompilation bean;

	public RemoteLocalEntityWrapperCompilation(String name, Class javaClass, EntityBeanCompilation bean)
	{
		super(name, javaClass);

		this.bean = bean;
	}

	public void cleanSource()
	{
		resetSource();
	}

	public void compile() throws CompilationException
	{
		// Runs before the header is appended, so the method compilations exist by the time
		// appendMethods places them inside the class body.
		compileMethods();

		source.append(	"import javax.ejb.*;\n"
						+ "\n"
						+ "public class " + getName()
						+ " extends com.dorbevel.server.ejb.RemoteLocalEntity implements "
						+ bean.descriptor.getRemoteName() + '\n'
						+ "{\n"
						+ bean.getName() + " entity;\n"
						+ '\n'
						+ "public " + getName() + "(" + bean.getName() + " entity)\n"
						+ "{\n"
						+ "this.entity = entity;\n"
						+ "}\n"
						+ '\n'
						+ "protected EJBLocalObject getLocalObject()\n"
						+ "{\n"
						+ "\treturn entity;\n"
						+ "}\n"
				+ '\n');

		appendMethods();

		source.append("}\n");
	}

	public MethodCompilation compileMethod(Method java)
		throws CompilationException
	{
		// do not add EJBObject methods again (handled inside EJBObject)
		if(java.getDeclaringClass() == javax.ejb.EJBObject.class)
			return null;

		// A null result means the bean does not compile this method, and no wrapper method is
		// emitted.
		MethodCompilation mc = bean.compileMethod(java, false);
		if(mc != null)
		{
			bean.methods.add(mc);					
			
			mc = new RemoteLocalMethodCompilation(this, java);
			mc.compile();
			return mc;
		}
		else
			return null;
	}
}
