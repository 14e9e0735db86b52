package edu.belsavel.util.primitives;

/**
 * Visit numbers: base-36 text ("01", "0A", "A1") and its integer value.
 */
public class Base36Number {

    /** The value of base-36 text; 0 for null, blank or unreadable text. */
    public static int parseBase36Number(String pText) {
        if (pText == null || pText.trim().length() == 0) {
            return 0;
        }
        try {
            // Either case and a sign are accepted: "A1" is 10*36+1 = 361. Text beyond the int
            // range gives 0.
            return Integer.parseInt(pText.trim(), 36);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The visit number of n: base 36, upper case, at least two digits (10 gives "0A"). */
    public static String getVisitNumber(int pNumber) {
        String text = Integer.toString(pNumber, 36).toUpperCase();
        // Pads only to two digits: 35 gives "0Z", 36 gives "10".
        return text.length() < 2 ? "0" + text : text;
    }
}
