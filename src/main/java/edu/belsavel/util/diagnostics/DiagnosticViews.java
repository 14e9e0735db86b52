package edu.belsavel.util.diagnostics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Filtered views of diagnostic collections.
 */
public class DiagnosticViews {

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
