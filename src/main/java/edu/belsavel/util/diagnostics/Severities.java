package edu.belsavel.util.diagnostics;

import java.util.EnumSet;
import java.util.Set;

/**
 * The severities that a set of diagnostics shows.
 */
public class Severities {

    /** The severities of these diagnostics, each once. */
    public static Set<Severity> getDisplayedSeverities(Iterable<Diagnostic> diagnostics) {
        // EnumSet holds each severity once and iterates in declaration order (ERROR first),
        // whatever order the diagnostics come in.
        Set<Severity> result = EnumSet.noneOf(Severity.class);
        for (Diagnostic d : diagnostics) {
            result.add(d.getSeverity());
        }
        return result;
    }
}
