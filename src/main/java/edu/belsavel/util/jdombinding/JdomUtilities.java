package edu.belsavel.util.jdombinding;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.jdom2.Element;

import edu.belsavel.tina.TinaConstants;

/**
 * Helpers for reading values out of XML elements.
 */
public class JdomUtilities {

    /** The date in the element's text, full ("dd-MMM-yyyy HH:mm:ss") or a day; null if it is not one. */
    public static Date getDateFromElement(Element element) {
        String text = element.getTextTrim();
        // The full format is tried first because parse(String) ignores trailing text. The day
        // format alone would accept full text and drop the time.
        for (DateFormat format : new DateFormat[] {TinaConstants.sDateFormatFull, TinaConstants.sDateFormat}) {
            // DateFormat keeps state while parsing, so the shared formats are locked for each
            // parse.
            synchronized (format) {
                try {
                    return format.parse(text);
                } catch (ParseException e) {
                    // try the next format
                }
            }
        }
        return null;
    }
}
