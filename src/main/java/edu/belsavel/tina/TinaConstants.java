package edu.belsavel.tina;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Constants shared by the document framework.
 */
public class TinaConstants {

    /** The full date and time format of dates in files (UTC). */
    public static final DateFormat sDateFormatFull = utc("dd-MMM-yyyy HH:mm:ss");

    /** The date-only format (UTC). */
    public static final DateFormat sDateFormat = utc("dd-MMM-yyyy");

    /** The earliest and latest dates that a date field accepts. */
    public static final Date sEarliestDate = parse("01-Jan-1990");
    public static final Date sLatestDate = parse("31-Dec-2050");

    private static DateFormat utc(String pattern) {
        // The US locale keeps month abbreviations in English, such as "Jan".
        SimpleDateFormat f = new SimpleDateFormat(pattern, java.util.Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects dates like "31-Feb-2020" instead of rolling them into March.
        f.setLenient(false);
        return f;
    }

    /**
     * This uses sDateFormat, so the date constants must stay declared after it. Static fields
     * initialise in order, and earlier the format would still be null.
     */
    private static Date parse(String text) {
        try {
            return sDateFormat.parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
