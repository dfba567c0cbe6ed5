/*
 * Stand-in for NetIQ Access Manager, the host program that loads the login class: for tests and
 * examples only, with just the members that the module calls.
 */
package com.novell.nidp.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The host's application log. */
public final class NIDPLog {

    private static final Logger APP_LOG = Logger.getLogger("com.novell.nidp.app");

    private NIDPLog() {
    }

    public static Logger getAppLog() {
        return APP_LOG;
    }

    public static boolean isLoggableAppFine() {
        return APP_LOG.isLoggable(Level.FINE);
    }

    public static void logAppInfo(final String message) {
        APP_LOG.info(message);
    }

    public static void logAppFine(final String message) {
        APP_LOG.fine(message);
    }
}
