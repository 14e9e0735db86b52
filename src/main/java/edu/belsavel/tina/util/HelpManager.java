package edu.belsavel.tina.util;

import gov.nasa.gsfc.util.MessageLogger;

/**
 * Shows help topics. No help text ships with the program, so a topic is only logged.
 */
public class HelpManager {

    private static final HelpManager sInstance = new HelpManager();

    public static HelpManager getInstance() {
        return sInstance;
    }

    /**
     * Tag and title go only to the info log.
     */
    public void displayTopic(String tag, String title) {
        MessageLogger.getInstance().writeInfo(this, "Help topic \"" + title + "\" (" + tag + ") is not available.");
    }
}
