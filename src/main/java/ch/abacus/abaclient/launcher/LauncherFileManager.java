/*
 * Resolves the launcher's folders from system properties and keeps trusted certificates as
 * numbered PEM files. The root is the USER_HOME_ROOT property or user.home. Below it is the
 * USER_HOME_SUB property (default ".abacus"), then "abaclient", then "certificates", giving for
 * example ~/.abacus/abaclient/certificates. Loading reads every file whose name ends in "cert",
 * and storing writes to the next free mycertN.cert.
 */
package ch.abacus.abaclient.launcher;

import java.io.File;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

class LauncherFileManager {

    private static final Logger log = Logger.getLogger(LauncherFileManager.class.getSimpleName());

    private static final String CERT = "cert";

    public static final String USER_HOME_SUB = "abaclient.user.home.root.sub";
    static final String USER_HOME_ROOT = "abaclient.user.home.root.usb";

    protected LauncherFileManager() {}

    @Nonnull
    public static File userDirectory() {
        // Falls back to user.home when the property is unset.
        return new File(System.getProperty(USER_HOME_ROOT, System.getProperty("user.home")));
    }

    @Nonnull
    public static File abaLaunchConfigDirectory() {
        return new File(userAbaClientFolder(), "abaclient");
    }

    @Nonnull
    public static File userAbaClientFolder() {
        return new File(userDirectory(), System.getProperty(USER_HOME_SUB, ".abacus"));
    }

    public static Path certificateFolder() {
        File folderCertificates = new File(abaLaunchConfigDirectory(), "certificates");
        // Created on first use, so listing and writing find the folder.
        if (!folderCertificates.exists()) {
            folderCertificates.mkdirs();
        }
        return folderCertificates.toPath();
    }

    public static X509Certificate[] loadAllCertificates() {
        // Matches names ending in "cert"; a dot before it is not required.
        File[] certFiles = certificateFolder().toFile().listFiles((dir, name) -> name.endsWith(CERT));
        // listFiles returns null when the folder cannot be listed, and an empty array is returned
        // then.
        if (certFiles != null) {
            X509Certificate[] certs = new X509Certificate[certFiles.length];
            for (int i = 0; i < certFiles.length; i++) {
                try {
                  certs[i] = CertUtil.importCertFromFile(certFiles[i]);
                } catch (Exception e) {
                  // A file that fails to parse is logged and its slot in the array stays null.
                  log.log(Level.SEVERE, "", e);
                }
            }
            return certs;
        }
        return new X509Certificate[0];
    }

    public static void storeNewCertificate(Certificate cert) {
        File certFile = nextCertFile();
        try {
            CertUtil.writeCertToFile(cert, certFile);
        } catch (Exception e) {
            log.log(Level.SEVERE, "", e);
        }

    }

    /**
     * Returns the next free certificate file in the certificate folder, e.g. mycert1.cert.
     */
    static File nextCertFile() {
        return nextFileWithNr(certificateFolder(), "mycert", CERT);
    }

    /**
     * Lists files whose path contains the prefix, reads the text between the prefix and the first
     * dot as a number, and returns the highest number plus one. Example: mycert1.cert and
     * mycert3.cert give mycert4.cert, and an empty folder gives mycert1.cert. A matching name
     * without a number there makes parseInt throw NumberFormatException.
     */
    protected static File nextFileWithNr(Path folder, String prefix, String fileEnding) {
        int index = 0;
        File[] files = folder.toFile().listFiles((File pathname) -> pathname.toString().contains(prefix));

        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                String numberString = fileName.substring(prefix.length(), fileName.indexOf("."));
                int number = Integer.parseInt(numberString);
                index = Math.max(number, index);
            }
        }

        return new File(folder.toFile(), prefix + (++index) + "." + fileEnding);
    }

}
