package edu.belsavel.apt.model.toolinterfaces.submissionclient;

import edu.belsavel.tina.model.TinaDocument;

/**
 * A proposal document that can be submitted.
 */
public interface SubmittableProposal {

    /**
     * The phase that the proposal's TinaDocument records for it.
     */
    TinaDocument.ProposalPhase getProposalPhase();
}
