package edu.belsavel.hst.apt.model;

import java.util.ArrayList;
import java.util.List;

import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Propagator;
import edu.belsavel.apt.model.BelsavelProposalInformation;
import edu.belsavel.apt.model.CoInvestigator;
import edu.belsavel.apt.model.PrincipalInvestigator;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaDocument;

/**
 * The HST principal investigator. In Phase 1 a co-investigator may be named as the US Admin CoI;
 * the choices are the full names of the proposal's co-investigators.
 */
public class HstPrincipalInvestigator extends PrincipalInvestigator {

    protected final ConstrainedString fAdminCoI = new ConstrainedString(this, "US Admin CoI");

    public HstPrincipalInvestigator() {
        // The field is tied to Phase 1 mode.
        fAdminCoI.setLegalMode(TinaDocument.ProposalPhase.PHASE1MODE);
        addProperty(fAdminCoI);
        // Rerun as the co-investigators change, so the choices follow their full names; two
        // co-investigators sharing a name give the same choice twice.
        Propagator.addConstraint(new Constraint(this, "US Admin CoI choices") {
            public void run() {
                List<String> names = new ArrayList<String>();
                for (CoInvestigator coI : getCoInvestigators()) {
                    names.add(coI.getFullName());
                }
                fAdminCoI.setLegalValues(names);
            }
        });
    }

    private List<CoInvestigator> getCoInvestigators() {
        // Without a BelsavelProposalInformation parent the list is empty, so there are no choices
        // and no admin.
        return getParent() instanceof BelsavelProposalInformation
                ? ((BelsavelProposalInformation) getParent()).getCoInvestigators() : new ArrayList<CoInvestigator>();
    }

    /** The co-investigator chosen as US Admin CoI, or null. */
    public CoInvestigator getAdminCoI() {
        // By full name, so the first co-investigator wins when two share one.
        for (CoInvestigator coI : getCoInvestigators()) {
            if (fAdminCoI.getValue() != null && fAdminCoI.getValue().equals(coI.getFullName())) {
                return coI;
            }
        }
        return null;
    }
}
