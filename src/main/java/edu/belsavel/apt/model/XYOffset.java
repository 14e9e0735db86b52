package edu.belsavel.apt.model;

import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.angle.AngleUnits;

/**
 * A POS TARG offset: X and Y in the detector frame, in arcseconds.
 */
public class XYOffset {

    private final double fX;
    private final double fY;

    public XYOffset(double x, double y) {
        fX = x;
        fY = y;
    }

    /** The offset of a text "X,Y" (arcseconds). */
    public static XYOffset parse(String text) {
        // Exactly one comma is needed: "1" and "1,2,3" are rejected. A part that is not a number
        // makes parseDouble throw.
        String[] xy = text.split(",");
        if (xy.length != 2) {
            throw new IllegalArgumentException("Not X,Y: " + text);
        }
        return new XYOffset(Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim()));
    }

    public String toString() {
        return fX + "," + fY;
    }

    /** X in arcseconds. */
    public double getX() {
        return fX;
    }

    /** Y in arcseconds. */
    public double getY() {
        return fY;
    }

    /** X in the units named ("ARCSEC", "DEGREES", ...: the start of a unit name). */
    public double getX(String units) {
        // The unit name is matched by prefix, in any case; see units.
        return Angle.arcsecs(fX).in(units(units));
    }

    public double getY(String units) {
        return Angle.arcsecs(fY).in(units(units));
    }

    private static AngleUnits units(String name) {
        for (AngleUnits units : AngleUnits.values()) {
            // The first constant, in declaration order, whose name starts with the given text
            // wins, so a short prefix may match more than one unit.
            if (units.name().startsWith(name.toUpperCase())) {
                return units;
            }
        }
        throw new IllegalArgumentException("Unknown angle units: " + name);
    }
}
