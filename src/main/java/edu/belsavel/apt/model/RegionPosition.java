package edu.belsavel.apt.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;

/**
 * An area of sky: a circle (radius) or a rectangle (length and width) around an RA and Dec, sizes
 * in arcseconds. Changing the region type changes the displayed fields.
 */
public class RegionPosition extends TargetPosition {

    public static final String CIRCULAR = "Circular";
    public static final String RECTANGULAR = "Rectangular";

    protected final ConstrainedString fRegionType = new ConstrainedString(this, "Region Type", CIRCULAR, new String[] {CIRCULAR, RECTANGULAR});
    protected final ConstrainedDouble fRadius = new ConstrainedDouble(this, "Radius", null, 0, Double.MAX_VALUE);
    protected final ConstrainedDouble fLength = new ConstrainedDouble(this, "Length", null, 0, Double.MAX_VALUE);
    protected final ConstrainedDouble fWidth = new ConstrainedDouble(this, "Width", null, 0, Double.MAX_VALUE);

    public RegionPosition(FixedTarget target) {
        super(target);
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

    public TinaField[] getCoordinatesAndRadiusField() {
        return new TinaField[] {fRA, fDec, fRadius};
    }

    public void configureProperties() {
        setProperties(isCircular() ? withFrame(fRegionType, fRA, fDec, fRadius) : withFrame(fRegionType, fRA, fDec, fLength, fWidth));
    }

    public String getPositionString() {
        return raDecText("", "") + (isCircular() ? ", RADIUS=" + fRadius + "\"" : ", LENGTH=" + fLength + "\", WIDTH=" + fWidth + "\"");
    }
}
