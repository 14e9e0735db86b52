/*
 * An immutable record: the constructor sets every field once, and they are only read back. The
 * severity constants are aliases of the Severity values. The key names the slot the diagnostic
 * fills on its target, so DiagnosticManager replaces a diagnostic with another that has the same
 * target and key.
 */
package edu.belsavel.util.diagnostics;

/**
 * One problem found in a document: where it is, who raised it, how serious it is and what it says.
 */
public class Diagnostic {

    public static final Severity HEALTHSAFETY = Severity.HEALTHSAFETY;
    public static final Severity ERROR = Severity.ERROR;
    public static final Severity WARNING = Severity.WARNING;

    private final Diagnosable fDiagnosable;
    private final Object fKey;
    /**
     * Any object. DiagnosticConstraint passes itself, and DiagnosticViews reads a String source as
     * a tool name.
     */
    private final Object fSource;
    private final Severity fSeverity;
    private final String fText;
    private final String fExplanation;

    public Diagnostic(Diagnosable diagnosable, Object key, Object source, Severity severity, String text, String explanation) {
        fDiagnosable = diagnosable;
        fKey = key;
        fSource = source;
        fSeverity = severity;
        fText = text;
        fExplanation = explanation;
    }

    public Diagnosable getDiagnosable() {
        return fDiagnosable;
    }

    public Object getKey() {
        return fKey;
    }

    public Object getSource() {
        return fSource;
    }

    public Severity getSeverity() {
        return fSeverity;
    }

    public String getText() {
        return fText;
    }

    public String getExplanation() {
        return fExplanation;
    }

    public String toString() {
        return fSeverity + ": " + fText;
    }
}
