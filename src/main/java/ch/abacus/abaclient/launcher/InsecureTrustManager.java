package ch.abacus.abaclient.launcher;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts every chain, so a server's certificates can be read before the user trusts them.
 */
class InsecureTrustManager implements X509TrustManager {

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) {
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) {
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // An empty array rather than null, so callers can iterate the accepted issuers without a null
    // check.
    return new X509Certificate[0];
  }

}
