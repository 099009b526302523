package oracle.oc4j.admin.jmx.shared.exceptions;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.management.JMRuntimeException;

/** 
 * JMXRuntimeException is an Unchecked Exception for JMX-related
 * runtime errors that can carry a nested exception.
 */
public class JMXRuntimeException extends JMRuntimeException {
    /**
     * Holds the nested Throwable; null when built from a message alone, which getCause and
     * getOriginalException then return.
     */
    private Throwable detail_ = null;


    public JMXRuntimeException(Throwable t, String message) {
        super(message);
        detail_ = t;
    }


    public JMXRuntimeException(Throwable t) {
        super("Nested Exception");
        detail_ = t;
    }


    public JMXRuntimeException(String message) {
      super(message); 
    }


	/**
	 * Get the original exception that was thrown.
	 */
    public Throwable getOriginalException() {
        return detail_;
    }


    /**
     * Returns the nested exception.
     */
    public Throwable getCause() {
        return detail_;

    }


    /**
     * The no-argument form prints to System.out rather than System.err.
     */
    public void printStackTrace() {
        printStackTrace(System.out);
    }


    /**
     * The PrintWriter is flushed but never closed, so the caller's stream stays open.
     */
    public void printStackTrace(PrintStream ps) {
        PrintWriter pw = new PrintWriter(ps);
        printStackTrace(pw);
        pw.flush();
    }


    /**
     * This exception's own trace comes first, followed by the nested trace.
     */
    public void printStackTrace(PrintWriter pw) {
        super.printStackTrace(pw);
        ExceptionHelper.printNestedStackTrace(pw, this);
    }

}
