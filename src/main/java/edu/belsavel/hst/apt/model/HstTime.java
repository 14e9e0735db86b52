package edu.belsavel.hst.apt.model;

/**
 * A length of time in its own units ("Secs", "Mins", "Hours" or "Days"); the value may be unset.
 */
public class HstTime {

    public static final String SECS = "Secs";

    private static final String[] UNITS = { SECS, "Mins", "Hours", "Days" };
    private static final double[] SECONDS = { 1, 60, 3600, 86400 };

    private final Double fValue;
    private final String fUnits;

    public HstTime(Double pValue, String pUnits) {
        fValue = pValue;
        fUnits = pUnits;
    }

    public boolean isSpecified() {
        return fValue != null;
    }

    public String getUnits() {
        return fUnits;
    }

    /** The value converted to these units. */
    public double getValueInUnits(String pUnits) {
        return fValue * seconds(fUnits) / seconds(pUnits);
    }

    private static double seconds(String pUnits) {
        for (int i = 0; i < UNITS.length; i++) {
            if (UNITS[i].equals(pUnits)) {
                return SECONDS[i];
            }
        }
        throw new IllegalArgumentException("Unknown time units: " + pUnits);
    }
}
