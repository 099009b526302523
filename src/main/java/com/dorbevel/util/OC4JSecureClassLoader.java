package com.dorbevel.util;

import java.security.SecureClassLoader;

/**
 * Base of the server's own class loaders: classes it defines get a protection domain from their
 * code source, so the security policy applies to them.
 */
public class OC4JSecureClassLoader
  extends SecureClassLoader
{
}
