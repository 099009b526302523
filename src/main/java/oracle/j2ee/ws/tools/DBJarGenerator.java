package oracle.j2ee.ws.tools;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import oracle.jpub.Doit;

import sqlj.framework.JSClass;
import sqlj.tools.Sqlj;

public class DBJarGenerator {
    //CONSTANTS:    

    private static final String RUNTIME12JAR = "runtime12ee.jar";
    private static final String TRANSLATORJAR = "translator.jar";
    private static final String CLASSES12JAR = "classes12dms.jar";
    private static final String DMSJAR = "dms.jar";
    // END CONSTANTS//////////////////////////////

    private DBJarGenParams m_dbJarGenParams;
    private String m_interfaceName;
    private String m_javaResource;
    private Properties m_sysProp;

    private boolean m_isStoredProcedure = false;
    private boolean m_isSqlStatement = false;
    private boolean m_isJavaCallin = false;

    public DBJarGenerator(DBJarGenParams dbJarGenParams,
                          StatelessJavaDBServiceConfig config,
                          Vector sourcePath) {

        m_dbJarGenParams = dbJarGenParams;
        if (dbJarGenParams.getDbPkgName() != null) {
            // stored procedures
            //It's not okay if the pkg name contains non-ascii...
            m_interfaceName = unicode2Ascii(dbJarGenParams.getDbPkgName());
            m_isStoredProcedure = true;
        } else if (dbJarGenParams.getSqlStmts() != null) {
            // sql statements
            m_interfaceName = "SqlStmts";
            m_isSqlStatement = true;
        } else if (dbJarGenParams.getJavaCallinName() != null) {
            // java callin
            m_interfaceName = dbJarGenParams.getJavaCallinName();
            int myIdx = m_interfaceName.lastIndexOf(".");
            if ((myIdx >= 0) && (myIdx < m_interfaceName.length())) {
                m_interfaceName =
                        unicode2Ascii(m_interfaceName.substring(myIdx + 1)); //+1 so that we skip the . (dot)
            }
            m_isJavaCallin = true;
        }

        String prefix = dbJarGenParams.getPrefix();
        String interfaceName = (prefix == null) ? m_interfaceName :
                               prefix + "." + m_interfaceName;
        String className = interfaceName + "User";
        m_javaResource = dbJarGenParams.getTempDir() + System.getProperty("file.separator") + m_interfaceName +
                         ".jar";

        config.interfaceName = interfaceName;
        config.className = className;

        sourcePath.addElement(m_javaResource);

    }

    public void doIt() throws IOException, ClassNotFoundException {
        String compileClasspath = getClasspath();

        String tempGenDirString =
                m_dbJarGenParams.getTempDir() + System.getProperty("file.separator") +
                m_dbJarGenParams.getDbPkgName();
        File directory = new File(tempGenDirString);

        directory.mkdir();

        // invoke jpub on the package level  
        List methodList = m_dbJarGenParams.getMethodNames();
        int numMethods = methodList.size();

        String stringifiedList = "";
        if (numMethods > 0) {
            stringifiedList = "(" + ((String)methodList.get(0)).trim();

            for (int i = 1; i < numMethods; i++) {
                stringifiedList =
                        stringifiedList + "," + ((String)methodList.get(i)).trim();
            }

            stringifiedList = stringifiedList + ")";
        }

        String prefix = m_dbJarGenParams.getPrefix();
        Vector argsV = new Vector();
        argsV.addElement("-user=" + m_dbJarGenParams.getSchema());
        argsV.addElement("-url=" + m_dbJarGenParams.getDbUrl());
        argsV.addElement("-dir=" + tempGenDirString);
        argsV.addElement("-style=webservices-common");
        argsV.addElement("-style=webservices9");

        if (m_isStoredProcedure) {
            argsV.addElement("-sql=" + m_dbJarGenParams.getDbPkgName() +
                             stringifiedList + ":" + m_interfaceName);
        } else if (m_isSqlStatement) {
            argsV.addElement("-sqlstatement.class=" + m_interfaceName);
            for (int ii = 0; ii < m_dbJarGenParams.getSqlStmts().length;
                 ii++) {
                argsV.addElement("-sqlstatement." +
                                 m_dbJarGenParams.getSqlStmtNames()[ii] + "=\"" +
                                 m_dbJarGenParams.getSqlStmts()[ii] + "\"");
            }

        } else if (m_isJavaCallin) {
            /*ImplClass User*/
            argsV.addElement("-java=" + m_dbJarGenParams.getJavaCallinName().trim() +
                             ":" + m_interfaceName + "User" + "#" +
                             m_interfaceName);
        } else {
            System.out.println("Error: The configuration xml file contains incorrect or empty element. ");
            return;
        }
        if (null != prefix)
            argsV.addElement("-package=" + prefix);

        if (WsAssembler.DEBUG) {
            System.out.println("Reflecting on oracle.jdbc.driver.OracleTypes ");
            String jpubCmd = "";
            for (int i = 0; i < argsV.size(); i++) {
                jpubCmd = jpubCmd + argsV.elementAt(i) + " ";
            } 
            
            System.out.println(Localizer.getString("spws.jpub.cmd",jpubCmd));
        }

        String[] args = new String[argsV.size()];
        for (int argsI = 0; argsI < argsV.size(); argsI++) {
            args[argsI] = (String)argsV.elementAt(argsI);
        }

        // This is part of the JPub code.
        Doit.initStaticVariables();
        Doit.main(args);


        // invoke sqlj to fully compile everything

        File[] sqljFiles = FileUtils.getFiles(directory, ".sqlj");
        File[] javaFiles = FileUtils.getFiles(directory, ".java");

        int numSqljFiles = sqljFiles.length;
        int numJavaFiles = javaFiles.length;
        int numFiles = numSqljFiles + numJavaFiles;

        String tempDirArg = "-d=" + tempGenDirString;
        String classPathArg = "-C-classpath=" + compileClasspath;
        String statusArg = "-status";
        int numFixedArgs;
        String[] sqljargs;

        if (WsAssembler.DEBUG) {
            numFixedArgs = 3;
            sqljargs = new String [numFiles+numFixedArgs];
            sqljargs[0] = statusArg;
            sqljargs[1] = tempDirArg;
            sqljargs[2] = classPathArg;

        } else {
            numFixedArgs = 2;
            sqljargs = new String [numFiles+numFixedArgs];
            sqljargs[0] = tempDirArg;
            sqljargs[1] = classPathArg;
        }

        for (int i=0; i < numSqljFiles; i++) {
            String fileName = sqljFiles[i].getAbsolutePath();
            sqljargs[i+numFixedArgs] = fileName;
        }

        for (int i=0; i < numJavaFiles; i++) {
            String fileName = javaFiles[i].getAbsolutePath();
            sqljargs[i+numFixedArgs+numSqljFiles] = fileName;
        }

        int numSqljArgs = numFixedArgs + numSqljFiles + numJavaFiles;
        if (WsAssembler.DEBUG) {
            String sqljCmd = "";
            for (int i=0; i<numSqljArgs; i++) {
                sqljCmd = sqljCmd + sqljargs[i] + " ";
            } 

            System.out.println(Localizer.getString("spws.sqlj.cmd",sqljCmd));
        }

        // This is part of the SQLJ code.         
        Class c = Class.forName("oracle.jdbc.driver.OracleTypes");
        JSClass.reflectSystemClass(c);
        Sqlj.resetStaticVariables();
        Sqlj.statusMain(sqljargs);

        // done - jar up and clean up.

        JarUtils.putFileToJar(directory, "", new File(m_javaResource), true);

        // remove the generation directory
        directory.delete();
    }

