package edu.belsavel.util.astropos;

/**
 * Position arithmetic on the sky.
 */
public class Ap_AppInit {

    /**
     * The position dx degrees east (along the sky, so RA moves by dx / cos(Dec)) and dy degrees
     * north of (ra, dec); RA is kept in 0..360.
     */
    public static J2000Position ap_offset(double ra, double dec, double dx, double dy) {
        double newDec = dec + dy;
        // Divides by the cosine of the new Dec, not the starting one.
        double newRa = ra + dx / Math.cos(Math.toRadians(newDec));
        // The double modulo also wraps negative values. For example, -0.1 becomes 359.9 and 360.1
        // becomes 0.1. Both proper motions are set to 0.
        return new J2000Position((newRa % 360 + 360) % 360, newDec, 0, 0);
    }
}
