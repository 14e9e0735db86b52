package edu.belsavel.apt.model;

import edu.belsavel.tina.TinaConstants;

import java.text.ParseException;
import java.util.Date;

/**
 * A BETWEEN window: the visit is done between the two dates. Its text is "start AND end", the
 * dates written as in files.
 */
public class CosiBetween {

    private final Date fStart;
    private final Date fEnd;

    public CosiBetween(Date start, Date end) {
        fStart = start;
        fEnd = end;
    }

    public static CosiBetween parse(String text) {
        // Splits on AND in any letter case with whitespace around it, e.g. "d1 and d2"; the text
        // must hold both dates.
        String[] dates = text.split("(?i)\\s+AND\\s+");
        try {
            // The shared formatter is used only while holding its lock, here and in toString.
            synchronized (TinaConstants.sDateFormatFull) {
                return new CosiBetween(TinaConstants.sDateFormatFull.parse(dates[0]), TinaConstants.sDateFormatFull.parse(dates[1]));
            }
        } catch (ParseException e) {
            // Only the message is kept; the ParseException is not attached as the cause.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public Date getStart() {
        return fStart;
    }

    public Date getEnd() {
        return fEnd;
    }

    public String toString() {
        synchronized (TinaConstants.sDateFormatFull) {
            return TinaConstants.sDateFormatFull.format(fStart) + " AND " + TinaConstants.sDateFormatFull.format(fEnd);
        }
    }
}
