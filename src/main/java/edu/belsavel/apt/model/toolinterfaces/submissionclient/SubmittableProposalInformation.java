package edu.belsavel.apt.model.toolinterfaces.submissionclient;

/**
 * The proposal information as the submission client sees it.
 */
public interface SubmittableProposalInformation {
}
