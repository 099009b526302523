/*
 * The web services assembler; its tools print the commands they run when DEBUG is set.
 */
package oracle.j2ee.ws.tools;

public class WsAssembler
{
  public static boolean DEBUG = false;
}
