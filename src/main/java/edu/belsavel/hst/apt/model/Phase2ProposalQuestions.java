package edu.belsavel.hst.apt.model;

/**
 * The answers to the Phase 2 questions about the program.
 */
public interface Phase2ProposalQuestions {

    /**
     * ProposalQuestions implements this and returns itself as its Phase 2 view.
     */
    String getObservingDescription();

    String getCalibrationJustification();

    String getAdditionalComments();
}
