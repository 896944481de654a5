/*
 * Reads an X.509 certificate from a file and writes certificates as PEM text. That text is the
 * begin marker, the DER encoding as Base64 lines of at most 76 characters, and the end marker,
 * separated by newlines.
 */
package ch.abacus.abaclient.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import biz.source_code.base64Coder.Base64Coder;

class CertUtil {
    private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";

    public static X509Certificate importCertFromFile(File cert) throws CertificateException, IOException {
        try (InputStream in = new FileInputStream(cert)) {
            // The X.509 factory is asked for a certificate, which the cast narrows to
            // X509Certificate.
            return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

     public static void writeCertToStream(Certificate cert, OutputStream out) throws CertificateEncodingException {
      // The PrintStream is only flushed, not closed, so the caller's stream is not closed by this
      // method.
      PrintStream ps = new PrintStream(out);
      ps.print(BEGIN_CERTIFICATE);
      ps.print("\n");
      byte[] encoded = cert.getEncoded();
      ps.print(Base64Coder.encodeLines(encoded, 0, encoded.length, 76, "\n"));
      ps.print("\n");
      ps.print(END_CERTIFICATE);
      ps.flush();
     }

    public static void writeCertToFile(Certificate cert, File file) throws CertificateEncodingException, IOException {
       // The stream is closed in finally even when encoding throws.
       FileOutputStream out = new FileOutputStream(file);
       try {
        writeCertToStream(cert, out);
       } finally {
           out.close();
       }
    }

}
