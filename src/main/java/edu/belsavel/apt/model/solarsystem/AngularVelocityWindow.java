package edu.belsavel.apt.model.solarsystem;

import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.TinaField;

/**
 * An angular velocity window: the angular velocity of object 1 relative to object 2, seen from the
 * observer, is less (LT) or greater (GT) than a rate in arcsec per second.
 */
public class AngularVelocityWindow extends ObservingWindowSpec {

    /**
     * The rate cannot be negative. It stays null until set.
     */
    protected final ConstrainedDouble fAngularVelocity = new ConstrainedDouble(this, "Angular Velocity", null, 0.0, Double.MAX_VALUE);

    public AngularVelocityWindow() {
        fAngularVelocity.setToolTipText("Arcsec per second");
        setProperties(new TinaField[] {fWithin, fObject1, fObject2, fObserver, fCondition, fAngularVelocity});
    }

    /**
     * The rate is a plain number in arcsec per second, not an Angle. It is null when unset.
     */
    public Double getAngularVelocity() {
        return fAngularVelocity.getValue();
    }

    protected String getWindowText() {
        // The "\"/S" after the value marks arcsec per second.
        return "A_VEL OF " + name(fObject1) + " " + name(fObject2) + " FROM " + name(fObserver) + " " + fCondition.getValueAsString() + " "
                + text(fAngularVelocity, "\"/S");
    }
}
