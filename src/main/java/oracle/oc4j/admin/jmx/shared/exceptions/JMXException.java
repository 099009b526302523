package oracle.oc4j.admin.jmx.shared.exceptions;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.management.JMException;

/**
 * JMXException is a Checked Exception for JMX-related errors
 * that can carry a nested exception.
 */
public class JMXException extends JMException {
    /**
     * Set only by the Throwable constructors; stays null for the message-only constructor, so
     * getCause then returns null.
     */
    private Throwable detail_ = null;

    public JMXException(Throwable t, String message) {
        super(message);
        detail_ = t;
    }

    public JMXException(Throwable t) {
        super("Nested Exception");
        detail_ = t;
    }

    public JMXException(String message) {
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
     * The no-argument form prints to System.out, not System.err.
     */
    public void printStackTrace() {
        printStackTrace(System.out);
    }


    /**
     * Wrapped and flushed so nothing stays buffered; the stream itself is not closed.
     */
    public void printStackTrace(PrintStream ps) {
        PrintWriter pw = new PrintWriter(ps);
        printStackTrace(pw);
        pw.flush();
    }


    /**
     * Prints this trace first, then the nested one via ExceptionHelper.
     */
    public void printStackTrace(PrintWriter pw) {
        super.printStackTrace(pw);
        ExceptionHelper.printNestedStackTrace(pw, this);
    }
}
