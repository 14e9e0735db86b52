package edu.belsavel.CoSI;

/**
 * A tracked, nullable Double: reading it inside a constraint makes the constraint run again when it changes.
 */
public class CosiDouble {

    private Double fValue;

    public Double get() {
        Propagator.noteRead(this);
        return fValue;
    }

    public void set(Double value) {
        // Compares with equals, so null to null is no change. Double.equals treats NaN as equal to
        // NaN, and 0.0 as unlike -0.0.
        if (value == null ? fValue != null : !value.equals(fValue)) {
            fValue = value;
            Propagator.noteChange(this);
        }
    }
}
