package edu.belsavel.apt.model.solarsystem;

import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;

/**
 * An eclipse window: object 1 is in the umbral or penumbral shadow of object 2.
 */
public class EclipseWindow extends ObservingWindowSpec {

    /**
     * The type defaults to UMBRAL, and only the two listed values are offered.
     */
    protected final ConstrainedString fEclType = new ConstrainedString(this, "Eclipse Type", "UMBRAL", new String[] {"UMBRAL", "PENUMBRAL"});

    public EclipseWindow() {
        // There is no observer or Condition: the text names only the two objects.
        setProperties(new TinaField[] {fWithin, fEclType, fObject1, fObject2});
    }

    /** "UMBRAL" or "PENUMBRAL". */
    public String getEclType() {
        return fEclType.getValue();
    }

    protected String getWindowText() {
        return "ECL " + fEclType.getValueAsString() + " OF " + name(fObject1) + " " + name(fObject2);
    }
}
