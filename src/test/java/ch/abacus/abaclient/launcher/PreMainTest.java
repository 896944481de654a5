/*
 * Runs PreMain and PreMainMac in-process and checks what they start. The class given by the
 * mainclass= argument must run with the whole argument array, and its printed line is captured by
 * swapping System.out. The proxy user and password arguments must become proxy credentials
 * answered by the default Authenticator. The password is expected to be Base64-decoded when it
 * decodes, and used as given when it does not.
 */
package ch.abacus.abaclient.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreMainTest {

  private static final String CLIENT = "mainclass=ch.abacus.abaclient.client.AbaClient";

  @TempDir
  Path mHome;

  private final ByteArrayOutputStream mClientOutput = new ByteArrayOutputStream();
  private PrintStream mSystemOut;

  @BeforeEach
  void captureClientOutput() {
    System.setProperty(LauncherFileManager.USER_HOME_ROOT, mHome.toString());
    mSystemOut = System.out;
    // Autoflush makes each println reach the buffer at once, and UTF-8 matches the decoding in
    // clientOutput.
    System.setOut(new PrintStream(mClientOutput, true, StandardCharsets.UTF_8));
  }

  @AfterEach
  void restore() {
    System.setOut(mSystemOut);
    System.clearProperty(LauncherFileManager.USER_HOME_ROOT);
  }

  @Test
  void startsClientWithProxyCredentials() {
    String pw = Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8));
    // The client must receive all four arguments unchanged, including the launcher's own keys and
    // the trailing "more".
    String[] args = {CLIENT, "abaclient.proxy.user=U", "abaclient.proxy.pw=" + pw, "more"};

    PreMain.main(args);

    assertEquals("AbaClient started with [" + String.join(", ", args) + "]", clientOutput());
    PasswordAuthentication proxy = credentials(RequestorType.PROXY);
    assertEquals("U", proxy.getUserName());
    assertArrayEquals("secret".toCharArray(), proxy.getPassword());
    // Credentials are answered only for PROXY requests; a SERVER request for the same host must
    // get null.
    assertNull(credentials(RequestorType.SERVER));
  }

  @Test
  void usesPasswordThatIsNotBase64AsGiven() {
    // "%" is outside the Base64 alphabet, so this value cannot decode and the expected password is
    // the raw text.
    PreMain.main(new String[] {CLIENT, "abaclient.proxy.user=V", "abaclient.proxy.pw=p%w"});

    assertArrayEquals("p%w".toCharArray(), credentials(RequestorType.PROXY).getPassword());
  }

  @Test
  void startsNothingWithoutMainClass() {
    // The class name alone, without the mainclass= key, starts nothing, so nothing is printed.
    PreMain.main(new String[] {"ch.abacus.abaclient.client.AbaClient"});

    assertEquals("", clientOutput());
  }

  @Test
  void macStartRunsClientThenRegistersAbout() {
    // The mac entry point is expected to throw UnsupportedOperationException. The captured line
    // below shows that the client had already run before the throw.
    assertThrows(UnsupportedOperationException.class, () -> PreMainMac.main(new String[] {CLIENT, "more"}));

    assertEquals("AbaClient started with [" + CLIENT + ", more]", clientOutput());
  }

  private String clientOutput() {
    return mClientOutput.toString(StandardCharsets.UTF_8).trim();
  }

  private static PasswordAuthentication credentials(RequestorType type) {
    // Asks the installed default Authenticator for credentials for host "proxy", port 8080, over
    // http, with the given requestor type. It returns null when no Authenticator is installed or
    // the installed one declines.
    return Authenticator.requestPasswordAuthentication("proxy", null, 8080, "http", "", "basic", null, type);
  }

}
