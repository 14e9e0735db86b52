/*
 * Stores an Integer parsed from text, keeps a Range error up to date on each change, and can be
 * made required.
 */
package edu.belsavel.tina.model;

import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.Severity;

/**
 * An integer field, optionally bounded; a value out of its bounds raises an error.
 */
public class ConstrainedInt extends AbstractTinaField<Integer> {

    private final int fMin;
    private final int fMax;

    public ConstrainedInt(TinaDocumentElement container, String name) {
        // The full int range, so no value can raise a Range error.
        this(container, name, null, Integer.MIN_VALUE, Integer.MAX_VALUE, true);
    }

    public ConstrainedInt(TinaDocumentElement container, String name, Integer initial, int min, int max) {
        this(container, name, initial, min, max, true);
    }

    public ConstrainedInt(TinaDocumentElement container, String name, Integer initial, int min, int max, boolean nullAllowed) {
        super(container, name);
        fMin = min;
        fMax = max;
        fValue = initial;
        // Called after fValue is set, so the Required diagnostic reflects the initial value;
        // nullAllowed false makes the field required.
        setRequired(!nullAllowed);
    }

    protected Integer parse(String text) {
        // Text such as "12.5" or "1e3" throws here, which setValueFromString turns into a Format
        // error.
        return Integer.valueOf(text);
    }

    public void setValue(String text) {
        setValueFromString(text);
    }

    protected void valueChanged(Object oldValue, Object newValue) {
        Integer v = (Integer) newValue;
        // With bounds 1 and 10, the value 0 raises "... must be between 1 and 10."; a value in
        // range or null clears it, before listeners hear of the new value.
        DiagnosticManager.ensureDiagnostic(this, "Range", this, Severity.ERROR,
                fName + " must be between " + fMin + " and " + fMax + ".", null, v != null && (v < fMin || v > fMax));
        super.valueChanged(oldValue, newValue);
    }
}
