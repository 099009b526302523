package com.oracle.iiop.server;

/**
 * The settings of the IIOP service, as the IIOP entry of the server extension settings gives them:
 * the host and port of the ORB (its name service answers on that port), and the SSL ports, key and
 * trust stores and trusted clients.
 */
public class IIOPServerConfig
{
  private int port;
  private String host;
  private boolean ssl;
  private int sslPort;
  private int sslPort2;
  private String keyStoreLoc;
  private String keyStorePass;
  private String trustStoreLoc;
  private String trustStorePass;
  private String trustedClients;

  /**
   * The SSL ports start at their defaults, the ones IIOPInitialContextFactory names
   * (OC4J_IIOP_SSL_PORT, OC4J_IIOP_SSL_CLIENT_SERVER_AUTH_PORT).
   */
  public IIOPServerConfig( int port, String host )
  {
    this.port = port;
    this.host = host;
    sslPort = IIOPInitialContextFactory.OC4J_IIOP_SSL_PORT;
    sslPort2 = IIOPInitialContextFactory.OC4J_IIOP_SSL_CLIENT_SERVER_AUTH_PORT;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort( int port )
  {
    this.port = port;
  }

  public String getHost()
  {
    return host;
  }

  public void setHost( String host )
  {
    this.host = host;
  }

  public boolean isSSL()
  {
    return ssl;
  }

  public void setSSL( boolean ssl )
  {
    this.ssl = ssl;
  }

  public int getSSLPort()
  {
    return sslPort;
  }

  public void setSSLPort( int sslPort )
  {
    this.sslPort = sslPort;
  }

  /**
   * The port of SSL with client authentication.
   */
  public int getSSLPort2()
  {
    return sslPort2;
  }

  public void setSSLPort2( int sslPort2 )
  {
    this.sslPort2 = sslPort2;
  }

  public void setKeyStoreLoc( String keyStoreLoc )
  {
    this.keyStoreLoc = keyStoreLoc;
  }

  public void setKeyStorePass( String keyStorePass )
  {
    this.keyStorePass = keyStorePass;
  }

  public void setTrustStoreLoc( String trustStoreLoc )
  {
    this.trustStoreLoc = trustStoreLoc;
  }

  public void setTrustStorePass( String trustStorePass )
  {
    this.trustStorePass = trustStorePass;
  }

  public void setTrustedClients( String trustedClients )
  {
    this.trustedClients = trustedClients;
  }
}
