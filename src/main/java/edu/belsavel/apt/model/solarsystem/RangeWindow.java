package edu.belsavel.apt.model.solarsystem;

import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.TinaField;

/**
 * A range window: the distance between object 1 and object 2 is less (LT) or greater (GT) than a
 * distance in AU.
 */
public class RangeWindow extends ObservingWindowSpec {

    /**
     * The distance in AU cannot be negative. It stays null until set.
     */
    protected final ConstrainedDouble fDistance = new ConstrainedDouble(this, "Distance", null, 0.0, Double.MAX_VALUE);

    public RangeWindow() {
        fDistance.setToolTipText("AU");
        // There is no observer field, so the text is, for example, "RANGE OF MARS EARTH LT 1.0AU".
        setProperties(new TinaField[] {fWithin, fObject1, fObject2, fCondition, fDistance});
    }

    public Double getDistance() {
        return fDistance.getValue();
    }

    protected String getWindowText() {
        return "RANGE OF " + name(fObject1) + " " + name(fObject2) + " " + fCondition.getValueAsString() + " " + text(fDistance, "AU");
    }
}
