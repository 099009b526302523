package oracle.oc4j.security;

import java.io.FileDescriptor;
import java.io.PrintStream;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

/**
 * Security manager that reports, instead of throwing, the security
 * exceptions its underlying security manager would throw.
 * For failed permission checks it also reports the code sources in the
 * class context that lack the requested permission.
 * Each distinct report is printed only once.
 */
public class PrintingSecurityManager extends SecurityManager
{
    /** Set by default: new PrintingSecurityManager(). */
    private SecurityManager underlying;
    /** Report stream. */
    private PrintStream out;
    /** Reports already printed. */
    private Set reported;
    /** Set on a thread while it analyses a failed permission check. */
    private ThreadLocal analysing = new ThreadLocal();

    /**
     * Construct a custom PrintingSecurityManager.
     * @param underlying a SecurityManager that can throw the concrete
     *  SecurityExceptions
     * @param out the target stream for reports
     */
    public PrintingSecurityManager(SecurityManager underlying, PrintStream out) {
        // The underlying manager must not be null, because every check is forwarded to it.
        this.underlying = underlying;
        this.out = out;
        // Each instance keeps its own record of printed reports.
        this.reported = new HashSet();
    }

    /**
     * Construct default PrintingSecurityManager with an underlying default SecurityManager.
     * @param out the target stream for reports
     */
    public PrintingSecurityManager(PrintStream out) {
        // Null is passed only briefly; the next statement installs the stock manager before this
        // constructor returns.
        this(null, out);

        // Get underlying SecurityManager that throws stock SecurityExceptions.
        this.underlying = new SecurityManager() {
            public void checkAccept(String h, int p)                    { throw new SecurityException("accept " + h + ':' + p); }
            // Allowed only when the thread belongs to the current thread's group, as given by
            // getThreadGroup below.
            public void checkAccess(Thread t)                           { if (t.getThreadGroup() != this.getThreadGroup()) throw new SecurityException("thread access"); }
            public void checkAccess(ThreadGroup t)                      { if (t != this.getThreadGroup()) throw new SecurityException("threadgroup access"); }
            public void checkAwtEventQueueAccess()                      { throw new SecurityException("awt eventqueue access"); }
            public void checkConnect(String h, int p)                   { throw new SecurityException("connect " + h + ':' + p); }
            public void checkConnect(String h, int p,Object o)          { throw new SecurityException("connect " + h + ':' + p); }
            public void checkCreateClassLoader()                        { throw new SecurityException("loader creation"); }
            public void checkDelete(String f)                           { throw new SecurityException("delete " + f); }
            public void checkExec(String cmd)                           { throw new SecurityException("exec " + cmd); }
            public void checkExit(int status)                           { throw new SecurityException("exit " + status); }
            public void checkLink(String lib)                           { throw new SecurityException("load " + lib); }
            public void checkListen(int port)                           { throw new SecurityException("listen " + port); }
            public void checkMulticast(InetAddress maddr)               { throw new SecurityException("multicast " + maddr); }
            public void checkMulticast(InetAddress maddr, byte ttl)     { throw new SecurityException("multicast " + maddr + ',' + ttl); }
            public void checkPackageAccess(String pkg)                  { throw new SecurityException("package access " + pkg); }
            public void checkPackageDefinition(String pkg)              { throw new SecurityException("package definition " + pkg); }
            public void checkPermission(Permission p)                   { throw new SecurityException("permission " + p); }
            public void checkPermission(Permission p, Object o)         { throw new SecurityException("permission " + p); }
            public void checkPrintJobAccess()                           { throw new SecurityException("printer direct"); }
            public void checkPropertiesAccess()                         { throw new SecurityException("properties bulk access"); }
            public void checkPropertyAccess(String q)                   { throw new SecurityException("property access " + q); }
            public void checkRead(FileDescriptor fd)                    { throw new SecurityException("read " + fd); }
            public void checkRead(String file)                          { throw new SecurityException("read " + file); }
            public void checkRead(String file, Object o)                { throw new SecurityException("read " + file); }
            public void checkSecurityAccess(String target)              { throw new SecurityException("security " + target); }
            public void checkSetFactory()                               { throw new SecurityException("set factory"); }
            public void checkSystemClipboardAccess()                    { throw new SecurityException("system clipboard access"); }
            // Always false, so every top-level window check is reported.
            public boolean checkTopLevelWindow(Object window)           { return false; }
            public void checkWrite(FileDescriptor fd)                   { throw new SecurityException("write " + fd); }
            public void checkWrite(String file)                         { throw new SecurityException("write " + file); }
            public boolean getInCheck()                                 { return false; }
            // Returns a fixed string, not an AccessControlContext.
            public Object getSecurityContext()                          { return "trusted"; }
            public ThreadGroup getThreadGroup()                         { return Thread.currentThread().getThreadGroup(); }
        };
    }

    /**
     * Construct default PrintingSecurityManager, with default underlying SecurityManager,
     * that reports via System.out.
     */
    public PrintingSecurityManager() {
        // Reports go to System.out.
        this(System.out);
    }

