package edu.belsavel.apt.model.solarsystem;

import edu.belsavel.tina.model.TinaField;

/**
 * An occultation window: object 1 is hidden behind object 2, seen from the observer.
 */
public class OccultationWindow extends ObservingWindowSpec {

    public OccultationWindow() {
        // There is no Condition field, so the text has no LT or GT part.
        setProperties(new TinaField[] {fWithin, fObject1, fObject2, fObserver});
    }

    protected String getWindowText() {
        return "OCC OF " + name(fObject1) + " " + name(fObject2) + " FROM " + name(fObserver);
    }
}
