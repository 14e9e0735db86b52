/*
 * Keeps the value and units as given and converts through degrees: each unit knows its size in
 * degrees, so a conversion multiplies into degrees and then divides out. Ordering, equality and
 * hashing all use the degree value, so 1 degree equals 3600 arcseconds only when the two doubles
 * agree exactly.
 */
package edu.belsavel.util.angle;

/**
 * An angle, kept in the units it was given in.
 */
public class Angle implements Comparable<Angle> {

    private final double fValue;
    private final AngleUnits fUnits;

    public Angle(double value, AngleUnits units) {
        fValue = value;
        fUnits = units;
    }

    public static Angle degrees(double value) {
        return new Angle(value, AngleUnits.DEGREES);
    }

    public static Angle arcsecs(double value) {
        return new Angle(value, AngleUnits.ARCSECS);
    }

    /**
     * Parses "value" or "value unit", where unit is a unit name (DEGREES, ARCSECS, ...) or its
     * abbreviation; without one the default units are used.
     */
    public static Angle parse(String text, AngleUnits defaultUnits) {
        String s = text.trim();
        for (AngleUnits u : AngleUnits.values()) {
            for (String suffix : new String[] {u.name(), u.getAbbreviation()}) {
                // Each unit's name and abbreviation are tried case-insensitively, in declaration
                // order, and the length check rejects a text that is only the suffix. For example,
                // "1.5 h" ends with H, so it reads as 1.5 HOURS, which inDegrees turns into 22.5.
                if (s.toUpperCase().endsWith(suffix.toUpperCase()) && s.length() > suffix.length()) {
                    return new Angle(Double.parseDouble(s.substring(0, s.length() - suffix.length()).trim()), u);
                }
            }
        }
        // No suffix matched, so the whole text must be a number, or parseDouble throws
        // NumberFormatException.
        return new Angle(Double.parseDouble(s), defaultUnits);
    }

    public double getValue() {
        return fValue;
    }

    public AngleUnits getUnits() {
        return fUnits;
    }

    public double inDegrees() {
        return fValue * fUnits.inDegrees();
    }

    public double inArcsecs() {
        return inDegrees() * 3600.0;
    }

    public double inRadians() {
        return Math.toRadians(inDegrees());
    }

    public double in(AngleUnits units) {
        return inDegrees() / units.inDegrees();
    }

    public int compareTo(Angle other) {
        return Double.compare(inDegrees(), other.inDegrees());
    }

    public boolean equals(Object o) {
        return o instanceof Angle && ((Angle) o).inDegrees() == inDegrees();
    }

    public int hashCode() {
        return Double.valueOf(inDegrees()).hashCode();
    }

    /** The value without its units. */
    public String toString() {
        return Double.toString(fValue);
    }
}
