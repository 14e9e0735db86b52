package edu.belsavel.hst.apt.model;

/**
 * The field modes that follow the proposal's availability, plus the Program Coordinator mode.
 */
public enum ProposalModes {
    SUPPORTED, GO_SURVEY, AVAILABLE, RESTRICTED, PC_ONLY
}
