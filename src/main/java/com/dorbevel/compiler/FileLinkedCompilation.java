package com.dorbevel.compiler;

import com.dorbevel.util.ByteString;
import com.dorbevel.util.JavaBeautifier;
import com.dorbevel.util.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Privileged action with two modes. In custom mode it forwards a list of file names to the
 * compiler. Otherwise it writes each Compilable's source to disk, compiles it and loads the class
 * files, limited to one phase when "deploy.batch" is set.
 */
public class FileLinkedCompilation implements PrivilegedExceptionAction {
  // Skip regenerating wrapper sources that already exist on disk.
  public static final boolean NOGEN_WRAPPER_FILES =
    System.getProperty("DoNotReGenerateWrapperCode", "false").equalsIgnoreCase("true");

  // The default is to use lazy binaries: class files are referenced by path
  // instead of being read into memory.
  public static final boolean LAZY_BINARIES =
    System.getProperty("LazyBinaries", "true").equalsIgnoreCase("true");

  /**
   * True only for the value "noformat". KEEP_WRAPPER_CODE needs "true", so choosing noformat also
   * turns off keeping wrapper code in its own directory.
   */
  public static final boolean NO_PRETTY_PRINT =
    System.getProperty("KeepWrapperCode", "false").equalsIgnoreCase("noformat");

  protected static boolean PROFILE = SystemUtils.getSystemBoolean("build.profile", false);

  private FileLinkedCompiler compiler;
  private List sources;
  private String sourceDirectory;
  private String targetDirectory;
  private boolean custom = false;
  private Map properties;
  private String wrapperModuleInfo;
  private String wrapperDumpDir;
  
  public static final String WRAPPER_CODE_DIR =
	 System.getProperty("WrapperCodeDir");

  public static final boolean KEEP_WRAPPER_CODE = 
	 System.getProperty("KeepWrapperCode","false").equalsIgnoreCase("true");
  
  public static final String DEFAULT_WRAPPER_CODE_DIR = "application-deployments";


  /**
   * Static, so one map is shared by every compilation in the JVM. It maps a source's full name to
   * its wrapper dump directory and reaches the compiler as the "wrapperList" property.
   */
  public static Map wrapperList = new HashMap();

  // constructor for custom compiles
  public FileLinkedCompilation(FileLinkedCompiler compiler,
                               List sources,
                               String sourceDirectory,
                               String targetDirectory,
                               Map properties) {
    this.compiler = compiler;
    this.sources = sources;
    this.sourceDirectory = sourceDirectory;
    this.targetDirectory = targetDirectory;
    this.properties = properties;
    custom = true;
    if(KEEP_WRAPPER_CODE) {
        // properties must be non-null here when KEEP_WRAPPER_CODE is set.
        this.wrapperDumpDir = getWrapperDir(WRAPPER_CODE_DIR, (String)properties.get("wrapperPath"));
    }
  }

  public FileLinkedCompilation(FileLinkedCompiler compiler,
                               List sources,
                               Map properties) {
    this.compiler = compiler;
    this.sources = sources;
    this.properties = properties;
    String sourceDirectory_ = (String) properties.get("source.directory");
    String targetDirectory_ = (String) properties.get("target.directory");
    if (sourceDirectory_ != null) {
      this.sourceDirectory = sourceDirectory_;
    }
    
    if (targetDirectory_ != null) {
      this.targetDirectory = targetDirectory_;
    }
    
    // Only a value equal to "true", ignoring case, turns on custom mode. Without the key, or with
    // any other value, the normal generate, compile and load path runs.
    if (properties.get("custom.compile") != null) {
      custom =
        properties.get("custom.compile").toString().compareToIgnoreCase("true") == 0;
    }
    
    if(KEEP_WRAPPER_CODE) {
	   this.wrapperDumpDir = getWrapperDir(WRAPPER_CODE_DIR, (String)properties.get("wrapperPath"));
    }
  }

