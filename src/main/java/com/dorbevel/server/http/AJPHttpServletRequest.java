package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Request whose address, port, server name, SSL data and URI come from AJP fields rather than from
 * the socket.
 */
public class AJPHttpServletRequest
    extends DorbevelHttpServletRequest
{
    /**
     * Created on first use and shared by all requests.
     */
    private static CertificateFactory certificateFactory;

    protected int port;
    protected boolean secure;
    protected ByteString remoteAddress;
    protected ByteString remoteHost;
    protected ByteString sslSession;
    protected ByteString sslCipher;
    protected ArrayList sslCertificate;

    protected ByteString remoteUserString;
    protected ByteString serverName;
    private String m_unparsedURI;

    void setUnparsedURI( String unparsedURI )
    {
        m_unparsedURI = unparsedURI;
    }

    String getUnparsedURI()
    {
        return m_unparsedURI;
    }
		
		protected boolean useSSLSession() {
				return false;
		}

    public boolean isSecure()
    {
        return secure;
    }

    /**
     * The unparsed URI applies only to the direct request; includes and forwards use the resolved
     * one.
     */
    public String getRequestURI()
    {
        if( ( m_unparsedURI == null ) || isIncluded() || isForwarded() )
        {
            return super.getRequestURI();
        }
        return m_unparsedURI;
    }

    public String getServerName()
    {
        if ( serverName == null)
            return super.getServerName();
        else
            return serverName.toString();
    }

    public int getServerPort()
    {
        return port;
    }

    /**
     * No fallback, unlike getRemoteHost: null when AJP supplied no address.
     */
    public String getRemoteAddr()
    {
        if( remoteAddress != null )
            return remoteAddress.toString();
        else
            return null;
    }

    public String getRemoteHost()
    {
        String rh = null;
				if( remoteHost != null) {
            rh = remoteHost.toString();
        } else {
						rh = super.getRemoteHost();
				}
				if (AJPRequestHandler.AJP_DEBUG) {
        	System.out.println( "AJP: Remote Host is "  +rh);
				}
				return rh;
    }

    protected boolean sendPostContinue() {
        return false;
    }

    public ByteString getSSLSession() {
        return sslSession;
    }

    public ByteString getSSLCipher() {
        return sslCipher;
    }

    /**
     * Only the first entry is returned, as text converted to a ByteString; null when the list is
     * empty. sslCertificate must be non-null.
     */
    public ByteString getSSLCert() {
        if(sslCertificate.size()>0 ) {
        		Object rawCert = sslCertificate.get(0);
            return new ByteString(rawCert.toString());
        }
        return null;
    }

		/**
		 * Cleared so a reused request does not carry the previous remote user.
		 */
		public void reset() {
				this.remoteUserString = null;
				super.reset();
		}

    public X509Certificate[] getCertificate() throws IllegalArgumentException, RuntimeException
    {
        try
        {
            if (certificateFactory == null)
            {
                certificateFactory = CertificateFactory.getInstance("X.509");
            }


            // Each entry's text is parsed as an X.509 certificate; an empty list gives null, not
            // an empty array.
            X509Certificate[] certs = new X509Certificate[sslCertificate.size()];
            for (int i = 0; i < sslCertificate.size(); i++)
            {
		        		 Object rawCert = sslCertificate.get(i);
								 ByteString stringCert = new ByteString(rawCert.toString());
                // Convert the byte[] to a ByteArrayInputStream
                ByteArrayInputStream streamCert = new ByteArrayInputStream(stringCert.data);
                // Create an X509Certificate via the CertificateFactory
                certs[i] =
                    (X509Certificate)certificateFactory.generateCertificate(streamCert);
            }

            return certs.length != 0 ? certs : null;
        }

        /*
         * Under almost all normal operations, we *should* be only
         * dealing with X509 certificates. Nevertheless, we should
         * have a fall-back plan in case this ever changes
         */
        catch (ClassCastException e)
        {
            // Checked failures are rethrown unchecked, keeping the cause message.
            throw new IllegalArgumentException("Must use a JSSE-compliant SSL engine in order to access the X509 cert: " + e.getMessage());
        }

        /*
         * If we encounter a CertificateException, we're obviously
         * in trouble. The chain of certificates failed somehow, so
         * we throw up our hands and throw a runtime-exception consistent
         * with the information it contains
         */
        catch (CertificateException e)
        {
            throw new RuntimeException("Certificate error: " + e.getMessage());
        }
    }
    /**
     * Returns a String instance representing the cipher-suite used to protect
     * this request via SSL, or <code>null</code> if no cipher is known.
     */
    public String getCipherSuite()
    {
				ByteString cipher = getSSLCipher();
				if(cipher != null) {
		        // Decodes with the platform default charset.
		        return new String(cipher.data);
				} else {
		        return null;
				}
    }
}
