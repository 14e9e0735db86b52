/*
 * Tracked date field bounded by an earliest and a latest date. Each value change raises or clears
 * a "Range" error diagnostic before the superclass handling runs. Parsing tries the full date
 * format first and falls back to the short one.
 */
package edu.belsavel.tina.model.fields;

import java.text.ParseException;
import java.util.Date;

import edu.belsavel.tina.TinaConstants;
import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.Severity;

/**
 * A tracked date field (UTC) between an earliest and a latest date.
 */
public class TinaCosiDate extends AbstractTinaField<Date> {

    private final Date fEarliest;
    private final Date fLatest;

    public TinaCosiDate(TinaDocumentElement container, String name, boolean required, Date earliest, Date latest) {
        super(container, name);
        fEarliest = earliest;
        fLatest = latest;
        setRequired(required);
    }

    protected Date parse(String text) {
        try {
            // The shared formats are java.text.DateFormat instances, which are not thread-safe, so
            // each use locks the format itself.
            synchronized (TinaConstants.sDateFormatFull) {
                return TinaConstants.sDateFormatFull.parse(text);
            }
        } catch (ParseException e) {
            try {
                synchronized (TinaConstants.sDateFormat) {
                    return TinaConstants.sDateFormat.parse(text);
                }
            } catch (ParseException e2) {
                // Only the second failure's message is kept.
                throw new IllegalArgumentException(e2.getMessage());
            }
        }
    }

    protected String format(Date value) {
        synchronized (TinaConstants.sDateFormatFull) {
            return TinaConstants.sDateFormatFull.format(value);
        }
    }

    protected void valueChanged(Object oldValue, Object newValue) {
        Date d = (Date) newValue;
        // The bounds are inclusive, since before and after are strict: a date equal to fEarliest
        // passes. A null date clears the diagnostic. Both bounds are formatted for the message on
        // every change, so they must be non-null.
        DiagnosticManager.ensureDiagnostic(this, "Range", this, Severity.ERROR, fName + " must be between "
                + format(fEarliest) + " and " + format(fLatest) + ".", null,
                d != null && (d.before(fEarliest) || d.after(fLatest)));
        super.valueChanged(oldValue, newValue);
    }
}
