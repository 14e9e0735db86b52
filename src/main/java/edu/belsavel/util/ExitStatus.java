package edu.belsavel.util;

/**
 * The exit code that a batch run ends with; 0 unless some step records a failure.
 */
public class ExitStatus {

    private static int sStatus = 0;

    /** Records the exit code. */
    public static void put(int status) {
        // The last put wins, so a later success code overwrites an earlier failure.
        sStatus = status;
    }

    public static int get() {
        return sStatus;
    }
}
