/*
 * Generates a home class that extends RemoteLocalEntityEJBHome, implements the bean's home
 * interface and keeps the local home it is built with. compile() writes the header, the field and
 * the constructor, then explicitly wraps the home's remote find-by-primary-key method before
 * appending the methods and closing the class. compileMethod skips EJBHome methods and asks the
 * home compilation for the method first. It returns a wrapper only when the home produced one, and
 * it registers the home's version on the home as well.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class RemoteLocalEntityHomeWrapperCompilation
	extends ClassCompilation
{
	public EntityBeanCompilation bean;

	public RemoteLocalEntityHomeWrapperCompilation(String name, Class javaClass, EntityBeanCompilation bean)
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
		// extend remotelocalentityhome
		source.append("public class " + getName()
			+ " extends com.dorbevel.server.ejb.RemoteLocalEntityEJBHome implements "
			+ bean.descriptor.getHomeName() + '\n'
			+ "{\n"
			+ bean.home.getName() + " home;\n"
			+ '\n');

		source.append(getName() + "(" + bean.home.getName() + " home)\n"
			+ "{\n"
			+ "super(home);\n"
			+ "this.home = home;\n"
			+ "}\n"
			+ '\n');

		// Find-by-primary-key is wrapped here directly and added to methods before appendMethods
		// writes them.
		MethodCompilation mc = new RemoteLocalMethodCompilation(this, bean.home.remoteFindByPrimaryKeyMethod);
		
		mc.compile();
		methods.add(mc);
		appendMethods();

		source.append("}\n");
	}

	public MethodCompilation compileMethod(Method java)
		throws CompilationException
	{
		// do not add EJBHome methods again (handled inside EJBHome)
		if(java.getDeclaringClass() == javax.ejb.EJBHome.class)
			return null;

		// A null result means the home has no compilation for this method, so no wrapper is
		// generated either.
		MethodCompilation mc = bean.home.compileMethod(java, false);
		if(mc != null)
		{
			bean.home.methods.add(mc);

			mc = new RemoteLocalMethodCompilation(this, java);
			mc.compile();
			return mc;				
		}
		else
			return null;		
	}
}