    // The checkXXX methods call underlying.checkXXX within a try block
    // and report only if permission would be denied.
    // checkPermission(Permission) also reports the code sources lacking the permission.

    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkAccept(String host, int port) {
        try {
            // A denial is caught and reported, and the method returns normally, so the guarded
            // operation still goes ahead.
            underlying.checkAccept(host, port);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkAccess(Thread t) {
        try {
            underlying.checkAccess(t);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkAccess(ThreadGroup g) {
        try {
            underlying.checkAccess(g);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkConnect(String host, int port) {
        try {
            underlying.checkConnect(host, port);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkConnect(String host, int port,Object o) {
        try {
            underlying.checkConnect(host, port, o);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkCreateClassLoader() {
        try {
            underlying.checkCreateClassLoader();
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkDelete(String file) {
        try {
            underlying.checkDelete(file);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkExec(String cmd) {
        try {
            underlying.checkExec(cmd);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkExit(int status) {
        try {
            // Since the denial is only reported, the exit still proceeds and the VM stops.
            underlying.checkExit(status);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkLink(String lib) {
        try {
            underlying.checkLink(lib);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkListen(int port) {
        try {
            underlying.checkListen(port);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkMulticast(InetAddress maddr) {
        try {
            underlying.checkMulticast(maddr);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkMulticast(InetAddress maddr, byte ttl) {
        try {
            underlying.checkMulticast(maddr, ttl);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkPackageAccess(String pkg) {
        try {
            underlying.checkPackageAccess(pkg);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkPackageDefinition(String pkg) {
        try {
            underlying.checkPackageDefinition(pkg);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkPermission(Permission perm) {
        try {
            underlying.checkPermission(perm);
        } catch( SecurityException ex ) {
            // Also report the code sources that lack the permission. The checks the analysis
            // makes itself, such as for getProtectionDomain, come back here and are passed over.
            if( analysing.get() == null ) {
                analysing.set(Boolean.TRUE);
                try {
                    checkPermissionFailure(perm, ex);
                } finally {
                    analysing.remove();
                }
            }
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkPermission(Permission perm, Object o) {
        // Unlike checkPermission(Permission), this overload only reports the exception, without
        // listing the code sources.
        try {
            underlying.checkPermission(perm, o);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkPrintJobAccess() {
        try {
            underlying.checkPrintJobAccess();
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkPropertiesAccess() {
        try {
            underlying.checkPropertiesAccess();
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkPropertyAccess(String key) {
        try {
            underlying.checkPropertyAccess(key);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkRead(FileDescriptor fd) {
        try {
            underlying.checkRead(fd);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkRead(String file) {
        try {
            underlying.checkRead(file);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkRead(String file, Object o) {
        try {
            underlying.checkRead(file, o);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkSecurityAccess(String target) {
        try {
            underlying.checkSecurityAccess(target);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkSetFactory() {
        try {
            underlying.checkSetFactory();
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkWrite(FileDescriptor fd) {
        try {
            underlying.checkWrite(fd);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }
    /** @see java.lang.SecurityManager Safe but complete version. */
    public void checkWrite(String file) {
        try {
            underlying.checkWrite(file);
        } catch( SecurityException ex ) {
            whoops(ex);
        }
    }

    //
    // Simple delegates to peer
    //
    public Object getSecurityContext()                  { return underlying.getSecurityContext(); }
    /**
     * Threads created without an explicit group are placed in the group returned here. The stock
     * peer returns the creating thread's group.
     */
    public ThreadGroup getThreadGroup()                 { return underlying.getThreadGroup(); }

    /**
     * Tells whether the scan of the class context should end at this frame.
     */
    private boolean stopAtPriv(Class[] stack, int xStack) {
        boolean ok = false;
        // The last frame can never end the scan. For example, with 4 classes on the stack, only
        // indexes 0 to 2 are tested.
        if( xStack + 1 < stack.length ) {
            Class clazz = stack[xStack];
            // The two action interfaces are looked up by name once, then cached in static fields.
            ok = (privilegedActionClass == null ? privilegedActionClass = loadClass("java.security.PrivilegedAction") : privilegedActionClass).isAssignableFrom(clazz)
                || (privilegedExceptionActionClass == null ? privilegedExceptionActionClass = loadClass("java.security.PrivilegedExceptionAction") : privilegedExceptionActionClass).isAssignableFrom(clazz)
            ;
        }
        return ok;
    }

    /**
     * Analyse a failed checkPermission().
     * <br>Report the Permission requested along with the java.security.CodeSource
     * in the class context where the need is unmet.
     *<br>Stop at the first class, other than the last one, supporting a privileged action.
     *
     * @param perm The requested Permission
     * @param ex The collateral <code>java.lang.SecurityException</code>.
     *  It is reported after the permissions needed.
     */
    void checkPermissionFailure(final Permission perm, SecurityException ex) {
        // getClassContext lists calling classes innermost first, so index 0 is this class.
        Class[] stack = getClassContext();
        for( int xStack = 0; xStack < stack.length; ++xStack ) {
            // The scan ends at the first frame whose class is a PrivilegedAction or
            // PrivilegedExceptionAction. That frame and all outer callers are not inspected.
            if( stopAtPriv(stack, xStack) )
                break;
            Class clazz = stack[xStack];
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    ProtectionDomain d = clazz.getProtectionDomain();
                    // A code source is reported only when its domain does not imply the requested
                    // permission. Each such "needs" line is printed once.
                    if( !d.implies(perm) )
                        whoops(d.getCodeSource() + " needs " + perm);
                    return null;
                }
            });
        }

        whoops(ex);
    }

    /**
     * Prints each distinct report only the first time it occurs.
     */
    private void whoops(String what) {
        // Reports are matched by their full text, so a repeated message prints only on its first
        // occurrence, whatever its origin. The set only grows.
        if( !reported.contains(what) ) {
            out.println(what);
            reported.add(what);
        }
    }

    /**
     * Reports the exception the underlying manager would have thrown.
     */
    private void whoops(SecurityException ex) {
        // The prefix keeps exception reports apart from the "needs" lines in the same set.
        whoops("SecurityManager would throw " + ex);
    }

    static Class privilegedActionClass;
    static Class privilegedExceptionActionClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch( ClassNotFoundException e ) {
            // Rethrown as an Error, because the stack scan cannot go on without these core
            // interfaces.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
