/*
 * Stores a Double parsed from text and keeps a Range error diagnostic up to date each time the
 * value changes.
 */
package edu.belsavel.tina.model;

import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.Severity;

/**
 * A real-valued field, optionally bounded; a value out of its bounds raises an error.
 */
public class ConstrainedDouble extends AbstractTinaField<Double> {

    private final double fMin;
    private final double fMax;

    public ConstrainedDouble(TinaDocumentElement container, String name) {
        // The default bounds take in every finite double, so only an infinity raises a Range
        // error.
        this(container, name, null, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public ConstrainedDouble(TinaDocumentElement container, String name, Double initial, double min, double max) {
        super(container, name);
        fMin = min;
        fMax = max;
        // The initial value is assigned directly, so no event fires and no Range diagnostic is
        // computed for it.
        fValue = initial;
    }

    protected Double parse(String text) {
        return Double.valueOf(text);
    }

    public void setValue(String text) {
        setValueFromString(text);
    }

    protected void valueChanged(Object oldValue, Object newValue) {
        Double v = (Double) newValue;
        // With bounds 0 and 100, the value 150 raises "... must be between 0.0 and 100.0."; a
        // value in range or null clears it, before listeners hear of the new value.
        DiagnosticManager.ensureDiagnostic(this, "Range", this, Severity.ERROR,
                fName + " must be between " + fMin + " and " + fMax + ".", null, v != null && (v < fMin || v > fMax));
        super.valueChanged(oldValue, newValue);
    }
}
