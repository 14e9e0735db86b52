package edu.belsavel.util.diagnostics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Filtered views of diagnostic collections.
 */
public class DiagnosticViews {

    /** The name of the tool that raised the diagnostic (a source given as a name), or null. */
    public static String getDiagnosticSourceName(Diagnostic diagnostic) {
        return diagnostic.getSource() instanceof String ? (String) diagnostic.getSource() : null;
    }

    /**
     * Keeps the diagnostics whose severity is among those given, in their iteration order. With no
     * severities the result is empty. The result is a new list, so changing it leaves the input
     * alone.
     */
    public static Collection<Diagnostic> toCollectionRetainingSeverities(Collection<Diagnostic> diagnostics, Severity... severities) {
        List<Severity> keep = Arrays.asList(severities);
        List<Diagnostic> result = new ArrayList<Diagnostic>();
        for (Diagnostic d : diagnostics) {
            if (keep.contains(d.getSeverity())) {
                result.add(d);
            }
        }
        return result;
    }
}
