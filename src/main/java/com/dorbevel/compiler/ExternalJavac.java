package com.dorbevel.compiler;

import com.dorbevel.server.ApplicationServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Locale;

/**
 * Compiler that runs an external java compiler process (javac, ojc or jikes).
 */
public final class ExternalJavac extends FileLinkedCompiler
{
    /**
     * Initial capacity only; the output buffers grow as needed.
     */
    static final int OUTPUT_BUFFER_SIZE = 16384;
    static final int BUFFER_SIZE = 8192;
    
    /**
     * Read once when the class loads; later changes to these properties are not seen.
     */
    private static final String javaHome = System.getProperty("java.home");
    private static final String osName = System.getProperty("os.name").toLowerCase(Locale.US);
    private static final String pathSep = System.getProperty("path.separator");
    /**
     * NetWare is excluded even when its path separator is ';', so no ".exe" is added there.
     */
    private static final boolean isDos = pathSep.equals(";") && osName.indexOf("netware") <=-1;

    private boolean useJavac = true;
    private String javaCompilerPath = null;

    public ExternalJavac () {
        init();
    }
    
    protected void init ()
    {
        super.init();

        try {
	    if (CompilerFactory.instance().isJavac()) {
		useJavac = true;
		// _compiler is shared by getJavacCompiler, compile and getCompilerArgs, which all branch
		// on its name.
		FileLinkedCompiler._compiler="javac";
		javaCompilerPath = getSystemJavac();
	    } else {
		useJavac = false;
		javaCompilerPath = getOtherJavac (CompilerFactory.instance().getDir(), CompilerFactory.instance().getCommand());
	    }
        } catch (InstantiationException e) {
	    if (CompilerFactory.DEBUG) {
		System.err.println("!!! No valid java compiler found !!!");
		System.err.println(e.getMessage());
	    }
	    // Falls back to the bare configured command, so init never throws; whether it runs is only
	    // known when compile calls exec.
	    javaCompilerPath = addExtension(CompilerFactory.instance().getCommand());
        }

        if (DEBUG) {
            dump();
        }
    }

    protected void dump() {
        System.out.println("javaHome          " + javaHome);
        System.out.println("osName            " + osName);
        System.out.println("pathSep           " + pathSep);
        System.out.println("useJavac          " + useJavac);
        System.out.println("javaCompilerPath  " + javaCompilerPath);
    }

    public boolean invokeCompiler(String[] args,String  firstFileName) throws CompilationException {

        args = computeArgs(args,firstFileName);
	boolean retCode = compile(args);
        if(DELETE_INTERMEDIATE_FILES) {
            try {
                // Runs after every compile, even when no parameter file was written; File.delete
                // then just returns false.
                new File(getJavacParamsFileName()).delete();
            } catch (SecurityException e) { 
                if(DEBUG) System.out.println("Warning: error trying to delete intermediate file ... " + e.getMessage());
            }
        }
        return retCode;
    }


/**
     * Normalize a path. Replaces the / and \ characters in the
     * supplied path with the File.separatorChar, producing a file name.
     * Will not normalize an URL.
     * @param path a path containing / and \ characters
     * @return a File with the correct separator characters
     */
    public static File normalize(String path) {
        final String orig = path;

        path = orig.replace('/', File.separatorChar)
                .replace('\\', File.separatorChar);
        return new File(path);
    }


  
    public static String getExtClasspath(){

      String extDir =  CompilerFactory.instance().getExt();
      StringBuffer extClassPath = new StringBuffer();

      // ext directory specified by user
      if(extDir != null){
	extDir = stripPath(extDir);
      }else{
	extDir = stripPath(javaHome + File.separator +"lib"+File.separator+"ext");
      }

      // If dir is not a directory, extDir becomes java.ext.dirs but dir still names the missing
      // directory, so list() returns null and only the property value is returned.
      File dir = normalize(extDir);
      // check the directory specified or <JDK>/lib/ext
      if(!dir.isDirectory()) {
	// check the java properties also
	String extProp = System.getProperty("java.ext.dirs");
	if(extProp == null){
	    // A null here becomes the -extdirs value, which compile turns into "".
	    return null;
	}
	extDir = extProp;
      }
      extClassPath.append(extDir);

      String [] dirs = dir.list();
      File file = null;
      String jar = null;
      if (dirs != null) {
      for(int i=0; i< dirs.length; i++){
	  // entries are relative to the ext directory
	  file = new File(dir, dirs[i]);
	  jar = file.getAbsolutePath();
	  // Result is the directory followed by the absolute path of each entry, e.g.
	  // "/jdk/lib/ext:/jdk/lib/ext/a.jar" on a ':' platform.
	  extClassPath.append(File.pathSeparatorChar + jar);
      }
      }
      return extClassPath.toString();
    }

