package edu.belsavel.apt.controller;

import java.util.HashMap;
import java.util.Map;

/**
 * The program's start and controller: it reads the command line, keeps the settings that the model
 * reads, and opens the main window.
 */
public class AptController {

    private static final String VERSION = "26.1";

    private static AptController sController = new AptController();

    /** The settings given on the command line, by option name. */
    private static final Map<String, String> sSettings = new HashMap<String, String>();

    public static AptController getController() {
        return sController;
    }

    public static String getApplicationVersionString() {
        return "Proposal Tool " + VERSION;
    }

    public static String getApplicationShortVersionString() {
        return VERSION;
    }

    public String getApplicationShortVersion() {
        return VERSION;
    }

    public static boolean isBelsavelMode() {
        return sSettings.containsKey("belsavel");
    }

    public static boolean isNoSubExposures() {
        return sSettings.containsKey("nosubexposures");
    }

    public static boolean isDBUpdate() {
        return sSettings.containsKey("dbupdate");
    }

    public static boolean isHstDbTestMode() {
        return sSettings.containsKey("hstdbtest");
    }

    public static boolean isStatusEnabled() {
        return sSettings.containsKey("status");
    }

    /** The -visits list, a new copy on each call; null when not given. */
    public static String[] getVisitsToProcess() {
        String visits = sSettings.get("visits");
        return visits == null ? null : visits.split(",");
    }

    /** The -BelsaVelEditNumber option, or null. */
    public static String getBelsaVelEditNumber() {
        return sSettings.get("BelsaVelEditNumber");
    }

    public static String getProposalLibraryVersion() {
        return VERSION;
    }

    public static String getProposalCheckinDate() {
        return sSettings.get("checkindate");
    }

    /** Sets one setting; null removes it. Used by the command line. */
    public static void setSetting(String name, String value) {
        if (value == null) {
            sSettings.remove(name);
        } else {
            sSettings.put(name, value);
        }
    }
}
