/*
 * Names the certificate trust levels; TrustManagerHandler rejects Untrusted with a
 * SecurityException.
 */
package ch.abacus.abaclient.launcher;

public enum TrustLevel {
  RootCertifcates, InstalledCertificates, AcceptedCertificates, Untrusted
}
