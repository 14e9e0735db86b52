package edu.belsavel.apt.model.solarsystem;

import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.TinaField;

/**
 * A radial velocity window: the velocity of object 1 away from object 2 is less (LT) or greater (GT)
 * than a velocity in km per second.
 */
public class RadialVelocityWindow extends ObservingWindowSpec {

    /**
     * This is the only window value built without the bounds the other windows pass.
     */
    protected final ConstrainedDouble fRadialVelocity = new ConstrainedDouble(this, "Radial Velocity");

    public RadialVelocityWindow() {
        fRadialVelocity.setToolTipText("Km per second");
        // There is no observer field: the text has no FROM part.
        setProperties(new TinaField[] {fWithin, fObject1, fObject2, fCondition, fRadialVelocity});
    }

    public Double getRadialVelocity() {
        return fRadialVelocity.getValue();
    }

    protected String getWindowText() {
        return "R_VEL OF " + name(fObject1) + " " + name(fObject2) + " " + fCondition.getValueAsString() + " " + text(fRadialVelocity, "KM/S");
    }
}
