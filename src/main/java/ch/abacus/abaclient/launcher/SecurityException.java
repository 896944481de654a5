/*
 * Checked exception; within this package, the simple name SecurityException refers to this class
 * rather than java.lang.SecurityException.
 */
package ch.abacus.abaclient.launcher;

public class SecurityException extends Exception {

    public SecurityException(String message) {
        super(message);
    }

    public SecurityException(Exception exception) {
        super(exception);
    }

    public SecurityException(String message, Exception exception) {
        super(message, exception);
    }

}
