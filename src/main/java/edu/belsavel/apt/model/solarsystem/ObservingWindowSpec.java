package edu.belsavel.apt.model.solarsystem;

import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;

import edu.belsavel.apt.model.SolarSystemTarget;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaBooleanField;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.angle.AngleUnits;

/**
 * An observing window of a solar system target: a condition on the geometry that limits when the
 * target is observed, or with Within false, when it is not. Each kind shows the common fields it uses
 * and its own; the shown fields are saved as attributes named after them.
 */
public abstract class ObservingWindowSpec extends AbstractTinaDocumentElement {

    /**
     * Within defaults to true, and a null value also reads as within.
     */
    protected final TinaBooleanField fWithin = new TinaBooleanField(this, "Within", Boolean.TRUE);
    protected final ConstrainedString fObject1 = new ObjectField("Object 1", null);
    protected final ConstrainedString fObject2 = new ObjectField("Object 2", null);
    /**
     * The observer defaults to EARTH. Object 1 and Object 2 start unset.
     */
    protected final ConstrainedString fObserver = new ObjectField("Observer", "EARTH");
    /**
     * The condition defaults to GT.
     */
    protected final ConstrainedString fCondition = new ConstrainedString(this, "Condition", "GT", new String[] {"LT", "GT"});

    /** A field that holds a target's UId or a body's name, and shows a name. */
    private class ObjectField extends ConstrainedString {

        ObjectField(String name, String initial) {
            // Unlike Condition, no list of allowed values is passed, since the value is a UId or a
            // body name.
            super(ObservingWindowSpec.this, name, initial, null);
        }

        public String toString() {
            // The field shows the target's name, not the UId it stores.
            return name(this);
        }
    }

    /** The window as proposal text, for example "SEP OF IO JUPITER FROM EARTH GT 10.0D", led by "NOT " when negated. */
    public String getText() {
        // For example, "NOT OCC OF IO JUPITER FROM EARTH" means observe outside the occultation.
        return (getWithin() ? "" : "NOT ") + getWindowText();
    }

    /** The text of the condition itself. */
    protected abstract String getWindowText();

    /** False when the target is to be observed outside the window. */
    public boolean getWithin() {
        // Only an explicit FALSE negates the window.
        return !Boolean.FALSE.equals(fWithin.getValue());
    }

    /** The objects and observer as stored (a target's UId or a body's name) or, with asStored false, as names. */
    public String getObject1(boolean asStored) {
        return asStored ? fObject1.getValue() : getObjectName(fObject1.getValue());
    }

    public String getObject2(boolean asStored) {
        return asStored ? fObject2.getValue() : getObjectName(fObject2.getValue());
    }

    public String getObserver(boolean asStored) {
        return asStored ? fObserver.getValue() : getObjectName(fObserver.getValue());
    }

    /** "LT" or "GT". */
    public String getCondition() {
        return fCondition.getValue();
    }

    /** The field's object as a name, or "" when unset; for the window's text. */
    protected String name(ConstrainedString field) {
        // This uses getValueAsString, so an unset field gives "" in the text rather than null.
        return getObjectName(field.getValueAsString());
    }

    /** The field's value as an angle in the units, or null when unset. */
    protected static Angle angle(ConstrainedDouble field, AngleUnits units) {
        return field.getValue() == null ? null : new Angle(field.getValue(), units);
    }

    /** The field's text followed by the unit, or "" when unset. */
    protected static String text(ConstrainedDouble field, String unit) {
        return field.isSpecified() ? field.getValueAsString() + unit : "";
    }

    /** The text of a window on an angle range in degrees, for example "CML OF JUPITER FROM EARTH BETWEEN 10.0D 20.0D". */
    protected String getRangeText(String keyword, ConstrainedDouble angle1, ConstrainedDouble angle2) {
        return keyword + " OF " + name(fObject1) + " FROM " + name(fObserver) + " BETWEEN " + text(angle1, "D") + " " + text(angle2, "D");
    }

    public String toString() {
        return getText();
    }

    /** A change of a window is a change of the windows that hold it. */
    public void firePropertyChange(PropertyChangeEvent event, boolean markChanged) {
        // The parent hears of the change as "Windows", with this window as the new value. Nothing
        // is sent while the window has no parent.
        super.firePropertyChange(event, markChanged);
        if (getParent() != null) {
            getParent().firePropertyChange(new PropertyChangeEvent(getParent(), "Windows", null, this));
        }
    }

    /** The name of the solar system target whose UId this is, or the text itself (a body's name). */
    private String getObjectName(String object) {
        // In a document, every solar system target is searched. Otherwise only the nearest
        // SolarSystemTarget ancestor is searched, and it may be null.
        List<SolarSystemTarget> targets = getTinaDocument() != null ? getTinaDocument().getChildren(SolarSystemTarget.class)
                : Collections.singletonList((SolarSystemTarget) getFirstAncestor(SolarSystemTarget.class));
        for (SolarSystemTarget target : targets) {
            if (target != null && target.getUId().equals(object)) {
                return target.getName();
            }
        }
        // If no UId matches, the text is returned unchanged, so a body name such as "JUPITER"
        // passes through.
        return object;
    }

    protected void initializeDomElement(Element element) {
        // Only shown, set fields are saved. The attribute name is the field name without spaces,
        // for example "Object 1" becomes "Object1".
        for (TinaField field : getProperties()) {
            if (field.isSpecified()) {
                element.setAttribute(field.getName().replace(" ", ""), field.getValueAsString());
            }
        }
    }

    public void initializeFromDom(Element element) {
        for (TinaField field : getProperties()) {
            String value = element.getAttributeValue(field.getName().replace(" ", ""));
            // An absent attribute leaves the field at its default, so a window saved without
            // Within stays within.
            if (value != null) {
                field.setValueFromString(value);
            }
        }
    }
}
