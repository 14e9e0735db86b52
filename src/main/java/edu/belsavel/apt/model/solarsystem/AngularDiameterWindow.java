package edu.belsavel.apt.model.solarsystem;

import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.angle.AngleUnits;

/**
 * An angular diameter window: the apparent size of object 1 is less (LT) or greater (GT) than an
 * angle in arcsec.
 */
public class AngularDiameterWindow extends ObservingWindowSpec {

    /**
     * The angle has no upper limit and cannot be negative. It stays null until set, so getAngle
     * can return null.
     */
    protected final ConstrainedDouble fAngle = new ConstrainedDouble(this, "Angle", null, 0.0, Double.MAX_VALUE);

    public AngularDiameterWindow() {
        fAngle.setToolTipText("Arcsec");
        setProperties(new TinaField[] {fWithin, fObject1, fCondition, fAngle});
    }

    /** The angle in arcsec. */
    public Angle getAngle() {
        return angle(fAngle, AngleUnits.ARCSECS);
    }

    protected String getWindowText() {
        // The \" after the value marks arcsec. If the angle is unset, the text ends in a space.
        return "SIZE OF " + name(fObject1) + " " + fCondition.getValueAsString() + " " + text(fAngle, "\"");
    }
}
