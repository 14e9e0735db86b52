package edu.belsavel.apt.model;

import edu.belsavel.tina.model.TinaDocument;

/**
 * A proposal document: its proposal information, targets and observations.
 */
public abstract class ProposalSpecification extends TinaDocument {

    public abstract BelsavelProposalInformation getProposalInformation();

    /** True for a pure-parallel proposal. */
    public boolean isPureParallel() {
        // Needs the subclass to return proposal information; a null one makes this call throw.
        return getProposalInformation().getPureParallelProposal();
    }
}