    private String getClasspath() throws IOException {
        m_sysProp = System.getProperties();
        String sysClassPath = m_sysProp.getProperty("java.class.path");
        if (!checkCP(sysClassPath))
            return getManifestClasspath(sysClassPath);
        else
            return sysClassPath;

    }


    // Builds the classpath from the Class-Path entry of the manifest of the
    // jar named by java.class.path, resolved against that jar's directory.
    
    private String getManifestClasspath(String sysClassPath) throws IOException {
        String fileSep = m_sysProp.getProperty("file.separator");
        String pathSep = m_sysProp.getProperty("path.separator");

        int index = sysClassPath.lastIndexOf(fileSep);
        String dirLoc = sysClassPath.substring(0,index+1);
        
        JarFile jf = new JarFile(sysClassPath);
        String rawClasspath;
        try {
            Manifest mfs = jf.getManifest();
            Attributes attrs = mfs.getMainAttributes();
            rawClasspath = attrs.getValue("Class-Path");
        } finally {
            jf.close();
        }

        StringTokenizer stk = new StringTokenizer(rawClasspath); 
        
        String pathComp;
        String classpath = dirLoc + stk.nextToken();
        while (stk.hasMoreTokens()) {
            pathComp = stk.nextToken();
            classpath = classpath + pathSep + dirLoc + pathComp;
        }

        if (!checkCP(classpath)) {
            throw new RuntimeException(Localizer.getString("sp.invalid.classpath",classpath));
        }

        return classpath;

        
    }

    // Checks for the existence of Oracle DB jars on the classpath
    private boolean checkCP(String classpath) {
        boolean pass = true;

        if ((classpath.indexOf(RUNTIME12JAR) == -1) ||
            (classpath.indexOf(TRANSLATORJAR) == -1) ||
            (classpath.indexOf(CLASSES12JAR) == -1) ||
            (classpath.indexOf(DMSJAR) == -1) )
            pass = false;
        return pass;
    }

    /* Trims the name and, if it contains characters outside the range
     * \u0000-\u00FF, replaces each such character with "_" followed by
     * its hex code.
     */

    private static String unicode2Ascii(String uni) {
        if (uni == null || uni.length() == 0)
            return uni;
        String asc;
        boolean anyUnicode = false;
        uni = uni.trim();
        int i;
        for (i = 0; i < uni.length(); i++)
            if (!isFilePathPart(uni.charAt(i))) {
                anyUnicode = true;
            }
        if (!anyUnicode)
            return uni;
        asc = "";
        for (i = 0; i < uni.length(); i++)
            if (isFilePathPart(uni.charAt(i))) {
                asc = asc + uni.charAt(i);
            } else {
                asc = asc + "_" + Integer.toHexString(uni.charAt(i));
            }
        return asc;
    }

    /*ascii part of unicode*/
    private static boolean isFilePathPart(char c) {
        if (c >= '\u0000' && c <= '\u00FF')
            return true;
        return false;
    }

}
