package edu.belsavel.util.coords;

import edu.belsavel.util.angle.Angle;

/**
 * An equatorial position (RA and Dec, kept in degrees), with the reading and writing of its
 * sexagesimal text.
 */
public class Coords {

    private final Angle fRa;
    private final Angle fDec;

    public Coords(Angle ra, Angle dec) {
        fRa = ra;
        fDec = dec;
    }

    public Angle ra() {
        return fRa;
    }

    public Angle dec() {
        return fDec;
    }

    /** RA then Dec, as "12 22 54.900 +15 49 20.60". */
    public String toString() {
        return raToString() + " " + decToString();
    }

    public String raToString() {
        return format(fRa, true, " ", " ", "");
    }

    public String decToString() {
        return format(fDec, false, " ", " ", "");
    }

    /**
     * Reads a position such as "12 22 54.9 +15 49 20", "17h 56m 35.5s, -29d 32m 21s" or
     * "185.72 15.82" (degrees). The Dec starts after a comma, at the first signed part, or else
     * half-way. Null when the text is empty or not a position.
     */
    public static Coords parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A comma splits RA from Dec directly. Only the first comma counts, and the rest of
            // the text goes to the Dec.
            String[] halves = text.split(",", 2);
            if (halves.length < 2) {
                String[] parts = text.trim().split("\\s+");
                // Without a comma, the Dec starts at the first signed part after the first.
                // Otherwise the parts are halved, with the RA getting the smaller share: "12 22
                // 54.9 +15 49 20" splits at 3, and "185.72 15.82" at 1.
                int split = parts.length / 2;
                for (int i = 1; i < parts.length; i++) {
                    if (parts[i].startsWith("+") || parts[i].startsWith("-")) {
                        split = i;
                        break;
                    }
                }
                halves = new String[] {join(parts, 0, split), join(parts, split, parts.length)};
            }
            return new Coords(parseAngle(halves[0], true), parseAngle(halves[1], false));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String join(String[] parts, int from, int to) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < to; i++) {
            b.append(parts[i]).append(' ');
        }
        return b.toString();
    }

    /**
     * Reads an RA (hours, minutes, seconds) or a Dec (degrees, arcminutes, arcseconds); a single
     * number is degrees. Unit letters and marks (h m s d : ' ") may separate the parts.
     *
     * @throws IllegalArgumentException when the text is not an angle in range
     */
    public static Angle parseAngle(String text, boolean ra) {
        // Unit letters and marks become spaces, so "17h56m35.5s" reads the same as "17 56 35.5".
        String s = text.trim().replaceAll("[hHdDmMsS:'\"]", " ").trim();
        // The sign applies to the whole value, so "-00 30 00" gives -0.5 degrees.
        boolean negative = s.startsWith("-");
        String[] parts = s.replaceFirst("^[+-]", "").trim().split("\\s+");
        if (parts.length > 3) {
            throw new IllegalArgumentException("Too many parts: " + text);
        }
        double value = 0;
        for (int i = 0; i < parts.length; i++) {
            double part = Double.parseDouble(parts[i]);
            // Only the parts after the first must stay below 60. No part may be negative, so a
            // second sign is rejected.
            if (part < 0 || (i > 0 && part >= 60)) {
                throw new IllegalArgumentException("Part out of range: " + text);
            }
            value += part / Math.pow(60, i);
        }
        // Several RA parts are hours, converted at 15 degrees per hour. For example, "12 22 54.9"
        // gives 12.3819167 h, which is 185.72875 degrees. A single number stays in degrees.
        if (ra && parts.length > 1) {
            value *= 15;
        }
        value = negative ? -value : value;
        // RA must be in [0, 360) and Dec in [-90, 90].
        if (ra ? (value < 0 || value >= 360) : (value < -90 || value > 90)) {
            throw new IllegalArgumentException("Out of range: " + text);
        }
        return Angle.degrees(value);
    }

    /**
     * Writes an RA as hours (3 decimals of seconds) or a Dec as signed degrees (2 decimals), with
     * the given marks after each part, e.g. "H", "M", "S" or " ", " ", "".
     */
    public static String format(Angle angle, boolean ra, String mark1, String mark2, String mark3) {
        double value = ra ? angle.inDegrees() / 15 : angle.inDegrees();
        int decimals = ra ? 3 : 2;
        long scale = (long) Math.pow(10, decimals);
        // Rounding once to whole units of the last decimal lets carries reach minutes and hours,
        // so 59.9996 s never prints as 60.000. For example, 185.72875° gives 44574900 and "12 22
        // 54.900".
        long total = Math.round(Math.abs(value) * 3600 * scale);
        String sign = ra ? "" : (value < 0 ? "-" : "+");
        // The seconds width is decimals + 3, e.g. "54.900" or "20.60", which keeps two integer
        // digits.
        return String.format("%s%02d%s%02d%s%0" + (decimals + 3) + "." + decimals + "f%s", sign, total / (3600 * scale), mark1,
                total / (60 * scale) % 60, mark2, (total % (60 * scale)) / (double) scale, mark3);
    }
}
