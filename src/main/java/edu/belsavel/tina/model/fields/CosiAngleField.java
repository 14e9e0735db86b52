package edu.belsavel.tina.model.fields;

import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.angle.AngleUnits;

/**
 * A tracked angle field with an optional range; text without units is read in the first allowed unit.
 */
public class CosiAngleField extends CosiConstrainedComparable<Angle> {

    private final AngleUnits[] fAllowedUnits;

    public CosiAngleField(TinaDocumentElement container, String name, boolean required, Angle min, Angle max, AngleUnits[] allowedUnits) {
        super(container, name, required, min, max);
        fAllowedUnits = allowedUnits;
    }

    private AngleUnits getDefaultUnits() {
        // A null or empty units array falls back to degrees.
        return fAllowedUnits == null || fAllowedUnits.length == 0 ? AngleUnits.DEGREES : fAllowedUnits[0];
    }

    protected Angle parse(String text) {
        return Angle.parse(text, getDefaultUnits());
    }

    /** The value in the first allowed unit, so that the text reads back the same. */
    protected String format(Angle value) {
        // The value is written as a bare number in the default unit. Parse, using that same unit,
        // reads it back as the same angle.
        return Double.toString(value.in(getDefaultUnits()));
    }
}
