/*
 * Class loader that passes every constructor argument unchanged to CompilingClassLoader and
 * overrides compile only to call the superclass. Loading, parent delegation and compiling
 * therefore work exactly as in CompilingClassLoader, with the given class path and source path
 * contexts, friends, protection domain, packages and parent compiler.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.compiler.LinkedCompiler;
import com.dorbevel.naming.ContextLocation;
import com.dorbevel.server.CompilingClassLoader;
import com.dorbevel.util.ByteString;

import java.security.ProtectionDomain;
import java.util.List;

import javax.naming.Context;

public class CompilingEJBClassLoader extends CompilingClassLoader
{
  public CompilingEJBClassLoader(ClassLoader parentClassLoader,
                                 Context[] classPathContexts,
                                 Context[] sourcePathContexts,
                                 List friends,
                                 ProtectionDomain defaultPD,
                                 ByteString[] packages,
                                 LinkedCompiler parentCompiler,
                                 Object parentCompilerWorkerRoot)
  {
    super(parentClassLoader,
          classPathContexts, sourcePathContexts, friends, defaultPD, packages,
          parentCompiler, parentCompilerWorkerRoot);
  }

  /**
   * Returns whatever the superclass compile returns for this source and destination name.
   */
  protected boolean compile(ContextLocation source, String destNm)
  {
    return super.compile(source,destNm);
  }
}
