package edu.belsavel.apt.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.coords.Coords;

/**
 * An area of sky: a circle (radius) or a rectangle (length and width) around an RA and Dec, sizes
 * in arcseconds. Changing the region type changes the displayed fields.
 */
public class RegionPosition extends TargetPosition {

    public static final String CIRCULAR = "Circular";
    public static final String RECTANGULAR = "Rectangular";

    /**
     * New regions start circular, and only these two types are legal.
     */
    protected final ConstrainedString fRegionType = new ConstrainedString(this, "Region Type", CIRCULAR, new String[] {CIRCULAR, RECTANGULAR});
    /**
     * Sizes are in arcseconds, may not be negative, and stay null until given.
     */
    protected final ConstrainedDouble fRadius = new ConstrainedDouble(this, "Radius", null, 0, Double.MAX_VALUE);
    protected final ConstrainedDouble fLength = new ConstrainedDouble(this, "Length", null, 0, Double.MAX_VALUE);
    protected final ConstrainedDouble fWidth = new ConstrainedDouble(this, "Width", null, 0, Double.MAX_VALUE);

    public RegionPosition(FixedTarget target) {
        super(target);
        // Swaps the displayed fields whenever the type changes, so a circle shows its radius and a
        // rectangle its length and width.
        fRegionType.addPropertyChangeListener(AbstractTinaField.VALUE, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                configureProperties();
            }
        });
    }

    public String getRegionType() {
        return fRegionType.getValue();
    }

    public void setRegionType(String type) {
        fRegionType.setValue(type);
    }

    private boolean isCircular() {
        return CIRCULAR.equals(getRegionType());
    }

    /** The radius of a circular region; null when not given. */
    public Angle getRadius() {
        // The field holds arcseconds.
        return fRadius.getValue() == null ? null : Angle.arcsecs(fRadius.getValue());
    }

    /** The half-sizes: the radius, or half the length (along RA) and half the width (along Dec). */
    protected void resolve(Double pEpoch, Coords pCoords, FixedTarget pMover) {
        super.resolve(pEpoch, pCoords, pMover);
        // A circle uses its radius both ways; a rectangle of length 20 and width 10 gives
        // half-sizes 10 along RA and 5 along Dec. A missing size counts as 0.
        Double ra = isCircular() ? fRadius.getValue() : fLength.getValue() == null ? null : fLength.getValue() / 2;
        Double dec = isCircular() ? fRadius.getValue() : fWidth.getValue() == null ? null : fWidth.getValue() / 2;
        // Must follow super.resolve, which sets the cos(Dec) that raSpan divides by.
        unc1 = raSpan(ra);
        // Arcseconds to degrees: a half-size of 36" gives 0.01.
        unc2 = dec == null ? 0 : dec / 3600;
    }

    public TinaField[] getCoordinatesAndRadiusField() {
        return new TinaField[] {fRA, fDec, fRadius};
    }

    public void configureProperties() {
        // The fields of the other type stay saved but are not displayed.
        setProperties(isCircular() ? withFrame(fRegionType, fRA, fDec, fRadius) : withFrame(fRegionType, fRA, fDec, fLength, fWidth));
    }

    public String getPositionString() {
        // Sizes are written in arcseconds, marked with a closing double quote.
        return raDecText("", "") + (isCircular() ? ", RADIUS=" + fRadius + "\"" : ", LENGTH=" + fLength + "\", WIDTH=" + fWidth + "\"");
    }
}
