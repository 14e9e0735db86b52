package edu.belsavel.hst.apt.model;

/**
 * A length of time in its own units ("Secs", "Mins", "Hours" or "Days"); the value may be unset.
 * Its text is the value and the units, such as "2.5 Days".
 */
public class Time {

    public static final String SECS = "Secs";

    private static final String[] UNITS = { SECS, "Mins", "Hours", "Days" };
    /**
     * Seconds in one of each unit, index for index with UNITS: one Min is 60, one Day is 86400.
     */
    private static final double[] SECONDS = { 1, 60, 3600, 86400 };

    private final Double fValue;
    private final String fUnits;

    /** A time in these units; unknown units are refused. */
    public Time(Double pValue, String pUnits) {
        // Checked first, so unknown units throw before any field is set. The value itself may be
        // null.
        seconds(pUnits);
        fValue = pValue;
        fUnits = pUnits;
    }

    public boolean isSpecified() {
        return fValue != null;
    }

    public String getUnits() {
        return fUnits;
    }

    /** The value converted to these units; null when unset. */
    public Double getValueInUnits(String pUnits) {
        // Converts through seconds: 2.5 Days in Hours is 2.5 * 86400 / 3600 = 60.
        return fValue == null ? null : fValue * seconds(fUnits) / seconds(pUnits);
    }

    public double inDays() {
        return getValueInUnits("Days");
    }

    private static double seconds(String pUnits) {
        for (int i = 0; i < UNITS.length; i++) {
            if (UNITS[i].equals(pUnits)) {
                return SECONDS[i];
            }
        }
        throw new IllegalArgumentException("Unknown time units: " + pUnits);
    }

    public String toString() {
        return fValue + " " + fUnits;
    }
}
