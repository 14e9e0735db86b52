package edu.belsavel.hst.apt.model;

import edu.belsavel.CoSI.Calculator;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.CoSI.CosiDerivedProperty;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.fields.AutoConstrainedSelection;
import edu.belsavel.tina.model.fields.CosiBooleanField;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * The special requirements of one exposure, a part of the exposure. It owns the exposure's
 * spatial scan, whose fields are its own properties too.
 */
public class ExposureRequirements extends AbstractTinaDocumentElement {

    static final String PCS_GYRO = "Gyro";

    /** SAME POS AS: the number of another exposure of the visit. */
    final AutoConstrainedSelection<String> fSamePosAs = new AutoConstrainedSelection<String>(this, "Same Pos As", false);
    private final CosiBooleanField fShadow = new CosiBooleanField(this, "Shadow", false);
    private final CosiBooleanField fLowSky = new CosiBooleanField(this, "Low Sky", false);
    /** PCS MODE: guiding on guide stars (Fine, the default) or on gyros. */
    final ConstrainedString fPcsMode = new ConstrainedString(this, "PCS Mode", null, new String[] { "Fine", PCS_GYRO });
    /** The visit that the exposure belongs to, directly or through its groups; null when detached. */
    final CosiDerivedProperty<VisitSpecification> fVisit = CosiDerivedProperty.createProperty("Visit of the exposure", null,
            new Calculator<VisitSpecification>() {
                public VisitSpecification calculate() {
                    return (VisitSpecification) getFirstAncestor(VisitSpecification.class);
                }
            });
    private final TinaField[] fOwnFields = { fSamePosAs, fShadow, fLowSky, fPcsMode };
    private final SpatialScan fSpatialScan;

    public ExposureRequirements() {
        setProperties(fOwnFields);
        setLabel("Special Requirements");
        fSpatialScan = new SpatialScan(this);
        add(fSpatialScan, false);
        fSpatialScan.addPropertiesFor(this);
        Cosi.completeInitialization(this, ExposureRequirements.class);
    }

    public ExposureSpecification getParent() {
        return (ExposureSpecification) super.getParent();
    }

    /** SAME POS AS may name any other exposure of the visit. */
    @CosiConstraint
    private void updateSamePosAsChoices() {
        List<String> numbers = new ArrayList<String>();
        VisitSpecification visit = fVisit.get();
        if (visit != null) {
            for (ExposureSpecification exposure : visit.getExposures()) {
                if (exposure != getParent() && exposure.getNumber() != null) {
                    numbers.add(exposure.getNumber());
                }
            }
        }
        fSamePosAs.setLegalValues(numbers);
    }

    /** The exposure that SAME POS AS names, or null. */
    public ExposureSpecification getSamePosAs() {
        VisitSpecification visit = fVisit.get();
        String number = fSamePosAs.get();
        if (visit != null && number != null) {
            for (ExposureSpecification exposure : visit.getExposures()) {
                if (number.equals(exposure.getNumber())) {
                    return exposure;
                }
            }
        }
        return null;
    }

    public SpatialScan getSpatialScan() {
        return fSpatialScan;
    }

    public boolean isSpatialScan() {
        return fSpatialScan.isSpatialScan();
    }

    public void initializeFromDom(Element pElement) {
        super.initializeFromDom(pElement);
        ExposureSpecification.readSavedFields(pElement, fOwnFields);
        Element scan = pElement.getChild("SpatialScan");
        if (scan != null) {
            fSpatialScan.initializeFromDom(scan);
        }
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        writeFields(pElement, fOwnFields);
        if (isSpatialScan()) {
            pElement.addContent(fSpatialScan.getDomElement());
        }
    }

    /**
     * One text per requirement of the exposure, followed by the requirements of the exposure
     * groups passed in (those that begin at this exposure), if any.
     */
    public List<String> getRequirementsAsStrings(List pGroupRequirements) {
        List<String> result = new ArrayList<String>();
        if (fSamePosAs.isSpecified()) {
            result.add("SAME POS AS " + fSamePosAs.get());
        }
        if (Boolean.TRUE.equals(fShadow.get())) {
            result.add("SHADOW");
        }
        if (Boolean.TRUE.equals(fLowSky.get())) {
            result.add("LOW SKY");
        }
        if (fPcsMode.isSpecified()) {
            result.add("PCS MODE " + fPcsMode.get());
        }
        if (pGroupRequirements != null) {
            for (Object requirement : pGroupRequirements) {
                result.add(String.valueOf(requirement));
            }
        }
        return result;
    }
}
