/*
 * Keeps a target's flux values as three fields registered as this element's properties, so
 * readFields and writeFields handle them as one group. Values go in as text or objects and come
 * back out as objects, strings and the formatted text-output forms. They round-trip through a
 * "Fluxes" child: initializeDomElement writes it into the target's element, and initializeFromDom
 * reads it back, tolerating its absence. updateFluxHelpTags points every field at one help topic
 * in Phase 1 and another in any other phase.
 */
package edu.belsavel.hst.apt.model;

import org.jdom2.Element;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.util.HelpSets;

/**
 * The fluxes of a target: its V magnitude with uncertainty and other fluxes as free text. It is
 * saved as a "Fluxes" child of the target's element.
 */
public class HstFluxInformation extends AbstractTinaDocumentElement {

    private final ConstrainedDouble fMagnitude = new ConstrainedDouble(this, "V Magnitude");
    /**
     * The uncertainty must lie between 0 and Double.MAX_VALUE, so negative values are out of
     * range; the magnitude is given no bounds.
     */
    private final ConstrainedDouble fMagnitudeUncertainty = new ConstrainedDouble(this, "V Magnitude Uncertainty", null, 0, Double.MAX_VALUE);
    private final ConstrainedString fFluxes = new ConstrainedString(this, "Other Fluxes");

    public HstFluxInformation() {
        // Registering the fields here is what lets getProperties() feed them to readFields,
        // writeFields, the help-tag loop and HstGenericTarget's property list.
        setProperties(new TinaField[] {fMagnitude, fMagnitudeUncertainty, fFluxes});
    }

    public void updateFluxHelpTags(TinaDocument.ProposalPhase phase) {
        // Any phase other than PHASE1MODE, null included, gets the FTAR_Flux tag with
        // HelpSets.PII_INSTR.
        boolean phase1 = phase == TinaDocument.ProposalPhase.PHASE1MODE;
        for (TinaField field : getProperties()) {
            field.setHelpSetAndTag(phase1 ? "TARGET_FLUX" : "FTAR_Flux", phase1 ? HelpSets.CP : HelpSets.PII_INSTR);
        }
    }

    public String getFluxes() {
        return fFluxes.getValue();
    }

    public void setFluxes(String fluxes) {
        fFluxes.setValue(fluxes);
    }

    public Double getMagnitude() {
        return fMagnitude.getValue();
    }

    public String getMagnitudeString() {
        return fMagnitude.getValueAsString();
    }

    public void setMagnitude(String magnitude) {
        fMagnitude.setValueFromString(magnitude);
    }

    public void setMagnitude(Double magnitude) {
        fMagnitude.setValue(magnitude);
    }

    public Double getMagnitudeUncertainty() {
        return fMagnitudeUncertainty.getValue();
    }

    public String getMagnitudeUncertaintyString() {
        return fMagnitudeUncertainty.getValueAsString();
    }

    public void setMagnitudeUncertainty(String uncertainty) {
        fMagnitudeUncertainty.setValueFromString(uncertainty);
    }

    public String getMagnitudePropertyName() {
        return fMagnitude.getName();
    }

    public String getMagnitudeUncertaintyPropertyName() {
        return fMagnitudeUncertainty.getName();
    }

    /** "V=13.5 +/- 0.2" for the text outputs; null without a magnitude. */
    public String getPropFileMagnitude() {
        if (getMagnitude() == null) {
            return null;
        }
        // A magnitude of 13.5 with no uncertainty gives "V=13.5". Adding an uncertainty of 0.2
        // gives "V=13.5 +/- 0.2", with the digits taken from getValueAsString.
        return "V=" + getMagnitudeString() + (getMagnitudeUncertainty() == null ? "" : " +/- " + getMagnitudeUncertaintyString());
    }

    public String getPropFileFluxes() {
        return getFluxes();
    }

    /** Reads the fields from the "Fluxes" element, which may be null. */
    public void initializeFromDom(Element fluxes) {
        // A target saved without a Fluxes child keeps its current field values instead of failing.
        if (fluxes != null) {
            readFields(fluxes, getProperties());
        }
    }

    /** Adds the "Fluxes" element to the target's element. */
    public void initializeDomElement(Element target) {
        Element fluxes = new Element("Fluxes");
        // The Fluxes child is added whatever the field values are, empty ones included.
        writeFields(fluxes, getProperties());
        target.addContent(fluxes);
    }
}
