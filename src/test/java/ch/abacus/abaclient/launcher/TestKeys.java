/*
 * Makes self-signed EC key pairs by running the JDK's keytool in a child process. Each pair goes
 * into a temporary PKCS12 file, which is then loaded back as a KeyStore. Tests take the
 * certificate from a store to check trust decisions, or start a local HttpsServer that presents
 * the key over TLS.
 */
package ch.abacus.abaclient.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Self-signed keys made with the JDK's keytool, and a local HTTPS server that presents one.
 */
final class TestKeys {

  /**
   * Must equal the -storepass and -keypass given to keytool, or loading the store and initialising
   * the key manager fail.
   */
  private static final char[] PASSWORD = "changeit".toCharArray();

  private TestKeys() {}

  static KeyStore selfSigned(String name) throws Exception {
    File folder = Files.createTempDirectory("keys").toFile();
    // deleteOnExit removes paths in the reverse order of registration, so the store file,
    // registered after its folder, is deleted first and leaves the folder empty.
    folder.deleteOnExit();
    File store = new File(folder, name + ".p12");
    store.deleteOnExit();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", name, "-keyalg", "EC", "-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool failed");
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keyStore.load(in, PASSWORD);
    }
    return keyStore;
  }

  static X509Certificate certificate(KeyStore keyStore) throws Exception {
    // Each generated store holds a single alias, so the first alias belongs to the generated key.
    return (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
  }

  /**
   * Serves 200 at "/" and 404 elsewhere on 127.0.0.1.
   */
  static HttpsServer httpsServer(KeyStore keyStore) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, PASSWORD);
    SSLContext sslContext = SSLContext.getInstance("TLS");
    // Null trust managers and a null random source take the provider defaults; only the server's
    // own key is needed here.
    sslContext.init(kmf.getKeyManagers(), null, null);
    // Port 0 lets the system pick a free port, which callers read back through getAddress. A
    // backlog of 0 uses the system default.
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
    server.createContext("/", exchange -> {
      // A response length of -1 sends headers with no body.
      exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, -1);
      exchange.close();
    });
    server.start();
    return server;
  }

}
