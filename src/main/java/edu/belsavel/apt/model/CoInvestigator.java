package edu.belsavel.apt.model;

import javax.swing.Icon;

import edu.belsavel.tina.model.TinaBooleanField;
import edu.belsavel.tina.model.TinaDocument;

/**
 * A co-investigator of the proposal. Membership of ESA is asked in Phase 1 only.
 */
public class CoInvestigator extends Investigator {

    /** The tree and action icon; no image ships with the program. */
    public static final Icon ICON = null;

    protected final TinaBooleanField fESAMember = new TinaBooleanField(this, "ESA Member");

    public CoInvestigator() {
        // Editable in Phase 1 only.
        fESAMember.setLegalMode(TinaDocument.ProposalPhase.PHASE1MODE);
        // The Investigator constructor runs first, so this field is appended after the name,
        // institution and contact fields.
        addProperty(fESAMember);
    }

    /** True, false, or null when not answered. */
    public Boolean getESAMember() {
        return fESAMember.getValue();
    }

    public String getInvestigatorType() {
        return "CoI";
    }

    public String getTypeName() {
        return "Co-Investigator";
    }

    protected String getDomName() {
        return "CoInvestigator";
    }
}
