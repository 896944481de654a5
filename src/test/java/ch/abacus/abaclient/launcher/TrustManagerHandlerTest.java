/*
 * Tests TrustManagerHandler against one local HTTPS server with a self-signed certificate, shared
 * by all tests and stopped after them. The tests read the server chain before it is trusted, and
 * switch between the launcher's accepted certificates and Java's root trust, checking each with
 * real HttpURLConnection requests. They also check host-name matching when Java's trust store
 * already holds the certificate, and probe TCP ports. Each test gets its own user-home root, so
 * accepted certificates do not carry over between tests.
 */
package ch.abacus.abaclient.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

class TrustManagerHandlerTest {

  private static X509Certificate sServerCertificate;
  private static HttpsServer sServer;
  private static String sServerUrl;

  @TempDir
  Path mHome;

  @BeforeAll
  static void startServer() throws Exception {
    KeyStore keyStore = TestKeys.selfSigned("server");
    sServerCertificate = TestKeys.certificate(keyStore);
    sServer = TestKeys.httpsServer(keyStore);
    // The server listens on a system-chosen port, so the URL can only be built after it has
    // started.
    sServerUrl = "https://127.0.0.1:" + sServer.getAddress().getPort();
  }

  @AfterAll
  static void stopServer() {
    sServer.stop(0);
  }

  @BeforeEach
  void useTemporaryHome() {
    System.setProperty(LauncherFileManager.USER_HOME_ROOT, mHome.toString());
  }

  @AfterEach
  void clearHome() {
    System.clearProperty(LauncherFileManager.USER_HOME_ROOT);
  }

  @Test
  void readsServerCertificatesBeforeTrustingThem() throws Exception {
    TrustManagerHandler handler = new TrustManagerHandler();

    // The chain is read while nothing trusts the certificate yet, and the path "/" answers 200.
    List<X509Certificate> certificates = handler.certificateFromURL(URI.create(sServerUrl + "/"));

    assertEquals(List.of(sServerCertificate), certificates);
    // The same read against a path that answers 404 must fail, so the HTTP status counts as well
    // as the handshake.
    assertThrows(IOException.class, () -> handler.certificateFromURL(URI.create(sServerUrl + "/missing")));
  }

  @Test
  void switchesBetweenLauncherAndJavaTrust() throws Exception {
    TrustManagerHandler handler = new TrustManagerHandler();
    // Untrusted is refused with SecurityException instead of being applied.
    assertThrows(SecurityException.class, () -> handler.setTrustManger(TrustLevel.Untrusted));
    handler.getTrustManager().addTrustedCertificates(sServerCertificate);

    handler.setTrustManger(TrustLevel.AcceptedCertificates);
    assertEquals(TrustLevel.AcceptedCertificates, handler.getLevel());
    // A new default connection now succeeds, so the switch applies to connections opened after it.
    assertEquals(200, responseCode());

    handler.setTrustManger(TrustLevel.RootCertifcates);
    assertEquals(TrustLevel.RootCertifcates, handler.getLevel());
    // Root trust does not include the self-signed certificate, so the handshake fails.
    assertThrows(SSLHandshakeException.class, this::responseCode);
  }

  @Test
  void checksHostNamesOfServersThatJavaTrusts() throws Exception {
    KeyStore trustStore = KeyStore.getInstance("PKCS12");
    trustStore.load(null, null);
    trustStore.setCertificateEntry("server", sServerCertificate);
    Path trustStoreFile = mHome.resolve("truststore.p12");
    try (OutputStream out = Files.newOutputStream(trustStoreFile)) {
      trustStore.store(out, "changeit".toCharArray());
    }
    // Only construction of the handler sees these properties. Clearing them in finally keeps them
    // out of later tests.
    System.setProperty("javax.net.ssl.trustStore", trustStoreFile.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    TrustManagerHandler handler;
    try {
      handler = new TrustManagerHandler();
    } finally {
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStorePassword");
    }
    // Allows every permission. The test checks that switching trust leaves this security manager
    // installed.
    SecurityManager securityManager = new SecurityManager() {
      @Override
      public void checkPermission(Permission permission) {}
    };
    System.setSecurityManager(securityManager);
    try {
      handler.setTrustManger(TrustLevel.AcceptedCertificates);
      assertSame(securityManager, System.getSecurityManager());
    } finally {
      System.setSecurityManager(null);
    }

    // The certificate names "server", not 127.0.0.1.
    assertThrows(IOException.class, this::responseCode);
    // Once the launcher itself has accepted the certificate, the request succeeds despite the name
    // mismatch. Switching back to root trust brings the failure back.
    handler.getTrustManager().addTrustedCertificates(sServerCertificate);
    assertEquals(200, responseCode());
    handler.setTrustManger(TrustLevel.RootCertifcates);
    assertThrows(IOException.class, this::responseCode);
  }

  @Test
  void pingsOnlyListeningPorts() throws Exception {
    int port;
    // Port 0 gives a free port, and it accepts connections while the socket is open.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
      assertTrue(TrustManagerHandler.pingHost("127.0.0.1", port));
    }
    // After the socket is closed, the same port refuses connections, so pingHost must return
    // false.
    assertFalse(TrustManagerHandler.pingHost("127.0.0.1", port));
  }

  private int responseCode() throws IOException {
    // Each call opens a new connection with the default settings in force at that moment.
    // Disconnecting keeps a kept-alive connection from an earlier trust level from being reused.
    HttpURLConnection connection = (HttpURLConnection) URI.create(sServerUrl + "/").toURL().openConnection();
    try {
      return connection.getResponseCode();
    } finally {
      connection.disconnect();
    }
  }

}
