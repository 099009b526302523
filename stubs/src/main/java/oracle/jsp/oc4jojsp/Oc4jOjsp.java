// Stands in for the JSP engine's servlet-context helper (oracle.jsp.oc4jojsp.Oc4jOjsp). It would
// map line numbers of generated page servlets in a stack trace back to the JSP source; no JSP
// translator is here to record such line maps, so the text comes back as it was.
package oracle.jsp.oc4jojsp;

public class Oc4jOjsp
{
  public String insertJspLineInfo( String exceptionText )
  {
    return exceptionText;
  }
}
