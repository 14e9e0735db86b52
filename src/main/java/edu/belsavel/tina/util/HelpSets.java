package edu.belsavel.tina.util;

/**
 * The help sets that help topics belong to.
 */
public enum HelpSets {
    /** The Call for Proposals (Phase I) help. */
    CP,
    /** The Phase II instructions help. */
    PII_INSTR
}
