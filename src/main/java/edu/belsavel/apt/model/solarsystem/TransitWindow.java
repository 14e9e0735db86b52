package edu.belsavel.apt.model.solarsystem;

import edu.belsavel.tina.model.TinaField;

/**
 * A transit window: object 1 passes in front of object 2, seen from the observer.
 */
public class TransitWindow extends ObservingWindowSpec {

    public TransitWindow() {
        // There is no Condition field. The text is, for example, "TRANSIT OF IO JUPITER FROM
        // EARTH".
        setProperties(new TinaField[] {fWithin, fObject1, fObject2, fObserver});
    }

    protected String getWindowText() {
        return "TRANSIT OF " + name(fObject1) + " " + name(fObject2) + " FROM " + name(fObserver);
    }
}
