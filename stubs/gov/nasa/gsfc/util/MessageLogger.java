/*
 * Stand-in for the third-party gov.nasa.gsfc.util.MessageLogger (not served by any registry):
 * a plain logger that writes messages to standard error. Debug messages are written only when the
 * debug switch is on (system property "apt.debug=true") or their source is named by
 * setDebugClassNames.
 */
package gov.nasa.gsfc.util;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

public class MessageLogger {

    /** The level of {@link #write}: information. */
    public static final int INFO = 1;

    private static final MessageLogger sInstance = new MessageLogger();

    private final boolean fDebug = Boolean.getBoolean("apt.debug");
    private List<String> fDebugNames = Collections.emptyList();

    public static MessageLogger getInstance() {
        return sInstance;
    }

    /** Writes debug messages of the named sources too (comma-separated; "ALL": every source). */
    public void setDebugClassNames(String names) {
        fDebugNames = Arrays.asList(names.split("\\s*,\\s*"));
    }

    public void writeDebug(Object source, String message) {
        if (fDebug || fDebugNames.contains("ALL") || fDebugNames.contains(name(source))) {
            System.err.println("DEBUG [" + name(source) + "] " + message);
        }
    }

    public void writeInfo(Object source, String message) {
        System.err.println("INFO [" + name(source) + "] " + message);
    }

    public void writeWarning(Object source, String message) {
        System.err.println("WARNING [" + name(source) + "] " + message);
    }

    public void writeError(Object source, String message) {
        System.err.println("ERROR [" + name(source) + "] " + message);
    }

    /** Writes an information message (INFO is the only level); with popup it is shown too. */
    public void write(int level, Object source, String message, boolean popup) {
        writeInfo(source, message);
        popup(popup, message);
    }

    public void writeError(Object source, String message, boolean popup) {
        writeError(source, message, popup, null);
    }

    public void writeError(Object source, String message, Throwable t) {
        writeError(source, message, false, t);
    }

    private static void popup(boolean popup, String message) {
        if (popup && !GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, message);
        }
    }

    /** Writes an error message; with popup it is shown too, when there is a display. */
    public void writeError(Object source, String message, boolean popup, Throwable t) {
        writeError(source, message);
        popup(popup, message);
        if (t != null && fDebug) {
            t.printStackTrace();
        }
    }

    private static String name(Object source) {
        if (source == null) {
            return "";
        }
        if (source instanceof String) {
            return (String) source;
        }
        return source instanceof Class ? ((Class<?>) source).getSimpleName() : source.getClass().getSimpleName();
    }
}
