package edu.belsavel.tina.model.fields;

import edu.belsavel.CoSI.Propagator;
import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.util.diagnostics.Diagnosable;
import edu.belsavel.util.diagnostics.DiagnosticConstraint;
import edu.belsavel.util.diagnostics.DiagnosticConstraintTextSource;
import edu.belsavel.util.diagnostics.Severity;

/**
 * A tracked field whose value must lie between an optional minimum and maximum; a value outside them
 * raises the diagnostic of its {@link OutOfRangeDiagnosticConstraint}.
 */
public abstract class CosiConstrainedComparable<T extends Comparable> extends AbstractTinaField<T> {

    /**
     * This is the tracked cell for both bounds and both strictness flags. Reading a bound records
     * it, and each setter notes a change, so the range constraint runs again.
     */
    private final Object fBounds = new Object();
    private final T fMin;
    private T fMax;
    private boolean fStrictMin = false;
    private boolean fStrictMax = false;

    protected CosiConstrainedComparable(TinaDocumentElement container, String name, boolean required, T min, T max) {
        super(container, name);
        fMin = min;
        fMax = max;
        setRequired(required);
        // This runs before the subclass constructor sets its own fields, such as CosiAngleField's
        // units.
        Propagator.addConstraint(getOutOfRangeDiagnosticConstraint());
    }

    protected OutOfRangeDiagnosticConstraint getOutOfRangeDiagnosticConstraint() {
        return new OutOfRangeDiagnosticConstraint(this, this, Severity.ERROR);
    }

    /**
     * The text of the range diagnostic: minSpecified tells whether there is a minimum, minBad whether
     * the value is below it.
     */
    protected DiagnosticConstraintTextSource getOutOfRangeTextSource(final boolean minSpecified, final boolean minBad) {
        return new DiagnosticConstraintTextSource() {
            public String getDiagText() {
                if (minBad) {
                    // Placeholders {0}, {1} and {2} are the field name, minimum and maximum from
                    // getDiagStringArgs. The text depends only on minBad.
                    return "{0} is below the minimum of {1}.";
                }
                return "{0} is above the maximum of {2}.";
            }

            public String getDiagExplanation() {
                return null;
            }

            public Severity getSeverity() {
                return Severity.ERROR;
            }
        };
    }

    public T getMin() {
        Propagator.noteRead(fBounds);
        return fMin;
    }

    public T getMax() {
        Propagator.noteRead(fBounds);
        return fMax;
    }

    public void setMax(T max) {
        fMax = max;
        Propagator.noteChange(fBounds);
    }

    public void setStrictMin(boolean strict) {
        fStrictMin = strict;
        Propagator.noteChange(fBounds);
    }

    public void setStrictMax(boolean strict) {
        fStrictMax = strict;
        Propagator.noteChange(fBounds);
    }

    public void setRequired(Boolean required) {
        // A null argument counts as not required.
        setRequired(required != null && required.booleanValue());
    }

    /** True when the value is below the minimum. */
    boolean isBelowMin(T value) {
        T min = getMin();
        // An unset value, or a missing bound, is never out of range.
        if (value == null || min == null) {
            return false;
        }
        int c = value.compareTo(min);
        // A strict minimum excludes the bound itself. With a minimum of 0, the value 0 is below it
        // when strict and in range otherwise.
        return fStrictMin ? c <= 0 : c < 0;
    }

    /** True when the value is above the maximum. */
    boolean isAboveMax(T value) {
        T max = getMax();
        if (value == null || max == null) {
            return false;
        }
        int c = value.compareTo(max);
        // A strict maximum likewise excludes its bound: with a maximum of 10, the value 10 is
        // above it only when strict.
        return fStrictMax ? c >= 0 : c > 0;
    }

    /**
     * Raises the range diagnostic on its target while the field's value is out of range. Its message
     * arguments are the field name, the minimum and the maximum.
     */
    public static class OutOfRangeDiagnosticConstraint extends DiagnosticConstraint {

        private final CosiConstrainedComparable fField;

        public OutOfRangeDiagnosticConstraint(CosiConstrainedComparable field, Object target, Severity severity) {
            // This first text source assumes a minimum and a value below it. getTextSource builds
            // one from the current bounds and value.
            super(field.getOutOfRangeTextSource(true, true), (Diagnosable) target, severity);
            fField = field;
        }

        public boolean isDiagNeeded() {
            Comparable value = (Comparable) fField.get();
            return fField.isBelowMin(value) || fField.isAboveMax(value);
        }

        protected DiagnosticConstraintTextSource getTextSource() {
            return fField.getOutOfRangeTextSource(fField.getMin() != null, fField.isBelowMin((Comparable) fField.get()));
        }

        public Object[] getDiagStringArgs() {
            return new Object[] {fField.getName(), fField.getMin(), fField.getMax()};
        }
    }
}
