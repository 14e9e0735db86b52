package edu.belsavel.apt.model;

/**
 * An ORIENT range: the spacecraft orient from the first angle to the second, in degrees. Its text
 * is "min TO max", each angle with an optional "D".
 */
public class OrientRange {

    private final double fMin;
    private final double fMax;

    public OrientRange(double min, double max) {
        fMin = min;
        fMax = max;
    }

    public static OrientRange parse(String text) {
        // Strips a trailing D or d from each angle, then splits on TO in any case: "10D TO 20d"
        // gives 10 and 20. Text without TO has one part, and angles[1] throws.
        String[] angles = text.replaceAll("[Dd]\\b", "").split("(?i)\\s+TO\\s+");
        return new OrientRange(Double.parseDouble(angles[0].trim()), Double.parseDouble(angles[1].trim()));
    }

    public double getMinSpacecraftOrientDegrees() {
        return fMin;
    }

    public double getMaxSpacecraftOrientDegrees() {
        return fMax;
    }

    /** The middle of the range, in degrees (0..360); the range runs counterclockwise from min to max. */
    public double getOrientAngle() {
        // The start plus half the width, wrapped into 0..360: min 350 and half-width 10 give 360,
        // so 0.
        return ((fMin + getOrientRange()) % 360 + 360) % 360;
    }

    /** Half the width of the range, in degrees. */
    public double getOrientRange() {
        // The counterclockwise width, wrapped before halving: min 350, max 10 gives 20, so 10.
        // Equal ends give 0, never a full circle.
        return ((fMax - fMin) % 360 + 360) % 360 / 2;
    }

    public String toString() {
        return fMin + "D TO " + fMax + "D";
    }
}
