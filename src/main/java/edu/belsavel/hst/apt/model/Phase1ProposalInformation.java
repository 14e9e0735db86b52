/*
 * Holds the Phase 1 proposal information fields and picks which of them a proposal category shows,
 * always starting with scientific category, keywords and attachment. All fields are saved and
 * loaded whatever the category. The Multi Cycle Treasury flag starts locked and is unlocked only
 * when a loaded proposal has it set. The proprietary period may be "Default", which
 * resolveDefaultProprietaryPeriod turns into a real value by asking the parent
 * HSTProposalInformation. The orbit estimates are held as a separate instance and handed out by
 * getOrbitEstimates.
 */
package edu.belsavel.hst.apt.model;

import java.io.File;

import org.jdom2.Element;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaBooleanField;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.fields.CosiConstrainedSelection;
import edu.belsavel.util.ArrayUtils;

/**
 * The Phase 1 part of the proposal information: science category, keywords, proprietary period,
 * the kind of program and the attached PDF. It owns the orbit estimates.
 */
public class Phase1ProposalInformation extends AbstractTinaDocumentElement {

    /** Size class of a Phase 1 program. */
    public enum Phase1ProposalSize {
        SMALL, MEDIUM, LARGE
    }

    public static final String DEFAULT_PROPRIETARY_PERIOD = "Default";

    protected final ConstrainedString fScientificCategory = new ConstrainedString(this, "Scientific Category", null, new String[] {
        "Solar System", "Exoplanets", "Stellar Physics", "Stellar Populations", "Galaxies", "Massive Black Holes",
        "Intergalactic Medium", "Cosmology"});
    protected final ConstrainedString fKeywords = new ConstrainedString(this, "Keywords");
    protected final ConstrainedString fBudget = new ConstrainedString(this, "Budget");
    protected final ConstrainedString fProprietaryPeriod = new ConstrainedString(this, "Proprietary Period", DEFAULT_PROPRIETARY_PERIOD,
            new String[] {DEFAULT_PROPRIETARY_PERIOD, "0", "3", "6", "12"});
    /**
     * Limited to the three Phase1ProposalSize values; only the GO category lists this field.
     */
    protected final CosiConstrainedSelection<Phase1ProposalSize> fProposalSize = CosiConstrainedSelection.builder(this, "Proposal Size", false)
            .setLegalValues(Phase1ProposalSize.values())
            .build();
    protected final TinaBooleanField fTreasury = new TinaBooleanField(this, "Treasury", Boolean.FALSE);
    protected final TinaBooleanField fCalibProp = new TinaBooleanField(this, "Calibration Program", Boolean.FALSE);
    protected final TinaBooleanField fIsMultiCycleTreasury = new TinaBooleanField(this, "Multi Cycle Treasury", Boolean.FALSE);
    protected final ConstrainedString fAttachment = new ConstrainedString(this, "Attachment");
    private final Phase1OrbitEstimates fOrbitEstimates = new Phase1OrbitEstimates();

    public Phase1ProposalInformation() {
        // MCT can not be chosen in this release; a loaded MCT flag stays editable so it can be cleared.
        fIsMultiCycleTreasury.setEditable(false);
        // Saving and loading both use this full list, whatever the category.
        setProperties(getAllFields().toArray(new TinaField[0]));
    }

    public Phase1OrbitEstimates getOrbitEstimates() {
        return fOrbitEstimates;
    }

    /** The fields asked for this category. */
    public TinaField[] getProperties(String category) {
        // These three are shown for every category.
        TinaField[] common = {fScientificCategory, fKeywords, fAttachment};
        TinaField[] specific;
        if ("GO".equals(category)) {
            specific = new TinaField[] {fProprietaryPeriod, fProposalSize, fTreasury, fCalibProp, fIsMultiCycleTreasury};
        } else if ("SNAP".equals(category)) {
            specific = new TinaField[] {fProprietaryPeriod, fTreasury, fCalibProp};
        } else if ("GO/DD".equals(category)) {
            specific = new TinaField[] {fProprietaryPeriod};
        } else if ("AR".equals(category)) {
            specific = new TinaField[] {fBudget};
        } else {
            specific = new TinaField[0];
        }
        // The common fields come first, then the category's own. SNAP yields scientific category,
        // keywords, attachment, proprietary period, treasury and calibration program. An unknown
        // or null category yields only the first three.
        return (TinaField[]) ArrayUtils.addArrays(common, new TinaField[][] {specific});
    }

    public boolean isMultiCycleTreasury() {
        // A null value counts as false, here and in the two getters below.
        return Boolean.TRUE.equals(fIsMultiCycleTreasury.getValue());
    }

    public boolean getTreasury() {
        return Boolean.TRUE.equals(fTreasury.getValue());
    }

    public boolean getCalibProp() {
        return Boolean.TRUE.equals(fCalibProp.getValue());
    }

    /** The chosen period in months, or "Default"; never null. */
    public String getProprietaryPeriod() {
        String period = fProprietaryPeriod.getValue();
        // A period that was never chosen reads as "Default".
        return period == null ? DEFAULT_PROPRIETARY_PERIOD : period;
    }

    /** The period in effect: the chosen one, or the category's default when "Default" is chosen. */
    public String resolveDefaultProprietaryPeriod() {
        if (DEFAULT_PROPRIETARY_PERIOD.equals(getProprietaryPeriod())) {
            // Works only while this element is attached under an HSTProposalInformation; the cast
            // does not hold for any other parent.
            return ((HSTProposalInformation) getParent()).calculateDefaultProprietaryPeriod();
        }
        return getProprietaryPeriod();
    }

    public Phase1ProposalSize getPhase1ProposalSize() {
        return fProposalSize.getValue();
    }

    public String getScientificCategory() {
        return fScientificCategory.getValue();
    }

    public String getKeywordList() {
        return fKeywords.getValue();
    }

    public String getBudget() {
        return fBudget.getValue();
    }

    /** The attached PDF, or null. */
    public File getAttachment() {
        // The stored path becomes a File, and nothing here checks that the file exists.
        return fAttachment.getValue() == null ? null : new File(fAttachment.getValue());
    }

    public String getTypeName() {
        return "Phase 1 Information";
    }

    protected void initializeDomElement(Element element) {
        writeFields(element, getProperties());
    }

    public void initializeFromDom(Element element) {
        readFields(element, getProperties());
        // Nothing here locks the flag again, so once loading unlocks it, it stays editable even
        // after it is cleared.
        if (isMultiCycleTreasury()) {
            fIsMultiCycleTreasury.setEditable(true);
        }
    }
}
