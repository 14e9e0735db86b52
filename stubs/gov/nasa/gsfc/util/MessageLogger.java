package gov.nasa.gsfc.util;

/*
 * Stand-in for the third-party gov.nasa.gsfc.util.MessageLogger (not served by any registry):
 * a plain logger that writes messages to standard error. Debug messages are written only when the
 * debug switch is on (system property "apt.debug=true" or setDebug(true)).
 */
public class MessageLogger {

    private static final MessageLogger sInstance = new MessageLogger();

    private boolean fDebug = Boolean.getBoolean("apt.debug");

    public static MessageLogger getInstance() {
        return sInstance;
    }

    public boolean isDebug() {
        return fDebug;
    }

    public void setDebug(boolean debug) {
        fDebug = debug;
    }

    public void writeDebug(Object source, String message) {
        if (fDebug) {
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

    public void writeError(Object source, String message, boolean popup, Throwable t) {
        writeError(source, message);
        if (t != null && fDebug) {
            t.printStackTrace();
        }
    }

    private static String name(Object source) {
        if (source == null) {
            return "";
        }
        return source instanceof Class ? ((Class<?>) source).getSimpleName() : source.getClass().getSimpleName();
    }
}
