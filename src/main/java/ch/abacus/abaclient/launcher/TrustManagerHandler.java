package ch.abacus.abaclient.launcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class handle Trustmanager(s) of the launcher
 *
 */
public class TrustManagerHandler {
  public TrustManagerHandler() throws SecurityException {
    TrustManagerFactory tmf = null;
    try {
      tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null key store makes the factory use the JVM's default trust store.
      tmf.init((KeyStore) null);
    } catch (KeyStoreException | NoSuchAlgorithmException e) {
      throw new SecurityException("Unable to get default Java trustmanager", e);
    }
    mJavaTrustManagers = tmf.getTrustManagers(); // get the default java trustmanagers
    mJavaKeyManager = null;
    mLauncherTrustManager = new LauncherTrustManager(mJavaTrustManagers);
    mInsecureTrustManager = new InsecureTrustManager();
    mCurrentTrustLevel = TrustLevel.RootCertifcates;
  }

  public void setTrustManger(TrustLevel trustLevel) throws SecurityException {
    switch (trustLevel) {
      case RootCertifcates:
      case InstalledCertificates:
        // RootCertifcates and InstalledCertificates share the Java managers, so switching between
        // them installs nothing; setJavaTrustManager records either as RootCertifcates.
        if(mCurrentTrustLevel != TrustLevel.RootCertifcates && mCurrentTrustLevel != TrustLevel.InstalledCertificates) {
          setJavaTrustManager();
        }
        break;
      case AcceptedCertificates:
        if(mCurrentTrustLevel != TrustLevel.AcceptedCertificates) {
          setAbaClientTrustManager();
        }
        break;
      case Untrusted:
        // Fails on request rather than installing the accept-all manager; that one is used only
        // per connection in certificateFromURL.
        throw new SecurityException("Never use an untrusted Trustmanager", new Exception("Never use an untrusted Trustmanager"));
      default:
        break;
    }
  }

  public TrustLevel getLevel() {
    return mCurrentTrustLevel;
  }

  private void setJavaTrustManager() throws SecurityException {
    setTrustManager(mJavaTrustManagers, mJavaKeyManager);
    HttpsURLConnection.setDefaultHostnameVerifier(JAVA_HOSTNAME_VERIFIER);
    mCurrentTrustLevel = TrustLevel.RootCertifcates;
  }

  /**
   * Public, so callers can reinstall even when already at AcceptedCertificates; setTrustManger
   * skips that case.
   */
  public void setAbaClientTrustManager() throws SecurityException {
    setTrustManager(getTrustManagers(), null);
    // A host name that the certificate doesn't name is accepted only for a chain trusted through
    // the accepted certificates.
    HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> mLauncherTrustManager.isInOwnCertifcates(session));
    mCurrentTrustLevel = TrustLevel.AcceptedCertificates;
  }

  /**
   * Replaces the JVM-wide default socket factory, so every HttpsURLConnection opened afterwards
   * that does not set its own is affected.
   */
  private void setTrustManager(TrustManager[] trustManagers, @Nullable KeyManager[] keyManagers) throws SecurityException {
    SSLContext sc;
    try {
      // Create an SSL context with the given trust and key managers
      sc = SSLContext.getInstance("TLS");
      sc.init(keyManagers, trustManagers, new java.security.SecureRandom());
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      throw new SecurityException("Unable to init SSLContext for Trustmanager", e);
    }

    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
  }

  /**
   * Get X509Certificates at a specific url
   *
   * @param uri HTTPS endpoint
   * @return the certificates presented by the server
   * @throws SecurityException - Exceptions
   */
  @SuppressWarnings("RedundantThrows")
  public List<X509Certificate> certificateFromURL(URI uri) throws SecurityException, IOException {
    SSLContext sc;
    try {
      sc = SSLContext.getInstance("TLS");
      // try to get the certs from URL without trust manager
      sc.init(null, insecureTrustManagers(), new java.security.SecureRandom());
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      throw new SecurityException("Unable to create SSLContext", e);
    }

    final HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
    // The host name check is off here too, so the chain can be read from a server whose
    // certificate does not match or is not trusted yet.
    connection.setHostnameVerifier((hostname, session) -> true);
    connection.setSSLSocketFactory(sc.getSocketFactory());
    List<X509Certificate> x509Certificates = new ArrayList<>();

    // Certificates are returned only on HTTP 200; any other status throws IOException even though
    // the handshake succeeded.
    if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
      java.security.cert.Certificate[] certificates = connection.getServerCertificates();
      for (java.security.cert.Certificate certificate : certificates) {
        X509Certificate x509Certificate = (X509Certificate) certificate;
        if(x509Certificate != null) {
          x509Certificates.add(x509Certificate);
        }
      }
      return x509Certificates;
    } else {
      throw new IOException("Problem to connect to server");
    }
  }

  /**
   * Returns this Java Trust managers.
   * May not be null, but may not be empty either.
   *
   * @return the default Java trust managers
   */
  @Nonnull
  public TrustManager[] javaTrustManagers() {
    return mJavaTrustManagers;
  }

  public KeyManager[] javaKeyManager() {
    return mJavaKeyManager;
  }

  /**
   * Returns this LauncherTrustManager's Launcher Trust managers.
   * May not be null, but may not be empty either.
   *
   * @return this LauncherTrustManager
   */
  @Nonnull
  public TrustManager[] getTrustManagers() {
    // A new array on each call, but it always wraps the same LauncherTrustManager instance.
    return new TrustManager[]{mLauncherTrustManager};
  }

  public LauncherTrustManager getTrustManager() {
    return mLauncherTrustManager;
  }


  /**
   * Returns this InsecureTrustManager
   * May not be null, but may not be empty either.
   *
   * @return this insecureTrustManager
   */
  @Nonnull
  public TrustManager[] insecureTrustManagers() {
    return new TrustManager[]{mInsecureTrustManager};
  }

  /**
   * Attempts to establish internet connection to a host:port.
   *
   * @param host Hostname
   * @param port The port, if -1 we use 443 (HTTPS) as port
   * @return True if can connect, False otherwise.
   */
  public static boolean pingHost(String host, int port) {
    // -1 is what URI.getPort and URL.getPort return when no port is given.
    if (port == -1) {
      port = DEFAULT_PORT_HTTPS;
    }

    try (Socket socket = new Socket()) {
      SocketAddress socketAddress = new InetSocketAddress(host, port);

      // The timeout is in milliseconds; a host that does not answer within one second counts as
      // unreachable.
      socket.connect(socketAddress, DEFAULT_PING_TIMEOUT);

      return true;
    } catch (IOException e) {
      // Either we have a connection error or the host could not be resolved.
      return false;
    }
  }

  // Fields
  private final TrustManager[] mJavaTrustManagers; // Java default certificates
  private final KeyManager[] mJavaKeyManager;

  private final LauncherTrustManager mLauncherTrustManager; // Accepted certificates

  private final InsecureTrustManager mInsecureTrustManager;

  private TrustLevel mCurrentTrustLevel;

  // CONSTANTS
  private static final int DEFAULT_PING_TIMEOUT = 1000;
  /**
   * Captured at class load, before any method here replaces the default, so setJavaTrustManager
   * can restore the JVM's own verifier.
   */
  private static final HostnameVerifier JAVA_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

  // Url contants
  public static final String HTTPS = "https";
  public static final String HTTP = "http";
  public static final int DEFAULT_PORT_HTTPS = 443;
  public static final int DEFAULT_PORT_HTTP = 80;
}
