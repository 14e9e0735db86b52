package edu.belsavel.hst.apt.model;

import edu.belsavel.util.diagnostics.DiagnosticConstraintTextSource;
import edu.belsavel.util.diagnostics.Severity;

/**
 * The texts of the HST diagnostic constraints.
 */
public enum HstExposureDiagTextSource implements DiagnosticConstraintTextSource {

    MCT_PROGRAM_SIZE("A Multi-Cycle Treasury program needs at least 450 primary orbits this cycle.", null, Severity.WARNING);

    private final String fText;
    private final String fExplanation;
    private final Severity fSeverity;

    private HstExposureDiagTextSource(String text, String explanation, Severity severity) {
        fText = text;
        fExplanation = explanation;
        fSeverity = severity;
    }

    public String getDiagText() {
        return fText;
    }

    public String getDiagExplanation() {
        return fExplanation;
    }

    public Severity getSeverity() {
        return fSeverity;
    }
}
