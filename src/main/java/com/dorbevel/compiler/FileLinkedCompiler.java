/*
 * Abstract base for compilers that work on source and class files on disk. Compiler name,
 * directory, encoding, options and debug flag are static fields read from system properties, and
 * init() can overwrite them from a configured CompilerFactory for every instance at once. Both
 * compile methods run a FileLinkedCompilation inside AccessController.doPrivileged and unwrap its
 * failures. That compilation calls back into invokeCompiler, which joins the subclass's
 * getCompilerArgs output with source file paths and passes the result to the abstract
 * compile(String[], String). A callback set through setCallback is run by invokeAnyCallbacks and
 * cleared by reset.
 */
package com.dorbevel.compiler;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class FileLinkedCompiler implements LinkedCompiler {

    protected static String _compiler =
    System.getProperty("build.compiler", "javac");

    protected static String _compilerDir =
        System.getProperty("build.compiler.dir");
    protected static String _compilerEncoding =
        System.getProperty("build.compiler.encoding");
    /**
     * Passed through the -J prefix, this value reaches the JVM that runs javac and not javac
     * itself; it applies only when build.compiler.options is unset.
     */
    protected static String BUILD_COMPILER_OPTIONS_DEFAULT = "-J-Xmx1024m";
    protected static String _compilerOptions =
         System.getProperty("build.compiler.options", 
                BUILD_COMPILER_OPTIONS_DEFAULT);

    protected static boolean DEBUG =
      SystemUtils.getSystemBoolean("build.debug", false);

    protected OutputStream outputStream = System.out;
  
  /**
   * Generated .java files, and in some cases .class files, are deleted after loading unless
   * wrapper debugging is on in ApplicationServer.
   */
  public static final boolean DELETE_INTERMEDIATE_FILES =
    !ApplicationServer.WRAPPER_DEBUG;
    
  
    /**
     * The override happens only when the factory reports it is configured; otherwise the
     * system-property values stay.
     */
    protected void init() {

      // if we have already configured at the
      // CompilerFactory level, then override
      // the defaults.
      if (CompilerFactory.instance().isConfigured()) {
          _compiler = CompilerFactory.instance().getName();
          _compilerDir = CompilerFactory.instance().getDir();
          _compilerEncoding = CompilerFactory.instance().getEncoding();
          _compilerOptions = CompilerFactory.instance().getOptions();
          DEBUG = CompilerFactory.instance().isDebug();
      }

        if (DEBUG) {
          dump();
        }
    }

  protected void dump() {
    System.out.println("compiler         " + _compiler);
    System.out.println("dir              " + _compilerDir);
    System.out.println("encoding         " + _compilerEncoding);
    System.out.println("options          " + _compilerOptions);
    System.out.println("debug            " + DEBUG);
    
  }

  /**
   * Compiles the given sources.  This implementation delegates work in the doPrivileged
   * stack and sets up properties.
   */
  public Collection compile(List sources,
                 Map properties)
    throws InstantiationException, CompilationException {

    long start_t = System.currentTimeMillis();
    try {

      // Generation, compilation and loading all run under the privileged action, and its result is
      // the list it returns, which for the normal path is the loaded CompiledObject list.
      return (Collection) AccessController.doPrivileged
        (new FileLinkedCompilation(this, sources, properties));
    }
    catch (PrivilegedActionException ce) {
      // Checked exceptions other than the two declared ones are not rethrown as they are but
      // wrapped in an InternalError whose message holds the original exception.
      Exception e = ce.getException();
      if (e instanceof CompilationException)
        throw (CompilationException)e;
      else if (e instanceof InstantiationException)
        throw (InstantiationException)e;
      else if (e instanceof RuntimeException)
          throw (RuntimeException)e;
      else
        throw new InternalError("Compilation exception: " + e);
    }finally {
      long stop_t = System.currentTimeMillis();
      // The division truncates whole seconds, so a run of 999 ms prints 0s.
      long elapsed = (stop_t - start_t);
      if(DEBUG)
        System.out.println("Compilation elapsed = " + (elapsed / 1000) + "s");
    }
  }



    /**
     * Custom compilation of the given source files.
     */
  public void compile(List sourceFiles,
                      String sourceDirectory,
                      String targetDirectory,
                      Map properties)
     throws InstantiationException, CompilationException
  {

    long start_t = System.currentTimeMillis();
    if(DEBUG)
      System.out.println("Start Compilation using "+ _compiler);
    
    try
    {
      // This constructor marks the compilation as custom, so run() only builds SourceObject names
      // and calls invokeCompiler; no wrapper source is written and nothing is loaded.
      AccessController.doPrivileged
          (new FileLinkedCompilation
            (this, sourceFiles, sourceDirectory, targetDirectory, properties));
    }
    catch (PrivilegedActionException ce)
    {
      // An IOException raised by the custom path is not caught elsewhere, so it ends up here as an
      // InternalError.
      Exception e = ce.getException();
      if (e instanceof CompilationException)
        throw (CompilationException)e;
      else if (e instanceof InstantiationException)
        throw (InstantiationException)e;
      else if (e instanceof RuntimeException)
          throw (RuntimeException)e;
      else
        throw new InternalError("Compilation exception: " + e);
    }finally{
      long stop_t = System.currentTimeMillis();
      long elapsed = stop_t - start_t;
      if(DEBUG)
      System.out.println("Compilation elapsed = " + (elapsed / 1000) + "s");
    }
  }

  public void setCallback(SpecialCompilation callback) {
      this.callback = callback;
    }

    public void setOutputStream(OutputStream out) {
        this.outputStream = out;
    }

  /**
   * Invoke any callbacks to automatically generate special classes.
   */
  public boolean invokeAnyCallbacks() throws CompilationException {
    // Returns false when no callback is set, and otherwise whatever the callback reports.
    if (callback == null)
      return false;
    return callback.generateAnySpecialClasses();
  }

    /**
     * Gets the compiler name.
     */
    public static String getCompiler() {
        return _compiler;
    }

    /**
     Clears the callback.
    */
    public void reset() {
      callback = null;
    }

    /**
   * @param sources - list of Compilable objects, or SourceObject instances
   *                  when source.is.class.name is false.
   */
  public void invokeCompiler(List sources, Map properties)
    throws InstantiationException, CompilationException, IOException {

    String firstFileName = null ;

    // classpath defaults to an empty string
    String classpath = (properties.get("classpath") == null) ? ""
                            : (String)properties.get("classpath");
    String encoding  = (String) properties.get("encoding");
    String sourceDirectory = (String) properties.get ("source.directory");
    String targetDirectory = (String) properties.get ("target.directory");
    // Only the string "true", in any case, keeps class-name mode; "yes" turns it off, and an
    // absent property leaves it on.
    String sourceIsClassNameP = (String) properties.get ("source.is.class.name");
    // This parameter is optional
    Map wrapperMap = (Map) properties.get("wrapperList");
    boolean sourceIsClassName = true;
    if(sourceIsClassNameP != null) {
      // any value other than true will default to false
      if(!Boolean.valueOf(sourceIsClassNameP).booleanValue())
        sourceIsClassName = false;
    }

    // The encoding property wins over the configured default, which may itself be null.
    if (encoding == null) encoding = this._compilerEncoding;
    String[] compilerArgs =
      getCompilerArgs(sourceDirectory, targetDirectory, encoding, classpath);

    String[] files = new String[sources.size()];
    // now add the full paths to our command.
    for (int i = 0; i < sources.size(); i++) {
      if (sourceIsClassName) {
        // need to convert names to filenames
        String className = ((Compilable)sources.get(i)).getName();
        // For example "a.b.C" becomes "a/b/C.java" on a system whose separator is '/'.
        String fileName = className.replace('.', File.separatorChar) + ".java";
        // firstFileName is set only in class-name mode; with SourceObject input it stays null when
        // passed to compile.
        if(i==0)
          firstFileName = fileName ;

        // The separator is appended at most once, because after the first pass the directory
        // already ends with it; "gen" becomes "gen/".
        if ((sourceDirectory != null) && 
            !sourceDirectory.endsWith("/") && !sourceDirectory.endsWith(File.separator))
            sourceDirectory += File.separatorChar ;

         if(sourceDirectory != null)
           fileName = sourceDirectory + fileName;
      

        // With no source directory, the name up to its first '.' is looked up in the wrapper map,
        // so "C.java" is looked up as "C", and a hit prefixes the stored dump directory.
        if((sourceDirectory == null) && 
           ((wrapperMap != null) && !wrapperMap.isEmpty()))
        {
          String baseName = fileName.substring(0, fileName.indexOf(".")) ;
          if(wrapperMap.get(baseName) != null)  // we have it in list
         
            fileName = (String)wrapperMap.get(baseName) + 
              File.separatorChar + fileName ;
        }

        files[i] = fileName;
      } else {
        Object o = sources.get(i);
        files[i] = ((SourceObject)o).getName();
      }
    }

    // The compiler options come first and the file paths follow; files.length equals
    // sources.size(), so the second copy fills the array exactly.
    String[] args = new String[compilerArgs.length + files.length];
    System.arraycopy(compilerArgs, 0,
      args, 0, compilerArgs.length);
    System.arraycopy(files, 0,
      args, compilerArgs.length, sources.size());
    compile(args, firstFileName);
  }

  protected abstract void compile(String[] args, String firstFileName)
    throws InstantiationException, CompilationException;


  protected abstract String[]
    getCompilerArgs(String sourceDirectory,
              String targetDirectory,
              String encoding,
              String classpath);

    /**
     Callback used to generate special classes.
    */
    SpecialCompilation callback = null;



}
