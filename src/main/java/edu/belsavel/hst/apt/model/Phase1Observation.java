/*
 * Models a Phase 1 observation that serves as both an Aladin visit and an exposure group. The
 * constructor builds one AladinPhase1Requirements child and lists its fields after the
 * observation's own target and coordinated parallel flag as the property list. Toggling the flag
 * locks or unlocks the requirements' pattern and then updates it. The target is looked up by name
 * among the document's numbered targets on each call. DOM reading restores the number, both fields
 * and, when present, the requirements.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.apt.model.NumberedTarget;
import edu.belsavel.apt.model.toolinterfaces.aladin.AladinExposureGroup;
import edu.belsavel.apt.model.toolinterfaces.aladin.AladinTarget;
import edu.belsavel.apt.model.toolinterfaces.aladin.AladinVisit;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaBooleanField;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.diagnostics.Diagnostic;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jdom2.Element;

/**
 * An observation of a Phase 1 proposal: its number, target (by name), whether it is a coordinated
 * parallel, and its Aladin requirements (mosaic and parallels), whose fields its form shows.
 */
public class Phase1Observation extends AbstractTinaDocumentElement implements AladinVisit, AladinExposureGroup {

    /**
     * Not final, because initializeFromDom replaces the constructor's number with the saved one.
     */
    private int fNumber;
    /**
     * Holds only the target's name; getTarget resolves it to a target.
     */
    private final ConstrainedString fTarget = new ConstrainedString(this, "Target");
    private final TinaBooleanField fCoordinatedParallel = new TinaBooleanField(this, "Coordinated Parallel", false);
    private final AladinPhase1Requirements fAladinRequirements;

    public Phase1Observation(int number) {
        fNumber = number;
        fAladinRequirements = new AladinPhase1Requirements(this);
        add(fAladinRequirements, false);
        AladinPhase1Requirements r = fAladinRequirements;
        // The three observation choosers, indexes 0 to 2, are listed together with the
        // requirements' detector, aperture, mosaic and orientation fields.
        setProperties(new TinaField[] { fTarget, fCoordinatedParallel, r.getDetectorObject(), r.getApertureObject(), r.getMosaicHeightObject(),
                r.getMosaicWidthObject(), r.getMosaicTileOverlapObject(), r.getAladinOrientationAngle(), r.getObservationChooser(0),
                r.getObservationChooser(1), r.getObservationChooser(2), r.getAladinFAQField() });
        addPropertyChangeListener(fCoordinatedParallel.getName(), new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // The pattern is editable only when the flag is off. updatePattern runs after the
                // change in editability.
                fAladinRequirements.setPatternEditable(!getCoordinatedParallel());
                fAladinRequirements.updatePattern();
            }
        });
    }

    public String getNumber() {
        return Integer.toString(fNumber);
    }

    public Boolean getCoordinatedParallel() {
        // A null or unset flag reads as false.
        return Boolean.TRUE.equals(fCoordinatedParallel.getValue());
    }

    public AladinPhase1Requirements getAladinPhase1Requirements() {
        return fAladinRequirements;
    }

    /** The proposal's target of the chosen name, or null. */
    public AladinTarget getTarget() {
        if (getTinaDocument() == null) {
            return null;
        }
        // The first numbered target whose non-null name equals the chosen name wins. A detached
        // observation, or one with no match, returns null.
        for (NumberedTarget target : getTinaDocument().getChildren(NumberedTarget.class)) {
            if (target.getName() != null && target.getName().equals(fTarget.getValue())) {
                return target;
            }
        }
        return null;
    }

    /** Tells the document's listeners that a diagnostic of the Aladin requirements changed. */
    public void diagnosticChange(Diagnostic oldDiagnostic, Diagnostic newDiagnostic) {
        firePropertyChange(new PropertyChangeEvent(this, "Diagnostics", oldDiagnostic, newDiagnostic), false);
    }

    public String getTypeName() {
        return "Observation";
    }

    public String toString() {
        return "Observation " + fNumber;
    }

    protected void initializeDomElement(Element element) {
        element.setAttribute("Number", getNumber());
        writeFields(element, fTarget, fCoordinatedParallel);
        element.addContent(fAladinRequirements.getDomElement());
    }

    public void initializeFromDom(Element element) {
        // A missing Number attribute gives 0. A missing requirements element leaves the
        // constructor's requirements as they are.
        fNumber = Integer.parseInt(element.getAttributeValue("Number", "0"));
        readFields(element, fTarget, fCoordinatedParallel);
        Element requirements = element.getChild(AladinPhase1Requirements.XMLNAME);
        if (requirements != null) {
            fAladinRequirements.initializeFromDom(requirements);
        }
    }
}
