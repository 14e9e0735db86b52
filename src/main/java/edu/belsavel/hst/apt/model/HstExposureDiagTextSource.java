/*
 * Lists the HST diagnostic messages and returns them through the DiagnosticConstraintTextSource
 * getters. Each message pairs a text with an explanation (null when there is none) and a severity.
 * The texts keep numbered placeholders, so whatever reports a diagnostic must supply the arguments
 * by position.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.util.diagnostics.DiagnosticConstraintTextSource;
import edu.belsavel.util.diagnostics.Severity;

/**
 * The texts of the HST diagnostic constraints.
 */
public enum HstExposureDiagTextSource implements DiagnosticConstraintTextSource {

    MCT_PROGRAM_SIZE("A Multi-Cycle Treasury program needs at least 450 primary orbits this cycle.", null, Severity.WARNING),
    /**
     * In both range pairs the lower bound is {1} and the upper bound {2}. So a MINBAD text skips
     * {2} and a MAXBAD text skips {1}, while {0} leads each text.
     */
    SPATIAL_SCAN_RANGECHECK_RANGE_MINBAD("{0} must be greater than {1} arcsec/sec.", null, Severity.ERROR),
    SPATIAL_SCAN_RANGECHECK_RANGE_MAXBAD("{0} may be at most {2} arcsec/sec when guiding with {3}.",
            "The largest scan rate depends on the guiding mode (PCS MODE Gyro or FGS).", Severity.ERROR),
    SPATIAL_SCAN_LINESEP_RANGE_MINBAD("{0} may not be less than {1} arcsec.", null, Severity.ERROR),
    SPATIAL_SCAN_LINESEP_RANGE_MAXBAD("{0} may be at most {2} arcsec at this scan rate.",
            "The largest line separation grows with the scan rate.", Severity.ERROR),
    SPATIAL_SCAN_LINESEP_NORANGE_MINBAD("{0} may not be negative.", null, Severity.ERROR);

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
