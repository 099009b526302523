/*
 * Turns configured strings into cleartext. A value starting with "->!" yields the text after that
 * prefix, and one starting with "->" yields the password of the user named after it. Anything
 * else, null included, comes back unchanged. An instance wraps one UserManager; a process-wide
 * instance is set with setGlobal and read with global or verifyGlobal. The two action classes let
 * decode run inside AccessController.doPrivileged.
 */
package com.dorbevel.security;

import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

public class SecuritySensitive
{
  private static SecuritySensitive global = null;
  private UserManager userManager;
  
  public SecuritySensitive (UserManager userManager)
  {
    this.userManager = userManager;
  }


  /**
   * Set the global SecuritySensitive object, which uses the given
   * UserManager to translate passwords.
   * @param userManager The UserManager instance to use for translations. If
   * null is specified the global object is cleared.
   */
  public static void setGlobal (UserManager userManager)
  {
    if (userManager == null)
      global = null;
    else
      global = new SecuritySensitive(userManager);
  }


  public String decode (String obfuscated) throws SecurityException
  {
    String cleartext;

    if (obfuscated == null)
      cleartext = null;
    else if (obfuscated.startsWith("->!"))
      cleartext = obfuscated.substring(3);
    else if (obfuscated.startsWith("->"))
      cleartext = lookup(obfuscated.substring(2));
    else
      cleartext = obfuscated;

    return cleartext;
  }


  /**
   * Only a SecurityException is replaced by defaultValue; a null input still gives null.
   */
  public String decode (String obfuscated, String defaultValue)
  {
    try
      { return decode(obfuscated); }
    catch (SecurityException ex)
      { return defaultValue; }
  }


  public static SecuritySensitive global()
  {
    return global;
  }


  public DecodeAction decodeAction (String obfuscated)
  {
    return new DecodeAction(obfuscated);
  }


  public DefaultDecodeAction decodeAction (String obfuscated, String
    defaultValue)
  {
    return new DefaultDecodeAction(obfuscated, defaultValue);
  }


  /**
   * Unlike global, this throws NullPointerException rather than returning null when no global
   * instance is set.
   */
  public static SecuritySensitive verifyGlobal() 
  {
    if (global == null) 
    {
      String msg = "global SecuritySensitive object is not set";
      throw new NullPointerException(msg);
    }
    return global;
  }


  private String lookup (String userName) throws SecurityException
  {
    User user = userManager.getUser(userName);
    // A missing user and a user without a password both throw, so decode never returns null for a
    // "->" value.
    if (user == null)
      throw new SecurityException(userName +
			" is not an obfuscating user");
    String cleartext = user.getPassword();
    if (cleartext == null)
      throw new SecurityException(userName +
			" is not an obfuscating user");
    return cleartext;
  }


  /**
   * An inner class, so run uses the enclosing instance's UserManager.
   */
  public class DecodeAction implements PrivilegedExceptionAction
  {
    private String obfuscated;


    DecodeAction (String obfuscated)
    {
      this.obfuscated = obfuscated;
    }


    public Object run() throws SecurityException
    {
      return decode(obfuscated);
    }
  }


  public class DefaultDecodeAction implements PrivilegedAction 
  {
    private String obfuscated;
    private String defaultValue;


    DefaultDecodeAction (String obfuscated, String defaultValue)
    {
      this.obfuscated = obfuscated;
      this.defaultValue = defaultValue;
    }


    public Object run()
    {
      return decode(obfuscated, defaultValue);
    }
  }
}
