/*
 * Compiles by launching an external compiler executable as a separate process. getCompilerArgs
 * builds the complete command line with the executable first, and compile runs it. compile closes
 * the process input, copies its error output and then its standard output to System.out, and waits
 * for it to exit. A nonzero exit code becomes a CompilationException, and the output-stream setter
 * has no effect.
 */
package com.dorbevel.compiler;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ApplicationServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class NativeFileLinkedCompiler extends FileLinkedCompiler
{
   private String executable;
   private String corePath;
   
   public NativeFileLinkedCompiler( String executable, String corePath )
   {
      this.executable = executable;
      this.corePath   = corePath;
   }
   
   /**
    * The parameter order here is source, target, classpath, encoding. Unlike Javac, the executable
    * itself is the first element of the result.
    */
   protected String[] getCompilerArgs( String sourceDirectory, String targetDirectory, String classpath, String encoding )
   {
       List commands = new ArrayList();
       
       commands.add( executable );
       
       try
       {
          // If this file exists relative to the working directory, "-g" is added. Any Throwable
          // from the check is ignored, so a failed check only leaves the flag out.
          File f = new File("..\\emd-ejb.jar");
          if( f.exists() )
              commands.add( "-g" );
       }
       catch ( Throwable t ) {}

       if ( sourceDirectory != null )
       {
           // sourceDirectory only switches on -depend; the path itself is never passed to the
           // executable.
           commands.add( "-depend" );
       }

       if ( targetDirectory != null )
       {
           commands.add( "-d" );
           commands.add( targetDirectory );
       }

       if ( ApplicationServer.WRAPPER_DEBUG )
       {
           commands.add( "-g" );
       }
       else
       {
           commands.add( "-O" );
       }

       commands.add( "-classpath" );
       // When corePath is present it comes before the classpath. For example, corePath
       // "/jdk/lib/classes.zip" and classpath "app" on Unix give "/jdk/lib/classes.zip:app:.".
       commands.add( ( corePath == null? "" : corePath+File.pathSeparatorChar ) + classpath + File.pathSeparatorChar + '.' );

       if ( encoding != null )
       {
           commands.add( "-encoding" );
           commands.add( encoding );
       }

       String[] result = new String[commands.size()];
       commands.toArray( result );
       return result;
   }
   
   protected void compile( String[] args, String firstFileName ) throws InstantiationException, CompilationException
   {
      try
      {
         // Read the output of the javac, otherwise it blocks
         
         Process p = Runtime.getRuntime().exec( args );
         // Close the out
         p.getOutputStream().close();
         
         // Error output is copied before standard output, and both go to System.out.
         IOUtils.pipe( p.getErrorStream(), System.out );
         IOUtils.pipe( p.getInputStream(), System.out );
         
         int result = p.waitFor();
         
         // The exception is thrown before destroy runs, so destroy and the flush happen only after
         // a zero exit code.
         if ( result != 0 )
         {
            throw new CompilationException( "Error in source" );
         }
         
         p.destroy();
         System.out.flush();
      }
      catch ( InterruptedException e )
      {
         throw new CompilationException( "Interrupted: " + e.getMessage() );
      }
      catch ( IOException e )
      {
         // An IOException, for example from exec when the executable cannot be started, is
         // reported with the same "Interrupted:" prefix.
         throw new CompilationException( "Interrupted: " + e.getMessage() );
      }
   }
   
   /**
    * The stream is ignored, so process output always goes to System.out.
    */
   public void setOutputStream( OutputStream out )
   {
   }
   
   public boolean needsSecurityManager()
   {
      return false;
   }
   
   public boolean usesClassLoader()
   {
      return false;
   }
   
   /**
    * The executable is not checked for existence here, so an unusable path only shows up when
    * compile calls exec.
    */
   public void checkIfValid() throws InstantiationException
   {
      // Nothing needed here
   }
}
