package edu.belsavel.hst.apt.model.toolinterfaces.orbitplanner;

/**
 * The proposal information as the orbit planner sees it.
 */
public interface OpProposalInformation {
}
