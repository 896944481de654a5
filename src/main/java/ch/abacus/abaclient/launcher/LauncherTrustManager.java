/*
 * Decides TLS trust for client and server chains. The stored certificates are read from disk once,
 * when the object is built. addTrustedCertificates both writes a new certificate to disk and
 * appends it to the in-memory array, so later checks use it without a reload.
 */
package ch.abacus.abaclient.launcher;

import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts a chain if any of its certificates equals a locally stored one and the certificates
 * before it are issued up to it. Otherwise every given X509 trust manager must accept it, since
 * each may throw.
 */
public class LauncherTrustManager implements X509TrustManager {

  /**
   * Replaced by a longer copy, never changed in place, when a certificate is added.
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
      // Each X509 manager is called in turn; the first one that throws stops the loop and its
      // exception propagates.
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

  /**
   * The certificates before the stored one must form a valid path up to it: the first is the
   * server's own, whose key the handshake proves.
   */
  private boolean isInOwnCertifcates(X509Certificate[] x509Certificates) throws CertificateException {
    // Scans from the leaf outward, and the first position matching a stored certificate decides
    // the result; if validation fails there, later positions are not tried.
    for (int i = 0; i < x509Certificates.length; i++) {
      for (X509Certificate trustedCertificate : mX509Certificates) {
        if (x509Certificates[i].equals(trustedCertificate)) {
          // The leaf itself is stored, so there is no path to validate.
          if (i == 0) {
            return true;
          }
          // The path holds entries 0 to i-1, without the stored certificate, which serves as the
          // anchor. For a chain [leaf, intermediate, root] with the intermediate stored (i = 1),
          // [leaf] is validated against the intermediate.
          CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(x509Certificates).subList(0, i));
          try {
            PKIXParameters parameters = new PKIXParameters(Collections.singleton(new TrustAnchor(trustedCertificate, null)));
            // Revocation checking is off, so validation needs no CRL or OCSP access.
            parameters.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(path, parameters);
            return true;
          } catch (GeneralSecurityException e) {
            return false;
          }
        }
      }
    }
    return false;
  }

  /**
   * Whether the session's server chain is trusted through the stored certificates.
   */
  boolean isInOwnCertifcates(SSLSession session) {
    try {
      Certificate[] certificates = session.getPeerCertificates();
      // Converts to the X509Certificate[] type that the private overload takes.
      return isInOwnCertifcates(Arrays.copyOf(certificates, certificates.length, X509Certificate[].class));
    } catch (SSLPeerUnverifiedException | CertificateException e) {
      return false;
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // Returns the internal array itself, not a copy.
    return mX509Certificates;
  }

  /**
   * Certificates that are not X509 are ignored. A write failure is only logged by
   * storeNewCertificate, and the certificate is still trusted by this instance.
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