  public void doCustomCompile() throws InstantiationException,
    CompilationException, IOException {
  
    // need to convert names to SourceObject.
    List names = new ArrayList();
    for (int i = 0; i < sources.size(); i++) {
      names.add(new SourceObject(sources.get(i).toString(), null));
    }
    
    // Writes into the caller's map, replacing any values it already had, and may store null
    // directories.
    properties.put("source.directory",this.sourceDirectory);
    properties.put("target.directory",this.targetDirectory);
    properties.put("custom.compile","true");
    compiler.invokeCompiler(names, properties);
  }

  /**
   * Without "deploy.batch" all three phases run. With "generate", "compile" or "load" only that
   * phase runs, and any other value runs none and returns null. The result comes from the last
   * phase that ran: the sources, or the CompiledObject list from loading.
   */
  public Object run() throws Exception {
    boolean error = false;
    Object retObjects = null;
    long start_run = System.currentTimeMillis();
    long stop_run = 0;
    // A start of 1 against a stop of 0 makes a skipped phase print -1 in the profile output.
    long start_gen = 1;
    long stop_gen = 0;
    long start_compile = 1;
    long stop_compile = 0;
    long start_load = 1;
    long stop_load = 0;
    // Custom processing skips the normal
    // source processing done below.
    if (custom) {
      doCustomCompile();
      return null;
    }

    // Returns before properties is read, so an empty list needs no batch setting.
    if (sources.isEmpty())
      return Collections.EMPTY_LIST;

    if(CompilerFactory.DEBUG)
      System.out.println("Code Formating is set to "+ !NO_PRETTY_PRINT);

    String deployBatchStr = (String) properties.get("deploy.batch");
    boolean batch = deployBatchStr != null;
    boolean generate = batch && deployBatchStr.equalsIgnoreCase("generate");
    boolean load = batch && deployBatchStr.equalsIgnoreCase("load");
    boolean compile = batch && deployBatchStr.equalsIgnoreCase("compile");

    try {
      if ( (!batch) || (generate) ) {
        // write out the wrapper sources
        start_gen = System.currentTimeMillis();
        Iterator iterator = sources.iterator();
        ByteString sourceContent = null;
        while (iterator.hasNext()) {
          Compilable source = (Compilable) iterator.next();
          String filename = getPathForName(source) + ".java";
          File file = new File(filename);
          if (NOGEN_WRAPPER_FILES && file.exists()) {
            System.out.println("Skip re-gen of " + file.getName());
            continue;
          }
          sourceContent = source.getSource();
          FileWriter out = new FileWriter(file);
          try {
          // Raw text is written when intermediate files will be deleted anyway or formatting is
          // off. Otherwise the source goes through JavaBeautifier.
          if (FileLinkedCompiler.DELETE_INTERMEDIATE_FILES || NO_PRETTY_PRINT) {
            String output = sourceContent.toString();
            out.write(output, 0, output.length());
          } else {
            ByteArrayInputStream in =
              new ByteArrayInputStream(sourceContent.data,
                                       sourceContent.offset,
                                       sourceContent.length);
            new JavaBeautifier(new InputStreamReader(in), out);
          }
          } finally {
            out.close();
          }
        }
        // Sources are cleaned only after every file has been written, so a failed write leaves all
        // of them intact.
        iterator = sources.iterator();
        while (iterator.hasNext()) {
          Compilable source = (Compilable) iterator.next();
          source.cleanSource();
        }
        retObjects = sources;
        stop_gen = System.currentTimeMillis();
      }

      if ((!batch) || (compile)) {
        // compile the wrapper sources
        start_compile = System.currentTimeMillis();
        // invokeCompiler uses this map to find wrapper files when no source directory is set.
        properties.put("wrapperList", this.wrapperList);
        compiler.invokeCompiler(sources, properties);
        stop_compile = System.currentTimeMillis();
        retObjects = sources;
      }

      // Callbacks run after compiling and before loading, so classes they generate already exist
      // when loadObjects scans the directory.
      if ((!batch) || (load)) {
        // invoke any special classes
        this.compiler.invokeAnyCallbacks();

        // load the compiled objects
        start_load = System.currentTimeMillis();
        retObjects = loadObjects(sources, sourceDirectory);
        stop_load = System.currentTimeMillis();
      }

    } catch (IOException e) {
      error = true;
      throw new CompilationException("IO Error: " + e.getMessage());
    } finally {
      // Generate-only and compile-only batches keep their files so that a later load batch can
      // find them.
      if ((!batch) || (load)) {
        cleanupIntermediateFiles(sources, error);
      }
      stop_run = System.currentTimeMillis();
      if (PROFILE) {
        System.out.println("FileLinkedCompilation Elapsed Time:");
        System.out.println("Run     :" + (stop_run - start_run));
        System.out.println("Generate:" + (stop_gen - start_gen));
        System.out.println("Compile :" + (stop_compile - start_compile));
        System.out.println("Load    :" + (stop_load - start_load));
      }
    }
    return retObjects;

  }

