/*
 * Holds the RA and Dec uncertainties and the plate ID of an equatorial position on top of
 * TargetPosition. resolve adds the uncertainties, in degrees, after the base resolution.
 * getPositionString appends them to the RA/Dec text.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.coords.Coords;

/**
 * A position given by RA and Dec, with their uncertainties in arcseconds and the plate of a GSC1 position.
 */
public class EquatorialPosition extends TargetPosition {

    /**
     * Both uncertainties are in arcseconds, unset by default, and must not be negative.
     */
    protected final ConstrainedDouble fRAUncertainty = new ConstrainedDouble(this, "RA Uncertainty", null, 0, Double.MAX_VALUE);
    protected final ConstrainedDouble fDecUncertainty = new ConstrainedDouble(this, "Dec Uncertainty", null, 0, Double.MAX_VALUE);
    protected final ConstrainedString fPlateId = new ConstrainedString(this, "Plate ID");

    public EquatorialPosition(FixedTarget target) {
        super(target);
    }

    public void configureProperties() {
        // FixedTarget calls this for each of its positions from its constructor.
        setProperties(withFrame(fRA, fDec, fRAUncertainty, fDecUncertainty, fPlateId));
    }

    /**
     * FixedTarget passes true only while this is the target's current position.
     */
    public void setUncertaintyRequired(boolean required) {
        fRAUncertainty.setRequired(required);
        fDecUncertainty.setRequired(required);
    }

    public String getPlateId() {
        return fPlateId.getValue();
    }

    protected void resolve(Double pEpoch, Coords pCoords, FixedTarget pMover) {
        super.resolve(pEpoch, pCoords, pMover);
        unc1 = raSpan(fRAUncertainty.getValue());
        // Converts arcseconds to degrees, e.g. 1.8 gives 0.0005; an unset Dec uncertainty counts
        // as 0.
        unc2 = fDecUncertainty.getValue() == null ? 0 : fDecUncertainty.getValue() / 3600;
    }

    public String getPositionString() {
        return raDecText(uncertainty(fRAUncertainty), uncertainty(fDecUncertainty));
    }

    private static String uncertainty(TinaField field) {
        // Gives text like " +/- 0.5" plus an inch mark when the field is specified, else an empty
        // string, so unset uncertainties add nothing.
        return field.isSpecified() ? " +/- " + field.getValueAsString() + "\"" : "";
    }
}
