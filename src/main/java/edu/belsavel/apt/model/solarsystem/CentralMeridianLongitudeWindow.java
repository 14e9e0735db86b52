package edu.belsavel.apt.model.solarsystem;

import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.angle.AngleUnits;

/**
 * A CML window: the central meridian longitude of object 1, seen from the observer, is between two angles in degrees.
 */
public class CentralMeridianLongitudeWindow extends ObservingWindowSpec {

    /**
     * Both bounds run from 0 to 360 degrees. Nothing here orders Angle 1 against Angle 2.
     */
    protected final ConstrainedDouble fAngle1 = new ConstrainedDouble(this, "Angle 1", null, 0.0, 360.0);
    protected final ConstrainedDouble fAngle2 = new ConstrainedDouble(this, "Angle 2", null, 0.0, 360.0);

    public CentralMeridianLongitudeWindow() {
        // There is no Condition field: a range window is BETWEEN the two angles, not LT or GT.
        setProperties(new TinaField[] {fWithin, fObject1, fObserver, fAngle1, fAngle2});
    }

    public Angle getAngle1() {
        return angle(fAngle1, AngleUnits.DEGREES);
    }

    public Angle getAngle2() {
        return angle(fAngle2, AngleUnits.DEGREES);
    }

    protected String getWindowText() {
        return getRangeText("CML", fAngle1, fAngle2);
    }
}
