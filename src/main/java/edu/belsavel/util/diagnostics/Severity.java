package edu.belsavel.util.diagnostics;

/**
 * How serious a diagnostic is.
 */
public enum Severity {
    /**
     * Declaration order is the iteration order of EnumSet and the order of compareTo, so
     * reordering changes how severity sets are listed.
     */
    ERROR, WARNING, INFORMATION, HEALTHSAFETY
}
