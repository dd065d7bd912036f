package com.fenmetor.shared;

/**
 * Console log for the installer and loader; each line is tagged with the class that wrote it.
 */
public class InstallLogger {

    public static void log(Class source, String message) {
        System.out.println("[" + source.getSimpleName() + "] " + message);
    }

    public static void error(Class source, String message, Throwable error) {
        // Errors go to stderr, while log lines go to stdout.
        System.err.println("[" + source.getSimpleName() + "] ERROR " + message);
        // A null error logs only the message line.
        if (error != null) {
            error.printStackTrace();
        }
    }
}
