package edu.belsavel.util.angle;

/**
 * Units of angles, each with its size in degrees and its abbreviation.
 */
public enum AngleUnits {
    /**
     * Each value is the size of one unit in degrees, so HOURS is 15 (24 h = 360°). Angle.parse
     * matches the abbreviations as suffixes.
     */
    DEGREES(1.0, "D"), ARCMINS(1.0 / 60.0, "'"), ARCSECS(1.0 / 3600.0, "\""), RADIANS(180.0 / Math.PI, "R"), HOURS(15.0, "H");

    private final double fDegrees;
    private final String fAbbreviation;

    AngleUnits(double degrees, String abbreviation) {
        fDegrees = degrees;
        fAbbreviation = abbreviation;
    }

    /** The size of one unit in degrees. */
    public double inDegrees() {
        return fDegrees;
    }

    public String getAbbreviation() {
        return fAbbreviation;
    }
}
