package edu.belsavel.apt.model;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.UUID;

import org.jdom2.Element;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.apt.model.solarsystem.MovingTargetSpecification;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * A solar system (moving) target: a description keyword and text, and up to three levels that
 * place it, each given as text such as "STD=JUPITER" or "TYPE=COMET, Q=1.2, E=0.9, ...". The
 * type of each level is derived from its text.
 */
public abstract class SolarSystemTarget extends NumberedTarget {

    protected final ConstrainedString fKeyword = new ConstrainedString(this, "Keyword");
    protected final ConstrainedString fSSTextDescription = new ConstrainedString(this, "Description");
    protected final ConstrainedString fLevel1Type = new ConstrainedString(this, "Level 1 Type");
    protected final ConstrainedString fLevel1 = new ConstrainedString(this, "Level 1");
    protected final ConstrainedString fLevel2Type = new ConstrainedString(this, "Level 2 Type");
    protected final ConstrainedString fLevel2 = new ConstrainedString(this, "Level 2");
    protected final ConstrainedString fLevel3Type = new ConstrainedString(this, "Level 3 Type");
    protected final ConstrainedString fLevel3 = new ConstrainedString(this, "Level 3");

    /** True while the MOSS products written last still describe this target; any change clears it. */
    protected boolean fMossUpToDate = false;

    /** The identity that windows use to refer to this target; it is saved with the target. */
    private String fUId = UUID.randomUUID().toString();

    protected SolarSystemTarget() {
        // The level types are derived from the level texts, so they are not edited directly.
        fLevel1Type.setEditable(false);
        fLevel2Type.setEditable(false);
        fLevel3Type.setEditable(false);
        // Kept last in the constructor, after every field and setting above is in place, for this
        // class's Cosi constraints such as deriveLevelTypes.
        Cosi.completeInitialization(this, SolarSystemTarget.class);
    }

    @CosiConstraint
    private void deriveLevelTypes() {
        fLevel1Type.setValue(MovingTargetSpecification.getType(fLevel1.get()));
        fLevel2Type.setValue(MovingTargetSpecification.getType(fLevel2.get()));
        fLevel3Type.setValue(MovingTargetSpecification.getType(fLevel3.get()));
    }

    public boolean isMossUpToDate() {
        return fMossUpToDate;
    }

    public String getUId() {
        return fUId;
    }

    public String getKeyword() {
        return fKeyword.getValue();
    }

    public String getSSTextDescription() {
        return fSSTextDescription.getValue();
    }

    public String getLevel1() {
        return fLevel1.getValue();
    }

    public String getLevel2() {
        return fLevel2.getValue();
    }

    public String getLevel3() {
        return fLevel3.getValue();
    }

    /** The level texts; with multiLine false, line breaks become ", " so that each is one line. */
    public String getLevel1(boolean multiLine) {
        return levelText(getLevel1(), multiLine);
    }

    public String getLevel2(boolean multiLine) {
        return levelText(getLevel2(), multiLine);
    }

    public String getLevel3(boolean multiLine) {
        return levelText(getLevel3(), multiLine);
    }

    private static String levelText(String text, boolean multiLine) {
        // Trims first so no separator is added at either end. Each line break, with any comma and
        // spaces around it, becomes ", ": "STD=JUPITER,\n Q=1" gives "STD=JUPITER, Q=1". Null
        // stays null.
        return multiLine || text == null ? text : text.trim().replaceAll("\\s*,?\\s*\\n\\s*", ", ");
    }

    /** The parsed levels, each null when it is empty or of no known type. */
    public MovingTargetSpecification getLevel1Specification() {
        return MovingTargetSpecification.parse(getLevel1());
    }

    public MovingTargetSpecification getLevel2Specification() {
        return MovingTargetSpecification.parse(getLevel2());
    }

    public MovingTargetSpecification getLevel3Specification() {
        return MovingTargetSpecification.parse(getLevel3());
    }

    /** The short form of an uncertainty unit, as the text outputs write it. */
    public String getOutputAbbreviationUnits(String units) {
        // Units without a short form, and null, are returned unchanged.
        if ("Secs".equals(units)) {
            return "SEC";
        } else if ("Kilometers".equals(units)) {
            return "KM";
        } else if ("Arcsec".equals(units)) {
            return "ARCSEC";
        }
        return units;
    }

    /** Called after a copy of this target was made: the copy gets an identity of its own. */
    public void updateAfterCloning(TinaDocumentElement clone) {
        ((SolarSystemTarget) clone).fUId = UUID.randomUUID().toString();
    }

    /** Children of the type, including those inside the target's parts (its windows). */
    public <T> List<T> getChildren(Class<T> type, Object filter) {
        // Starts with the direct children, then adds matches from inside each child. Every child
        // returned for the filter must be a TinaDocumentElement for the cast below.
        List<T> result = super.getChildren(type, filter);
        for (Object child : getChildren(filter)) {
            result.addAll(((TinaDocumentElement) child).getChildren(type, filter));
        }
        return result;
    }

    public void firePropertyChange(PropertyChangeEvent event, boolean markChanged) {
        // Only changes marked as changes clear the flag. It is cleared before listeners hear of
        // the change.
        if (markChanged) {
            fMossUpToDate = false;
        }
        super.firePropertyChange(event, markChanged);
    }

    protected String getDomName() {
        return "SolarSystemTarget";
    }

    protected void initializeDomElement(Element element) {
        super.initializeDomElement(element);
        // Saved so that references from windows still match after the file is read back.
        element.setAttribute("UId", fUId);
        // The level types are not written; they are derived again from the level texts.
        writeFields(element, fKeyword, fSSTextDescription, fLevel1, fLevel2, fLevel3);
    }

    public void initializeFromDom(Element element) {
        super.initializeFromDom(element);
        // A file without a UId keeps the random identity made at construction.
        if (element.getAttributeValue("UId") != null) {
            fUId = element.getAttributeValue("UId");
        }
        readFields(element, fKeyword, fSSTextDescription, fLevel1, fLevel2, fLevel3);
    }
}