    /**
     * Four candidate archives are listed without checking that any exists; the compiler uses
     * whichever are present.
     */
    public static String getBootClassPath() {
        String jdkHome = stripPath(javaHome);

        StringBuffer bootClassPath = new StringBuffer();

	bootClassPath.append(jdkHome + File.separator
            + "lib" + File.separator + "rt.jar");
	bootClassPath.append(File.pathSeparatorChar);

	bootClassPath.append(jdkHome
            + File.separator + "jre" + File.separator
            + "lib" + File.separator + "rt.jar");
	bootClassPath.append(File.pathSeparatorChar);

	bootClassPath.append(jdkHome
            + File.separator + ".." + File.separator
	    + "Classes" + File.separator + "classes.jar");

	bootClassPath.append(File.pathSeparatorChar);


	bootClassPath.append(jdkHome
            + File.separator + ".." + File.separator
	    + "Classes" + File.separator + "ui.jar");

	String path = bootClassPath.toString();

	path = path.replace('/', File.separatorChar)
	    .replace('\\', File.separatorChar);

	return path.toString();

    }




    /**
     * Gets the appropriate Javac for this platform.
     */ 
    private String getJavacCompiler() throws InstantiationException {
        Class javac = null;
        String path = null ;

        if(DEBUG) System.out.println("Getting "+ _compiler + " ...");

        // A name other than Javac, Ojc or Jikes leaves path null, so checkIfValid passes without
        // finding anything.
        if (_compiler.equalsIgnoreCase("Javac")) {
            path = getSystemJavac();
        }
        if (_compiler.equalsIgnoreCase("Ojc")) {
            path = getOtherJavac(_compilerDir,"ojc");
        }
        if (_compiler.equalsIgnoreCase("Jikes")) {
            path = getOtherJavac(_compilerDir,"jikes");
        }
        if(DEBUG) System.out.println("Got "+ _compiler +" ." + path);
        return path;

    }

    /**
     * Adds the .exe extension to the command if we are running 
     * under DOS/Windows
     */
    private static String addExtension(String command) {
        // Idempotent because of the endsWith check, so getSystemJavac and findInDir may both apply
        // it.
        if(isDos) {
            if(command.endsWith(".exe")) {
                return command;
            } else {
                return command + ".exe";
            }
        }
        return command;
    }

    /**
     * Returns null when either name is null, the directory does not exist, or the executable is
     * not in it.
     */
    private static File findInDir(String dirName, String commandName) {
        File executable = null;
        if (dirName != null && commandName != null) {
            File dir = normalize (dirName);
            if (dir.isDirectory()) {
                executable = new File(dir, addExtension(commandName));
                if (! executable.exists()) {
                    executable = null;
                }
            }
	}
        return executable;
    }

    /**
     * Returns the fully qualified path to the requested command.
     *
     * The command is looked up under the compiler directory if one is
     * configured, otherwise under java.home (a trailing "jre" is removed).
     * On AIX the "sh" subdirectory is tried first, then "bin", then the
     * directory itself.
     */
     
