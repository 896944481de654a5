/*
 * Appends timestamped lines to a text file named once per run, and frames a program's start name
 * and arguments between star banners. Every call is gated by the ENABLED constant, which is false
 * here, so no file is created or written.
 */
package ch.abacus.abaclient.launcher;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple logging util class for retracing problems
 *
 */

public final class SimpleLogger {

    // zero arg private constructor to avoid instantiation
    private SimpleLogger() {
    }

    public static void logMainEnter(String name, String[] args) {
        if (ENABLED) {
            // Start logger and init
            write("-");
            write("****************************************");
            // Throws NullPointerException if args is null.
            String command = name + " main(); argc = " + args.length;
            write(command);
            for (String arg : args) {
                write(arg);
            }
            write("****************************************");
        }
    }

    public static void write(String msg) {
        if (ENABLED) {
            try {
                // Opening in append mode and closing on each call means every line reaches the
                // file at once and no handle stays open.
                BufferedWriter logFile = new BufferedWriter(new FileWriter(FILE_NAME, true));
                String date = (new Date()).toString();
                logFile.write("[" + date + "] " + msg + "\n");
                logFile.close();
            } catch (IOException e) {
                write("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Fixed at class load, so all lines of one run share one file; the time part uses hyphens.
     */
    private static final String FILE_NAME = "abacus-client " + new SimpleDateFormat("dd.MM.yyyy HH-mm-ss.SSS").format(new java.util.Date()) + ".txt";
    private static final boolean ENABLED = false;
}
