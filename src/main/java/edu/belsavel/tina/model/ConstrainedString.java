/*
 * Stores text, optionally matched against a list of legal values. Every value passes through
 * canonical, which turns null or "" into null and swaps a value equal to a legal one for the
 * array's own instance; a value outside the list is still kept. Changing the legal values
 * recanonicalizes the current value and tells editors through a "LegalValues" event.
 */
package edu.belsavel.tina.model;

import java.util.Arrays;
import java.util.List;

/**
 * A text field, or a choice among legal values when it has them. A value that equals a legal value is
 * stored as that legal value's own String.
 */
public class ConstrainedString extends AbstractTinaField<String> {

    private String[] fLegalValues;
    /**
     * Only stored and returned here; the form's choice list reads it.
     */
    private boolean fAllowsNoSelection = true;

    public ConstrainedString(TinaDocumentElement container, String name) {
        this(container, name, null, null);
    }

    public ConstrainedString(TinaDocumentElement container, String name, String initial, String[] legalValues) {
        super(container, name);
        fLegalValues = legalValues;
        fValue = canonical(initial);
    }

    private String canonical(String value) {
        // Empty and null both mean unset, so "" is never stored.
        if (value == null || value.length() == 0) {
            return null;
        }
        if (fLegalValues != null) {
            for (String legal : fLegalValues) {
                // With legal values {"Low", "High"}, a separately built "High" is stored as the
                // array's own "High".
                if (legal.equals(value)) {
                    return legal;
                }
            }
        }
        return value;
    }

    protected String parse(String text) {
        return text;
    }

    public void setValue(String value) {
        // Canonicalized before the inherited comparison, so setting "" on an unset field is no
        // change and fires nothing.
        super.setValue(canonical(value));
    }

    public void setValueFromString(String text) {
        // Trimmed text goes straight to setValue without parse, so no Format error can arise, and
        // "  " becomes null.
        setValue(text == null ? null : text.trim());
    }

    public String[] getLegalValues() {
        return fLegalValues;
    }

    public List<String> getLegalValuesList() {
        return fLegalValues == null ? null : Arrays.asList(fLegalValues);
    }

    public void setLegalValues(String[] legalValues) {
        fLegalValues = legalValues;
        // Assigned directly without a value event; the noted change and the "LegalValues" event
        // announce it instead.
        fValue = canonical(fValue);
        edu.belsavel.CoSI.Propagator.noteChange(this);
        fireLegalValuesChanged();
    }

    public void setLegalValues(List legalValues) {
        String[] values = null;
        if (legalValues != null) {
            values = new String[legalValues.size()];
            for (int i = 0; i < values.length; i++) {
                // String.valueOf turns a null entry into the text "null".
                values[i] = String.valueOf(legalValues.get(i));
            }
        }
        setLegalValues(values);
    }

    /** False when the form's choice list is not to offer the empty entry. */
    public void setAllowsNoSelection(boolean allows) {
        fAllowsNoSelection = allows;
    }

    public boolean getAllowsNoSelection() {
        return fAllowsNoSelection;
    }
}
