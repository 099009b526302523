/*
 * Loads classes from naming contexts and, when both a location's class and source contexts are
 * file-based, compiles Java source on demand: foundHook recompiles a class whose .java file is
 * newer than its .class file, and notFoundHook compiles one whose source exists but whose class is
 * missing. Compilation runs under the application server's security layer with the web
 * application's classpath and class loader. A per-thread DynamicCompilationHandler, installed by
 * beginHandler and restored by endHandler, decides whether compiler output is captured and
 * reported to it or errors go to System.err.
 */
package com.dorbevel.server;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.DynamicCompilationException;
import com.dorbevel.compiler.DynamicCompilationHandler;
import com.dorbevel.compiler.LinkedCompiler;
import com.dorbevel.naming.ContextLocation;
import com.dorbevel.naming.RestrictedContextClassLoader;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.server.http.HttpApplication;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

public class CompilingClassLoader extends RestrictedContextClassLoader 
{
	/**
	 * Keyed by Thread and created on the first beginHandler, so lookups before that find null.
	 */
	private static Map handlers;

	public CompilingClassLoader(
		ClassLoader parent,
		Context[] contexts,
		Context[] sourceContexts,
		List friends,
		ProtectionDomain pd,
                ByteString[] restrictedPackages,
		LinkedCompiler compiler,
		Object compilerContext) 
	{
		super(parent,contexts,friends,pd,restrictedPackages);
		this.compiler = compiler;
		this.compilerContext = compilerContext;
		
		// sourceContexts is indexed in step with the superclass's locations; a missing entry makes
		// the class context double as the source context, so sources then sit beside their
		// classes.
		if (locations != null)
		{	
			for (int i=0;i<locations.length;i++)
			{
				if (sourceContexts != null && sourceContexts[i] != null)
					locations[i].sourceContext = sourceContexts[i];
				else
					locations[i].sourceContext = locations[i].context;
			}
		}
	}
	
	public static synchronized DynamicCompilationHandler beginHandler(
		DynamicCompilationHandler the)
	{
		if (handlers == null)
			handlers = new HashMap();
		// Returns the handler this replaces so the caller can pass it to endHandler, letting
		// nested begin/end pairs restore the outer handler.
		return (DynamicCompilationHandler)handlers.put(Thread.currentThread(),the);
	}


	public static synchronized DynamicCompilationHandler getCurrentHandler()
	{
		if (handlers == null)
			return null;
		return (DynamicCompilationHandler)handlers.get(Thread.currentThread());
	}

	public static synchronized void endHandler(
		DynamicCompilationHandler oldHandler)
	{
		if (handlers == null)
			return;
			
		// A null old handler means there was no outer one, so the thread's entry is removed rather
		// than stored as null.
		if (oldHandler == null)
			handlers.remove(Thread.currentThread());
		else
			handlers.put(Thread.currentThread(),oldHandler);
	}

	protected boolean foundHook(ContextLocation location, String className)
	{
		if (location.context instanceof FileContext
			&& location.sourceContext instanceof FileContext)
		{
			// Example: a class modified at 1000 and its source at 2000 gives 1000 < 2000, so it
			// recompiles; equal times or a newer class file keep the existing class.
			if (((FileContext) location.context).getLastModified(
				 className.replace('.', '/').concat(".class"))
				 < ((FileContext) location.sourceContext).getLastModified(
						className.replace('.', '/').concat(".java")))
			{
				return compile(location, className);
			}
		}
		return false;
	}

