package edu.belsavel.hst.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.fields.CosiBooleanField;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * The special requirements of one exposure, a part of the exposure.
 */
public class ExposureRequirements extends AbstractTinaDocumentElement {

    private final ConstrainedString fSamePosAs = new ConstrainedString(this, "Same Pos As");
    private final CosiBooleanField fShadow = new CosiBooleanField(this, "Shadow", false);
    private final CosiBooleanField fLowSky = new CosiBooleanField(this, "Low Sky", false);

    public ExposureRequirements() {
        setProperties(new TinaField[] { fSamePosAs, fShadow, fLowSky });
        setLabel("Special Requirements");
    }

    public ExposureSpecification getParent() {
        return (ExposureSpecification) super.getParent();
    }

    public void initializeFromDom(Element pElement) {
        super.initializeFromDom(pElement);
        readFields(pElement, getProperties());
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        writeFields(pElement, getProperties());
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
        if (pGroupRequirements != null) {
            for (Object requirement : pGroupRequirements) {
                result.add(String.valueOf(requirement));
            }
        }
        return result;
    }
}
