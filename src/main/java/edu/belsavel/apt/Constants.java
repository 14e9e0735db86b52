package edu.belsavel.apt;

/**
 * Visit statuses reported by the status server.
 */
public class Constants {

    public static final String SCHEDULED = "Scheduled";
    public static final String COMPLETED = "Completed";
    public static final String FAILED = "Failed";
    public static final String WITHDRAWN = "Withdrawn";

    public static boolean isWithdrawn(String status) {
        // Matching ignores case, and null gives false.
        return WITHDRAWN.equalsIgnoreCase(status);
    }

    /** True for a visit that is scheduled, completed or failed, and so may not be changed. */
    public static boolean isUneditableStatus(String status) {
        // Withdrawn is not counted as uneditable here. Matching ignores case, and null gives
        // false.
        return SCHEDULED.equalsIgnoreCase(status) || COMPLETED.equalsIgnoreCase(status) || FAILED.equalsIgnoreCase(status);
    }
}
