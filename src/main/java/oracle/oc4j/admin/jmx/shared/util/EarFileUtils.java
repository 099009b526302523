/*
 * Wraps a single module into an EAR archive whose META-INF/application.xml lists that module, and
 * returns EAR input as it is. The entry points take either a DataSink or a File. Those without a
 * destination directory first create a temp directory and then delegate. A sink with a file path
 * is handled as a File. A sink with a stream is first saved into destDir and then wrapped.
 * Byte-array sinks are rejected. The descriptor is written to a temp file and added together with
 * the module to a new jar through JarTool. The temp file is then deleted and the jar closed.
 */
package oracle.oc4j.admin.jmx.shared.util;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ExtendedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXRuntimeException;
import oracle.oc4j.admin.management.shared.SharedModuleType;

public class EarFileUtils {

  public static File toEar(DataSink sink, SharedModuleType moduleType,
                           String appName, String contextRoot) 
    throws JMXRuntimeException {

        // Byte arrays are rejected before the temp directory is made, so a rejected call leaves no
        // directory behind.
        if (sink.getData() != null) {
            throw new JMXRuntimeException("EarFileUtils.toEar failed: donot support byte[] for now!");
        }
        File destDir = null;
        try {
          destDir = ExtendedFile.createTempDir();
        } catch (IOException e) {
          // Only the IOException message is kept; the exception itself is not nested.
          throw new JMXRuntimeException("EarFileUtils.toEar failed: " + 
                         "unable to create temp dir: " + e.getMessage());
        }
        return toEar(sink, moduleType, appName, destDir, contextRoot); 

  }
  
  
  public static File toEar(DataSink sink, SharedModuleType moduleType,
                           String appName, File destDir,
                           String contextRoot) 
    throws JMXRuntimeException {

        if (sink.getData() != null) {
            throw new JMXRuntimeException("EarFileUtils.toEar failed: donot support byte[] for now!");
        } else {
            File origFile = null;
      
            // A file path takes precedence over a stream when both are present.
            if (sink.getFilePath()!=null) {
                File sourceFile = new File(sink.getFilePath());
                return toEar(sourceFile,moduleType,appName,destDir,contextRoot);
            } else {

                try {
                    InputStream origStream = sink.getInputStream();
                    // The saved copy is named appName plus the module type's extension and sits in
                    // the same directory as the EAR being built.
                    origFile = new File(destDir,appName+moduleType.getModuleExtention());
                    FileOutputStream out = new FileOutputStream(origFile);
                    try {
                        IOUtils.pipe(origStream,out);
                    } finally {
                        out.close();
                    }
                    File result = toEar(origFile, moduleType,appName, destDir, contextRoot);
                    // For the EAR type the inner call returns origFile itself, and clearing the
                    // reference stops the finally block from deleting the returned file.
                    if (result == origFile) {
                        origFile = null;
                    }
                    return result;
                } catch (Exception e) {
                    // Any failure, including a JMXRuntimeException from the inner call, is wrapped
                    // again as a nested exception.
                    throw new JMXRuntimeException(e);
                } finally {
                    // The saved module is deleted once it is in the EAR, or after a failure; a saved
                    // EAR that is itself the result is kept.
                    if (origFile!=null) {
                        origFile.delete();
                        File tempFile = null;
                    }
                }
            }
        
        }

  }


    public static File toEar(File origFile, SharedModuleType moduleType, String appName, String contextRoot)
      throws JMXRuntimeException {

        File destDir = null;
        try {
          destDir = ExtendedFile.createTempDir();
        } catch (IOException e) {
          throw new JMXRuntimeException("EarFileUtils.toEar failed: " + 
                         "unable to create temp dir: " + e.getMessage());
        }
        return toEar(origFile, moduleType, appName, destDir, contextRoot); 
      
    }


    public static File toEar(File origFile, SharedModuleType moduleType,
                             String appName, File destDir,
                             String contextRoot) 
      throws JMXRuntimeException {
      
      // This test comes before the null checks, so an EAR type with a null file returns null
      // without error.
      if (moduleType.equals(SharedModuleType.EAR)) return origFile;
      if (origFile==null) {
        throw new JMXRuntimeException("toEar: file should not be null");
      }
      if (appName==null) {
        throw new JMXRuntimeException("toEar: appName should not be null");
      }

      if (!origFile.exists()) {
          throw new JMXRuntimeException("toEar: file " + origFile.getAbsolutePath() + " does not exist!");
      }
      
      PrintWriter out = null;
      File earStdXml = null;
      JarTool jt = null;
      try {
      
        // The descriptor is written to the default temp directory, not destDir, and is always
        // deleted in the finally block.
        earStdXml = File.createTempFile("application", ".xml");
        out = new PrintWriter(new FileOutputStream(earStdXml));
        out.println("<?xml version=\"1.0\"?>");
        out.println("<!DOCTYPE application PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.2//EN\" \"http://java.sun.com/j2ee/dtds/application_1_2.dtd\">");

        out.println("<application>");
        out.println("\t<display-name>Oracle generated application "+ escapeXml(appName)+"</display-name>");
        out.println("\t<module>");
        // Only these four types add a module entry; any other non-EAR type yields an empty module
        // element.
        if (moduleType.equals(SharedModuleType.EJB)) {
            out.println("\t\t<ejb>"+escapeXml(origFile.getName())+"</ejb>");
        } else if (moduleType.equals(SharedModuleType.CAR)) {
            out.println("\t\t<java>"+escapeXml(origFile.getName())+"</java>");
        } else if (moduleType.equals(SharedModuleType.RAR)) {
            out.println("\t\t<connector>"+escapeXml(origFile.getName())+"</connector>");
        } else if (moduleType.equals(SharedModuleType.WAR)) {
            out.println("\t\t<web>");
            out.println("\t\t\t<web-uri>"+escapeXml(origFile.getName())+"</web-uri>");
            // A null contextRoot passes through escapeXml as null, and concatenation then writes
            // the text "null".
            out.println("\t\t\t<context-root>"+escapeXml(contextRoot)+"</context-root>");
            out.println("\t\t</web>");
        }
        out.println("\t</module>");
        out.println("</application>");
        // The descriptor is closed here so its content is flushed before JarTool reads the file.
        out.close();
        
        // The EAR is named after the application, for example appName "shop" gives
        // destDir/shop.ear.
        File dest =new File(destDir, appName+ ".ear");
        jt = JarTool.createNewJarFile(dest.getAbsolutePath());
        jt.addEntry("META-INF/application.xml", earStdXml);
        // The module is stored under its plain file name, matching the URI written into the
        // descriptor.
        jt.addEntry(origFile.getName(), origFile);
        return dest;

      } catch (JMXRuntimeException de) {
        // Exceptions of this class are rethrown unwrapped, with their stack trace reset to this
        // point by fillInStackTrace.
        throw (JMXRuntimeException)de.fillInStackTrace();
      } catch (Exception e) {
          throw new JMXRuntimeException(e);
      } finally {
      
        if (earStdXml != null) {
            earStdXml.delete();
            earStdXml = null;
        }
    
        if (jt != null) {
            // The jar is closed in the finally block, after the return value has been chosen, on
            // both success and failure.
            jt.close();
            jt = null;
        }
      }
      
  }


    // escape XML special characters in values written into application.xml
    private static String escapeXml(String value) {
        // A null value comes back as null rather than as an empty string.
        if (value == null) {
            return null;
        }
        // For example, a&b<c becomes a&amp;b&lt;c.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
