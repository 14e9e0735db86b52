package edu.belsavel.util.astropos;

/**
 * A position in J2000 coordinates: RA and Dec in degrees, proper motions in arcseconds a year.
 */
public class J2000Position {

    /**
     * The fields are public and mutable. ap_offset always sets both proper motions to zero.
     */
    public double RA_J2000;
    public double DEC_J2000;
    public double RA_PM_J2000;
    public double DEC_PM_J2000;

    public J2000Position(double ra, double dec, double raPm, double decPm) {
        RA_J2000 = ra;
        DEC_J2000 = dec;
        RA_PM_J2000 = raPm;
        DEC_PM_J2000 = decPm;
    }
}
