package edu.belsavel.apt.tracking;

import gov.nasa.gsfc.util.MessageLogger;

/**
 * Records use of the program's controls. No analytics service is used: events are logged at
 * debug level.
 */
public class AnalyticsTracker {

    /** The part of the program an event comes from; FE is the Form Editor. */
    public enum Category {
        FE
    }

    public static void trackEvent(Category pCategory, String pAction) {
        // Only the debug log receives the event, written as "FE: action"; a null category or
        // action shows as "null".
        MessageLogger.getInstance().writeDebug(AnalyticsTracker.class, pCategory + ": " + pAction);
    }
}