	protected boolean compile(ContextLocation location, String className)
	{
		DynamicCompilationHandler handler = getCurrentHandler();

		List sources = new ArrayList();
		sources.add(className);

		Map properties = new HashMap();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// compilerContext must be an HttpApplication; any other object fails this cast with
		// ClassCastException.
		ApplicationServer appServer = ((HttpApplication)compilerContext).getApplication().getServer();
		appServer.addSecurityLayer();
		PrintStream printOut = new PrintStream(out,true);
		// Output is redirected into out only when a handler exists, since only then is it read
		// back.
		PrintStream oldStream = handler == null ? null : appServer.pushSystemStream(printOut);
		
		File classFile = new File(
						((FileContext)location.context).getFile().getPath()
						+ java.io.File.separatorChar
						+ className.replace('.', java.io.File.separatorChar).concat(".class"));

		// Deleting first makes the exists() check after compiling reflect this run rather than a
		// stale class file.
		if (handler != null)
			classFile.delete();						

		try
		{
		
		String cpString = ((HttpApplication)compilerContext).getClasspath();
		
		if (extraClasspath != null)
		{
			// Example with ':' as separator: classpath "lib/a.jar" plus extra "ext" becomes
			// "lib/a.jar:ext"; an existing trailing separator isn't doubled.
			if (!cpString.endsWith(File.pathSeparator))
				cpString = cpString +  java.io.File.pathSeparatorChar;
				
			cpString += extraClasspath;
		}
		
		properties.put("classpath",cpString);

		
		properties.put(
			"classLoader",
			((HttpApplication) compilerContext).getClassLoader());

		try
		{
			compiler.compile(
				sources,
				((FileContext)location.sourceContext).getFile().getPath(),
				((FileContext)location.context).getFile().getPath(),
				properties);
				
			// Compiler text with no class file produced is reported to the handler as a
			// compilation exception, though the method still returns true.
			if ( handler != null
				 && out.toByteArray().length > 0
				 && !classFile.exists())
				handler.exceptionOccurred(
			new DynamicCompilationException(new String(out.toByteArray()),className));
			return true;
		}
		catch (InstantiationException ex)
		{
			if (handler != null)
				handler.exceptionOccurred(
					new DynamicCompilationException(
						"Error instantiating compiler: " + ex.getMessage(),
						className));
			else
				System.err.println(
					"Error instantiating compiler: " + ex.getMessage());
		}
		catch (CompilationException ex)
		{
			if (handler != null)
				handler.exceptionOccurred(
					new DynamicCompilationException(
						"("+ex.getMessage()+")"+"\n"+new String(out.toByteArray()),
						className));
			else
				System.err.println(
					"Error compiling " + className + ": " + ex.getMessage());
		}
		catch (Throwable t)
		{
			if (handler != null)
				handler.exceptionOccurred(
					new DynamicCompilationException("Error during compilation: " + t+"\n"+new String(out.toByteArray()), className));
			else
				System.err.println(
					"Error compiling " + className + ": " + t);
		}

		// Reached only after one of the catch blocks, so every caught failure yields false.
		return false;
		}
		finally
		{
			appServer.removeSecurityLayer();
			// Popped only when it was pushed, under the same handler condition, so the stream
			// stack stays balanced.
			if (handler != null)
				appServer.popSystemStream(oldStream);
		}
	}

	protected boolean notFoundHook(ContextLocation location, String className)
	{
		if (location.context instanceof FileContext
			&& location.sourceContext instanceof FileContext)
		{
			try
			{
				// Throws when no source exists; the catch below turns that into false.
				location.sourceContext.lookup(
					className.replace('.', '/').concat(".java"));

				boolean ok = compile(location, className);

				if (!ok)
					return false;

				// Confirms the class file now exists; a failed lookup also ends in false.
				location.context.lookup(
					className.replace('.', '/').concat(".class"));

				return true;
			}
			catch (Throwable t)
			{
				// unable to compile (either no source or no compiler or
				// compilation error
				// -> ignore
			}
		}

		return false;
	}


	protected LinkedCompiler compiler;

	protected Object compilerContext;

	/**
	 * Appended after the application's classpath when compiling; null adds nothing.
	 */
	protected String extraClasspath;
	
	public void setExtraClasspath (String extra)
	{
		extraClasspath = extra;
	}
	
}