  /**
   * Cleanup intermediate files
   * @param sources java source objects
   */
  private boolean cleanupIntermediateFiles(List sources, boolean error) {
     if (FileLinkedCompiler.DELETE_INTERMEDIATE_FILES) {
        for (int i = 0; i < sources.size(); i++) {
          Compilable source = (Compilable) sources.get(i);
          String fileroot = getPathForName(source);
          new File(fileroot + ".java").delete();
          // If any exception occurs, delete all class files;
          // otherwise only delete class files when not using lazy binaries.
          if (error || !LAZY_BINARIES) {
              new File(fileroot + ".class").delete();
          }
         }
     }
     return true;
  }

  /**
   * Create file path for the source object
   * @param source java source object
   * @return string representing the path
   */
  private String getPathForName(Compilable source) {
	 String filename = "";
	 if(sourceDirectory != null) {
	   filename = sourceDirectory + File.separator;
	 }
	 else {
	   //Use the wrapperDumpDir
	   if(KEEP_WRAPPER_CODE && (wrapperDumpDir != null)) {
	     filename = wrapperDumpDir + File.separator;
	   }
	   if (CompilerFactory.isDebug()) {
	     System.out.println(filename);
	   }
	 }
    
    filename += source.getName().replace('.', File.separatorChar);
    File parent = new File(filename).getParentFile();
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }
    // add to property list for reference later.
    if(KEEP_WRAPPER_CODE)
      this.wrapperList.put(source.getName(), this.wrapperDumpDir);

