package oracle.oc4j.admin.jmx.shared.exceptions;

import java.io.PrintWriter;

/**
 * Prints the exceptions an exception carries inside it.
 */
final class ExceptionHelper
{
  private ExceptionHelper()
  {
  }

  /**
   * Prints the stack trace of the exception nested in t, if it carries one, after a line saying
   * so.
   */
  static void printNestedStackTrace( PrintWriter out, Throwable t )
  {
    Throwable nested = t.getCause();

    if ( nested == null || nested == t )
      return;

    out.println( "Nested exception is:" );
    nested.printStackTrace( out );
  }
}
