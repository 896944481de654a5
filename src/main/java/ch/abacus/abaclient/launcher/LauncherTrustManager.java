package ch.abacus.abaclient.launcher;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts a chain if any of its certificates equals a locally stored one. Otherwise every given
 * X509 trust manager must accept it, since each may throw.
 */
public class LauncherTrustManager implements X509TrustManager {

  /**
   * Loaded from disk when the object is built; entries may be null where a file failed to parse.
   */
  private X509Certificate[] mX509Certificates = LauncherFileManager.loadAllCertificates();
  private final TrustManager[] mJavaTrustManagers;

  LauncherTrustManager(TrustManager[] javaTrustManagers) {
    mJavaTrustManagers = javaTrustManagers;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
    boolean isInOwnCerts = isInOwnCertifcates(x509Certificates);
    if (!isInOwnCerts) {
      for (TrustManager trustManager : mJavaTrustManagers) {
        if (trustManager instanceof X509TrustManager) {
          X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
          x509TrustManager.checkClientTrusted(x509Certificates, authType);
        }
      }
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
    boolean isInOwnCerts = isInOwnCertifcates(x509Certificates);
    if (!isInOwnCerts) {
      for (TrustManager trustManager : mJavaTrustManagers) {
        if (trustManager instanceof X509TrustManager) {
          X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
          x509TrustManager.checkServerTrusted(x509Certificates, authType);
        }
      }
    }
  }

  private boolean isInOwnCertifcates(X509Certificate[] x509Certificates) throws CertificateException {
    for (X509Certificate clientCertificate : x509Certificates) {
      for (X509Certificate trustetCertificates : mX509Certificates) {
        if (clientCertificate.equals(trustetCertificates)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return mX509Certificates;
  }

  /**
   * Persists the certificate, then appends it to the in-memory list. Certificates that are not
   * X.509 are ignored.
   */
  public void addTrustedCertificates(Certificate certificate) {
    if (certificate instanceof X509Certificate) {
      X509Certificate x509Certificate = (X509Certificate) certificate;
      LauncherFileManager.storeNewCertificate(certificate);
      X509Certificate[] newCerArr = Arrays.copyOf(mX509Certificates, mX509Certificates.length + 1);
      newCerArr[newCerArr.length -1] = x509Certificate;
      mX509Certificates = newCerArr;
    }
  }

}