    public static String getJdkExecutable (String command)
    throws InstantiationException
    {

        String  jdkHome     = null;
        File    jExecutable = null; 

        // NetWare has no JDK
        if (osName.indexOf("netware") > -1) return command;

        if (_compilerDir != null) {
            jdkHome = stripPath(_compilerDir);
        } else {
            jdkHome = stripPath(javaHome);
        }

        // "/opt/jdk/jre" becomes "/opt/jdk/", and the second stripPath then removes the trailing
        // separator.
        if (jdkHome.endsWith("jre")) {
            jdkHome = jdkHome.substring(0, jdkHome.length() - 3);
        }
        jdkHome = stripPath(jdkHome);

        // osName is lowercased, so this matches a platform reporting exactly "AIX".
        if (osName.equals("aix")) {
            jExecutable = findInDir (jdkHome + File.separator + "sh", command);
        }
        if (jExecutable == null) {
            jExecutable = findInDir (jdkHome + File.separator + "bin", command);
        }
        if (jExecutable == null) {
            jExecutable = findInDir (jdkHome, command);
        }
        if (jExecutable != null) {
            return jExecutable.getAbsolutePath();
        }

        throw new InstantiationException (
            addExtension(command) + " not found under " + jdkHome + 
            ", please use a valid jdk or specify the location of your java compiler " +
            "in server.xml using the <java-compiler .../> tag" );
    }

    /**
     * Removes only one trailing '/' or '\'; a one-character path such as "/" is kept. path must be
     * null or non-empty, since charAt(-1) throws on "".
     */
    private static String stripPath(String path) {
      if (path ==  null)
        return path;

      String retPath = null;

      char lastchar = path.charAt(path.length() - 1);

      if ((lastchar != '\\' && lastchar != '/') || path.length() <= 1)
        retPath = path;
      else
        retPath = path.substring(0,path.length() - 1);

      return retPath;
    }

    /**
     * Returns the correct location of javac as used by the system.
     */
    protected static String getSystemJavac()
    throws InstantiationException
    {
        return getJdkExecutable(addExtension("javac"));
    }

    /**
     * Returns the fully qualified path to the requested 
     * compiler as specified in the JavaCompiler element.
     */

    protected static String getOtherJavac(String home,String command)
    throws InstantiationException {
        File jExecutable = null;

        jExecutable = findInDir (home, addExtension(command) );
        if (jExecutable != null) {
            return jExecutable.getAbsolutePath();
        }

        throw new InstantiationException (addExtension(command) + " not found under "
            + home + ", specify the correct location of "
            + addExtension(command) + " in server.xml using the <java-compiler .../> tag" );
    }

    /**
     * Converts the array of command line arguments to command line arguments suitable
     * for java compiler's style file arguments lists.
     *
     * @param  args   The original command line arguments
     * @param  firstFileName The first file name
     *
     * @return command array ready to execute
     */
    private String[] computeArgs(String[] args,String firstFileName) throws CompilationException {

        final String[] commandArray;
        File tmpFile = null;

	// check whether length of cmdline exceeds 4K
	    String argsCmd = Arrays.asList(args).toString();
        // The length test uses the list's toString form, brackets and ", " separators included,
        // against 4096 minus the compiler path and two characters. With a 30-character path,
        // arguments rendering to more than 4064 characters go into a parameter file instead of the
        // command line.
        if (argsCmd.length() > (4096 - (javaCompilerPath.length() + 2)) )  {
            //create the tmp_file
            int firstFileNameIdx = 0;
            PrintWriter out = null;
            final String location = getJavacParamsFileName();
            try {
                tmpFile = new File(location);
                out = new PrintWriter(new FileWriter(tmpFile));
                int i,j;
                // Null arguments are skipped in the file, unlike the short path, where compile
                // later turns them into empty strings.
                for(i=firstFileNameIdx;i<args.length;i++) if (args[i] != null) {
                    StringBuffer sBuf = new StringBuffer(args[i].length());

                    boolean quoted = false;

                    // Any argument that contains a space
		            // is enclosed in double quotes
		            if (args[i].indexOf(' ') >= 0) {
                        quoted = true;
            	        sBuf.append('\"');
		            }

                    // Every backslash is doubled in the file, so C:\src\A.java is written as
                    // C:\\src\\A.java; arguments with a space are also wrapped in double quotes.
                    for (j = 0; j < args[i].length(); j++) {
                        if (args[i].charAt(j) == '\\') {
            		        sBuf.append('\\');
						}
					    sBuf.append(args[i].charAt(j));
                    }

			        if (quoted) {
        			    sBuf.append('\"');
                    }
                    out.println(new String(sBuf));
                }
        	    out.flush();
    	        // create the new args array
	            commandArray = new String[firstFileNameIdx + 1];
            	System.arraycopy(args,0,commandArray,0,firstFileNameIdx);
        	    commandArray[firstFileNameIdx] = '@' + tmpFile.toString();
            } catch (IOException e) {
                throw new CompilationException("Error creating temporary file" + e + " @ " + location);
            } finally {
                if(out != null) try { out.close(); } catch (Throwable t) {}
            }
        }
        else {
    	    commandArray = args;
        }

        return commandArray;
    }

