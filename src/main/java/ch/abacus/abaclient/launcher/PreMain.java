/*
 * Reads "key=value" arguments, installs proxy credentials and a trust manager, then calls main of
 * the class named by the mainclass argument through reflection, passing on the full argument list.
 * On macOS it then registers the About handler. Without a mainclass argument it logs and returns
 * before doing any of this.
 */
package ch.abacus.abaclient.launcher;

import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

public class PreMain {

  public static final String ARGUMENT_MAIN_CLASS = "mainclass";
  public static final String ARGUMENT_PROXY_USER = "abaclient.proxy.user";
  public static final String ARGUMENT_PROXY_PW = "abaclient.proxy.pw";
  public static final String ARGUMENT_PROXY_PAC = "abaclient.proxy.pac";

  private static final Logger LOG = Logger.getLogger(PreMain.class.getSimpleName());

  public static void main(String[] args) {

    String mainclass = PreMainUtil.getArgValue(args, ARGUMENT_MAIN_CLASS);
    if (mainclass == null) {
      LOG.log(Level.SEVERE, "No main class found.");
      return;
    }
    setProxyAuthentication(args);

    // Only logs which mode is active; the USER_HOME_SUB property is checked first.
    if (System.getProperty(LauncherFileManager.USER_HOME_SUB) != null) {
      LOG.log(Level.INFO, "PreMain abacusG4 = true");
    } else if (System.getProperty(LauncherFileManager.USER_HOME_ROOT) != null) {
      LOG.log(Level.INFO, "PreMain usbMode = true");
    }

    try {
      TrustManagerHandler trustManagerHandler = new TrustManagerHandler();
      // Runs before the target class is loaded and its main is invoked.
      trustManagerHandler.setAbaClientTrustManager();
      Class clazz = Class.forName(mainclass);
      Method mainMethod = clazz.getMethod("main", String[].class);
      // Wrapped in Object[] so the array is passed as the single String[] parameter.
      mainMethod.invoke(null, new Object[] {args});
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "", e);
    }

    // Reached only after the target main returns or fails.
    if (System.getProperty("os.name").contains("Mac")) {
      PreMainMac.initAboutDialog();
    }
  }

  private static void setProxyAuthentication(String[] args) {

    final String user = PreMainUtil.getArgValue(args, ARGUMENT_PROXY_USER);
    LOG.info("setProxyAuthentication user = " + user);
    String pw = PreMainUtil.getArgValue(args, ARGUMENT_PROXY_PW);

    // The password is expected in Base64; if decoding fails, the raw value is kept and used as
    // given.
    if (!PreMainUtil.isEmpty(pw)) {
      LOG.info("setProxyAuthentication pw = ***");
      try {
        pw = new String(Base64.getDecoder().decode(pw), StandardCharsets.UTF_8);
      } catch (Exception e) {
        LOG.log(Level.SEVERE, "not enctypted proxy pw", e);
      }
    }
    // A final copy lets the anonymous Authenticator capture the value.
    final String pwd = pw;

    // Both values must contain a non-whitespace character, or no Authenticator is set.
    if (!PreMainUtil.isEmpty(user) && !PreMainUtil.isEmpty(pwd)) {
      Authenticator.setDefault(new Authenticator() {
        @Nullable
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
          // Only proxy requests get credentials; server requests get null.
          if (getRequestorType() == RequestorType.PROXY) {
            return new PasswordAuthentication(user, pwd.toCharArray());
          } else {
            return null;
          }
        }
      });
    }
  }

}
