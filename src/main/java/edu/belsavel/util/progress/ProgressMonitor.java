package edu.belsavel.util.progress;

import gov.nasa.gsfc.util.MessageLogger;

/**
 * Progress of long tasks: each step is logged at debug level and passed to the registered listener
 * (the main window's progress bar), if any.
 */
public class ProgressMonitor {

    /** Told of each progress step. */
    public interface Listener {
        void progressChanged(String pLabel, double pPercent);
    }

    private static Listener sListener;

    public static void setListener(Listener pListener) {
        sListener = pListener;
    }

    public static void setProgress(String pLabel, double pPercent) {
        // The percentage is rounded only for the log; the listener gets the exact value.
        MessageLogger.getInstance().writeDebug(ProgressMonitor.class, pLabel + ": " + Math.round(pPercent) + "%");
        // Read once into a local, so a listener cleared between the test and the call does not
        // cause a NullPointerException.
        Listener listener = sListener;
        if (listener != null) {
            listener.progressChanged(pLabel, pPercent);
        }
    }
}