    /**
     * The name depends on the current thread, so invokeCompiler finds the file to delete only when
     * computeArgs ran on the same thread. It is relative to the process working directory.
     */
    private String getJavacParamsFileName() {
        return "." + File.separator + "javac.params." + Thread.currentThread().hashCode();
    }

    /**
     * Compiles the java files described by the arguments into java class files.
     *
     * @param args the compiler arguments
     * @param firstFileName the first file name
     */
    protected void compile(String[] args,String firstFileName) throws InstantiationException, CompilationException {

        try { 
            if(DEBUG) System.out.println("Start Compilation using " + _compiler);

            if (_compiler.equalsIgnoreCase("Javac")) {
                if(DEBUG) System.out.println("Using External Javac Compiler...");
                invokeCompiler(args,firstFileName);
            }
            else if (_compiler.equalsIgnoreCase("Ojc")) {
                if(DEBUG) System.out.println("Using External OJC Compiler...");
                invokeCompiler(args,firstFileName);
            }
            else if (_compiler.equalsIgnoreCase("Jikes")) {
                if(DEBUG) System.out.println("Using External Jikes Compiler...");
                invokeCompiler(args,firstFileName);
            }

        } catch (NoClassDefFoundError e) {
            throw new CompilationException ("Javac not found (" + e.getMessage() + ")");
        }
    }

    /**
     * Gets a string array will all the arguments for the compilation.
     *
     * @param sourceDirectory the source path
     * @param targetDirectory the target path
     * @param encoding the encoding to use
     * @param classpath the classpath for the compilation
     *
     * @return string array with all arguments
     */
    protected String[] getCompilerArgs (
        String sourceDirectory,
        String targetDirectory,
        String encoding,
        String classpath
    ) {

        String compilerArgs[] = null;
        int pos = 0;

        // size must equal the final pos exactly. Entries left over stay null and compile turns
        // them into "", and a short array throws ArrayIndexOutOfBoundsException. With all three
        // values set: javac 2+2+2+2+1 = 9, Jikes 9+4-2 = 11, since Jikes gets bootclasspath and
        // extdirs but no encoding.
        int size = 2; // for classpath

        if (sourceDirectory != null) size += 2;
        if (targetDirectory != null) size += 2;
        if (encoding != null) size += 2;

        size++; // For the optimization

        // Jikes requires extended settings .
        if (_compiler.equalsIgnoreCase("Jikes")) {
            size += 4;
            if (encoding != null) size -= 2;
    	}

        compilerArgs = new String[size];

        // Allocate arguments
        compilerArgs[pos++] = "-classpath";

        // "." is always appended, so the working directory is searched last.
        compilerArgs[pos++] = classpath + File.pathSeparatorChar + '.';

        if (encoding != null && !_compiler.equalsIgnoreCase("Jikes")) {
            compilerArgs[pos++] = "-encoding";
            compilerArgs[pos++] = encoding;
        }
        
        if (_compiler.equalsIgnoreCase("Jikes")) {
            compilerArgs[pos++] = "-bootclasspath";
            compilerArgs[pos++] = getBootClassPath();
            compilerArgs[pos++] = "-extdirs";
            compilerArgs[pos++] = getExtClasspath();
    	}

        if (sourceDirectory != null) {
            compilerArgs[pos++] = "-sourcepath";
            compilerArgs[pos++] = sourceDirectory;
        }

        if (targetDirectory != null) {
            compilerArgs[pos++] = "-d";
            compilerArgs[pos++] = targetDirectory;
        }

        if (ApplicationServer.WRAPPER_DEBUG) {
            // Debug builds get -g, otherwise -O; exactly one slot is reserved for this.
            compilerArgs[pos++] = "-g";
        } else {
            compilerArgs[pos++] = "-O";
        }

        return compilerArgs;
    }


