/*
 * Tests the LauncherTrustManager returned by TrustManagerHandler, using two self-signed
 * certificates made once per class. An accepted certificate must be trusted at once and written as
 * a numbered file to a certificates folder under the user-home root. Trust managers created later
 * must read it back, while any chain that holds an unknown certificate stays refused. Each test
 * points the root property at its own temporary folder and clears both path properties afterwards,
 * so runs do not share files.
 */
package ch.abacus.abaclient.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTrustManagerTest {

  private static X509Certificate sServer;
  private static X509Certificate sUnknown;

  @TempDir
  Path mHome;

  @BeforeAll
  static void makeCertificates() throws Exception {
    sServer = TestKeys.certificate(TestKeys.selfSigned("server"));
    sUnknown = TestKeys.certificate(TestKeys.selfSigned("unknown"));
  }

  @BeforeEach
  void useTemporaryHome() {
    // Points the user-home root at mHome, so the certificate folder the test inspects lies inside
    // the temporary folder.
    System.setProperty(LauncherFileManager.USER_HOME_ROOT, mHome.toString());
  }

  @AfterEach
  void clearProperties() {
    System.clearProperty(LauncherFileManager.USER_HOME_ROOT);
    System.clearProperty(LauncherFileManager.USER_HOME_SUB);
  }

  @Test
  void keepsAcceptedCertificateForLaterTrustManagers() throws Exception {
    LauncherTrustManager trustManager = new TrustManagerHandler().getTrustManager();
    X509Certificate[] serverChain = {sServer};
    // Before it is added, the self-signed certificate is refused.
    assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(serverChain, "ECDHE_ECDSA"));

    trustManager.addTrustedCertificates(sServer);

    assertDoesNotThrow(() -> trustManager.checkServerTrusted(serverChain, "ECDHE_ECDSA"));
    // Putting an unknown certificate in front of an accepted one still fails, so one trusted
    // member does not make the chain trusted.
    assertThrows(CertificateException.class,
        () -> trustManager.checkServerTrusted(new X509Certificate[] {sUnknown, sServer}, "ECDHE_ECDSA"));
    // Without a sub-folder property, the path is .abacus/abaclient/certificates under the root,
    // and the first file is mycert1.cert holding the added certificate.
    Path folder = mHome.resolve(".abacus/abaclient/certificates");
    assertEquals(sServer, CertUtil.importCertFromFile(folder.resolve("mycert1.cert").toFile()));
    // The test expects this unreadable file not to stop a later trust manager from loading the
    // valid one.
    Files.writeString(folder.resolve("broken.cert"), "not a certificate");

    LauncherTrustManager later = new TrustManagerHandler().getTrustManager();
    assertDoesNotThrow(() -> later.checkServerTrusted(serverChain, "ECDHE_ECDSA"));
    assertThrows(CertificateException.class,
        () -> later.checkServerTrusted(new X509Certificate[] {sUnknown}, "ECDHE_ECDSA"));
  }

  @Test
  void numbersFilesAboveTheHighestInTheSubFolder() throws Exception {
    // With sub-folder g4 the folder becomes g4/abaclient/certificates, and the last assertion
    // checks that no .abacus folder is created.
    System.setProperty(LauncherFileManager.USER_HOME_SUB, "g4");
    LauncherTrustManager trustManager = new TrustManagerHandler().getTrustManager();
    Path folder = mHome.resolve("g4/abaclient/certificates");

    trustManager.addTrustedCertificates(sServer);
    trustManager.addTrustedCertificates(sUnknown);
    assertTrue(Files.exists(folder.resolve("mycert2.cert")));
    // Renaming mycert2 to mycert4 leaves a gap. The next file must be numbered one above the
    // highest number present, 4 + 1 = 5, not from the file count, which would give 3.
    Files.move(folder.resolve("mycert2.cert"), folder.resolve("mycert4.cert"));
    // Adding the same certificate again is expected to write a further file rather than be
    // skipped.
    trustManager.addTrustedCertificates(sUnknown);

    assertArrayEquals(new String[] {"mycert1.cert", "mycert4.cert", "mycert5.cert"},
        Files.list(folder).map(path -> path.getFileName().toString()).sorted().toArray());
    assertFalse(Files.exists(mHome.resolve(".abacus")));
  }

}
