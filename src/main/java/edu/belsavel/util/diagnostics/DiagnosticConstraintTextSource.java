package edu.belsavel.util.diagnostics;

/**
 * The text of a diagnostic that a {@link DiagnosticConstraint} raises: a message format and its severity.
 */
public interface DiagnosticConstraintTextSource {

    /** The message, a {@link java.text.MessageFormat} pattern over the constraint's arguments. */
    String getDiagText();

    /** The longer explanation, or null. */
    String getDiagExplanation();

    /**
     * Used only when the constraint was built without a severity of its own.
     */
    Severity getSeverity();
}
