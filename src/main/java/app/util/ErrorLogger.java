/*
 * Prints a caught exception's stack trace to standard error and keeps nothing else.
 */
package app.util;

/**
 * Reports exceptions that the game catches and goes on from.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void log(Exception e) {
        e.printStackTrace();
    }
}
