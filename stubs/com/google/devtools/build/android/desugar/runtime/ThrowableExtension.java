package com.google.devtools.build.android.desugar.runtime;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Stand-in for the desugar runtime's ThrowableExtension, which the Android build tools inject
 * into desugared code and which no repository serves. Only the two printing calls the app makes
 * are here; they print the stack trace the way Throwable itself does.
 */
public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    /**
     * Prints the throwable and its stack trace to standard error.
     */
    public static void printStackTrace(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        PrintStream err = System.err;
        throwable.printStackTrace(err);
    }

    /**
     * Prints the throwable and its stack trace to the given writer.
     */
    public static void printStackTrace(Throwable throwable, PrintWriter writer) {
        if (throwable == null || writer == null) {
            return;
        }
        throwable.printStackTrace(writer);
    }
}
