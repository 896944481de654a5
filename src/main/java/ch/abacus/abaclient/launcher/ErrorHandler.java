/*
 * Writes a throwable's full stack trace to a timestamped text file in the user's home directory,
 * then shows the file path in a modal error dialog on the event thread. If writing the file fails,
 * the dialog shows the original message instead. Either way, the JVM exits with status 1 once the
 * dialog is dismissed.
 */
package ch.abacus.abaclient.launcher;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public final class ErrorHandler {

    private ErrorHandler() {}

    public static void dumpAndShow(Throwable e) {
        try {
            String file = writeErrorToFile(e);
            showErrorMessage("Error can be found here: " + file);
        } catch (Throwable nested) {
            nested.printStackTrace();
            // Shows the message of the original throwable, not that of the nested failure.
            showErrorMessage("Could not write error file. Error: " + e.getMessage());
        }
    }

    private static void showErrorMessage(String message) {
        // Swing must be used on the event thread, so calls from other threads are queued there.
        if (EventQueue.isDispatchThread()) {
            showErrorMessageImpl(message);
        } else {
            EventQueue.invokeLater(() -> showErrorMessageImpl(message));
        }
    }

    private static void showErrorMessageImpl(String message) {
        JOptionPane.showMessageDialog(null, message, "AbaClient Error", JOptionPane.ERROR_MESSAGE);
        // Runs only after the dialog is closed, because showMessageDialog blocks until then.
        System.exit(1);
    }

    private static String writeErrorToFile(Throwable e) throws IOException {
        // The timestamp includes milliseconds, so errors in quick succession get distinct file
        // names.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
        String timestamp = format.format(new Date());
        File dir = new File(System.getProperty("user.home"));
        File errorFile = new File(dir, "abaclient-error-" + timestamp + ".txt");
        try (FileOutputStream out = new FileOutputStream(errorFile)) {
            out.write(fullStackTrace(e).getBytes(StandardCharsets.UTF_8));
        }
        return errorFile.getPath();
    }

    private static String fullStackTrace(Throwable e) {
        final StringBuilder sb = new StringBuilder();
        // PrintWriter built on a Writer adds no buffer of its own, so the trace reaches the
        // builder without a flush.
        e.printStackTrace(new PrintWriter(new AppendableWriter(sb)));
        return sb.toString();
    }
}