    return filename;
  }

  /**
   * Load binary objects specified by Java source objects
   * @param sources objects to be converted to byte array
   * @param sourceDirectory base directory where source files are located
   * @return list of com.dorbevel.compiler.CompiledObject instances
   */
  private Object loadObjects(List sources, String sourceDirectory)
    throws CompilationException, IOException {
    // the resulting object refs.
    List objects = new ArrayList();
    for (int i = 0; i < sources.size(); i++) {
      Compilable source = (Compilable) sources.get(i);
      String fileroot = getPathForName(source);
      // read in the compiled sources
      File classFile = new File(fileroot + ".class");
      // The top-level class file is required. Its absence is reported as a syntax error because
      // the compiler produced nothing.
      if (!classFile.exists()) 
        throw new CompilationException("Syntax error in source");
      
      // create the compiled objects
      CompiledObject object = null;
      object = createCompiledObject(source.getName(), classFile);
      objects.add(object);
    }
    File[] files = null;
    if (sourceDirectory != null) 
      files = new File(sourceDirectory).listFiles();
    else if(KEEP_WRAPPER_CODE && (wrapperDumpDir != null))
      files = new File(wrapperDumpDir).listFiles();
    else
      files = new File(".").listFiles();

    // Only the base directory is listed, not subdirectories. For "Foo$1.class" the prefix is "Foo"
    // and the object name is "Foo$1".
    for (int i = 0; i < files.length; i++) {
      String name = files[i].getPath();
      // determine if it is a extended inner class of the java file
      if (! (name.endsWith(".class") && (name.indexOf('$') > 0))) 
        continue;

      // we are an inner class
      name = files[i].getName();
      int start = name.lastIndexOf(File.separator);
      if (start == -1) 
        start = 0;
      
      int index = name.indexOf('$');
      if (index > 0) {
        // we have an inner class.
        String className = name.substring(start, index);
        Iterator iterator = sources.iterator();
        CompiledObject object = null;
        String objName = null;
        while (iterator.hasNext()) {
          Compilable compilable = (Compilable) iterator.next();
          // The prefix is compared with the full source name, so a match needs a source name
          // without a package part.
          if (compilable.getName().equals(className)) {
            // here we are pointing to the base java source
            objName = name.substring(start, name.length() - ".class".length());
            object = createCompiledObject(objName, files[i]);
            objects.add(object);
            break;
          }
        }
      }
    }
    // return compiled objects.
    return objects;
  }

  /**
   * Convert file to a com.dorbevel.compiler.CompiledObject instance
   * @param name full name of the class object being created
   * @param classFile binary representation of the java class
   * @return com.dorbevel.compiler.CompiledObject instance
   */
  private CompiledObject createCompiledObject(String name, File classFile)
    throws IOException {
    CompiledObject object;
    // A lazy object holds only the absolute path and null data. Otherwise the whole file is read
    // into memory.
    if (FileLinkedCompilation.LAZY_BINARIES) {
      object = new CompiledObject(name, null, classFile.getAbsolutePath());
    } else {
      FileInputStream in = new FileInputStream(classFile);
      byte[] data = new byte[(int) classFile.length()];
      in.read(data);
      in.close();
      object = new CompiledObject(name, data);
    }
    return object;
  }

  // assure that the given wrapper code directory is writable
  // otherwise use the default one
  private String getWrapperDir(String givenWrapperDir, String moduleInfo) {
     boolean isRightPath = true;
     // do default if it is null or the given wrapper code dir is default dir name
     if((givenWrapperDir == null) || 
          givenWrapperDir.equals(DEFAULT_WRAPPER_CODE_DIR))
       isRightPath = false;
     else { // test if the given wrapper code dir is writable
       //if the given root directory is not exist, we create it.
       // otherwise,  test if it is writable.
       File file = new File(givenWrapperDir);
       if(!file.exists())
       {
         try{
           // mkdirs reports failure by returning false, so the canWrite check below is what
           // catches an uncreatable directory.
           file.mkdirs();
         }catch(Exception e) {
           e.printStackTrace();
           isRightPath = false;
           System.out.println("Warning: An exception occurs when creating the folder with the specified wrapper code root directory, " + givenWrapperDir
                              + ",  we use default wrapper code root directroy, " 
                              + DEFAULT_WRAPPER_CODE_DIR + ", instead.");
         }
       }
       // test if the directory is writeable
       if(isRightPath && !file.canWrite())
       {
         isRightPath = false;
         System.out.println("Warning: The specified wrapper code root directory, " + givenWrapperDir
                            + ", does not has right permission." +
                            " we use default wrapper code root directroy, " 
                            + DEFAULT_WRAPPER_CODE_DIR + ", instead.");
       }
     }

     String wrapperDir = null;
     // Builds on WRAPPER_CODE_DIR, which is the value both constructors pass as givenWrapperDir.
     if(isRightPath)
       wrapperDir = WRAPPER_CODE_DIR + File.separator + moduleInfo;
     else
       wrapperDir = DEFAULT_WRAPPER_CODE_DIR + File.separator + moduleInfo;

	 return wrapperDir;
  }
}
