package edu.belsavel.apt.model;

import edu.belsavel.util.angle.Angle;

/**
 * An angle as the HST files write it: its value and the name of its units.
 */
public class Angles {

    private static final String[] HST_UNITS = {"Degrees", "Arcmin", "Arcsec", "Radians", "Hours"};

    /** The value in the angle's own units; null for no angle. */
    public static Double getAngle(Angle angle) {
        return angle == null ? null : angle.getValue();
    }

    /** "Degrees", "Arcmin", "Arcsec", "Radians" or "Hours". */
    public static String getHstUnitsString(Angle angle) {
        // The array follows the order of the units enum by ordinal, so adding or reordering enum
        // constants needs the same change here.
        return HST_UNITS[angle.getUnits().ordinal()];
    }
}