    /**
     * Thorough exec of a compiler run. This method waits until
     * both stdout and stderr are drained from the process and only then
     * writes both to the outputStream.
     *
     * @param args Array of command line arguments
     *
     * @return true if compilation succeeded, otherwise false.
     */
    public boolean compile (String[] args) {
        int exitValue = -1;
        
        // Layout is compiler path, one compiler-specific flag, then args. -J-Xmx1024m passes the
        // heap limit to the JVM running javac; the other compilers get -nowarn instead.
        String[] compilerCmd = new String[2 + args.length];
        compilerCmd[0] = javaCompilerPath;
        if(useJavac)
            compilerCmd[1] = "-J-Xmx1024m";
        else 
            compilerCmd[1] = "-nowarn";
        System.arraycopy (args, 0, compilerCmd, 2, args.length);
        
        if(DEBUG) System.out.println("Args: " + Arrays.asList(compilerCmd));

        // Now its safe to check for null because we display the list of args
        for(int i=0;i<compilerCmd.length;i++)
        {
            if(compilerCmd[i]==null)
            {
                if(DEBUG) System.out.println("Index "+i+" is null !!!");
                compilerCmd[i] = ""; // Else that would make java.lang.Process bug
            }
        }
        
        ByteArrayOutputStream tmpErr = new
            ByteArrayOutputStream (OUTPUT_BUFFER_SIZE);
        ByteArrayOutputStream tmpOut = new
            ByteArrayOutputStream (OUTPUT_BUFFER_SIZE);
        try {
            Process process = Runtime.getRuntime().exec(compilerCmd);

            BufferedInputStream compilerErr =
                new BufferedInputStream (process.getErrorStream());
            BufferedInputStream compilerOut =
                new BufferedInputStream (process.getInputStream());
            StreamPumper errPumper = new StreamPumper (compilerErr, tmpErr);
            StreamPumper outPumper = new StreamPumper (compilerOut, tmpOut);

            // Both pumps start before waitFor, so the compiler can keep writing while we wait, and
            // the joins after exit make sure everything read is in the buffers before it is
            // copied.
            errPumper.start();
            outPumper.start();
            process.waitFor();
            exitValue = process.exitValue();

            errPumper.join();
            compilerErr.close();
            outPumper.join();
            compilerOut.close();

            process.destroy();

            tmpErr.close();
            // stderr is written to outputStream before stdout, so the two are not interleaved as
            // the compiler produced them.
            tmpErr.writeTo (outputStream);
            tmpOut.close();
            tmpOut.writeTo (outputStream);

        } catch (IOException ioe) {
            System.err.println ("IOException in compile: " + ioe.getMessage());
            // On failure to start or an interrupt, no collected output is written to outputStream.
            return false;
        } catch (InterruptedException ie) {
            return false;
        }

        // only the exit code decides; warnings and notes on stderr do not make a failure
        boolean isOkay = (exitValue == 0);
        return isOkay;
    }

    public boolean needsSecurityManager()
    {
        return false;
    }

    public boolean usesClassLoader()
    {
        return false;
    }


    public void checkIfValid () throws InstantiationException
    {
        getJavacCompiler();
    }


    /**
     * Each pass reads at most 8192 bytes and then sleeps 100 ms, so one pump moves at most about
     * 80 KB per second. An IOException or interrupt ends the thread without a message.
     */
    static class StreamPumper extends Thread {
        private BufferedInputStream stream;
        private boolean endOfStream = false;
        private int SLEEP_TIME = 100;
        private OutputStream out;

        public StreamPumper (BufferedInputStream is, OutputStream out) {
            stream = is;
            this.out = out;
        }

        public void pumpStream () throws IOException {
            byte[] buf = new byte[BUFFER_SIZE];
            int bytesRead;

            if (! endOfStream) {
                bytesRead = stream.read (buf, 0, BUFFER_SIZE);
                if (bytesRead > 0) {
                    out.write (buf, 0, bytesRead);
                } else if (bytesRead == -1) {
                    // Only -1 ends the loop; a read of 0 bytes just sleeps and tries again.
                    endOfStream = true;
                }
            }
        }

        public void run() {
            try {
                while (! endOfStream) {
                    pumpStream();
                    sleep (SLEEP_TIME);
                }
            } catch (InterruptedException ie) {
            } catch (IOException ioe) {
            }
        }
    }

}
