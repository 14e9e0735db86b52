package edu.belsavel.apt.model.solarsystem;

import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.angle.AngleUnits;

/**
 * An angular separation window: the separation of object 1 and object 2 seen from the observer is
 * less (LT) or greater (GT) than an angle in degrees. Object 1 may be a target, named by its UId.
 */
public class AngularSeparationWindow extends ObservingWindowSpec {

    /**
     * The range is 0 to 180 degrees, since a separation can be no more than a half circle.
     */
    protected final ConstrainedDouble fAngle = new ConstrainedDouble(this, "Angle", null, 0.0, 180.0);

    public AngularSeparationWindow() {
        setProperties(new TinaField[] {fWithin, fObject1, fObject2, fObserver, fCondition, fAngle});
    }

    /** Object 1 as stored: a target's UId or a body's name. */
    public String getObject1AsString() {
        // Passing true skips name lookup, so a target's UId comes back as it is stored.
        return getObject1(true);
    }

    public Angle getAngle() {
        return angle(fAngle, AngleUnits.DEGREES);
    }

    protected String getWindowText() {
        // The "D" after the value marks degrees. The observer follows FROM.
        return "SEP OF " + name(fObject1) + " " + name(fObject2) + " FROM " + name(fObserver) + " " + fCondition.getValueAsString() + " " + text(fAngle, "D");
    }
}
