/*
 * Turns a boolean condition into one diagnostic. Each run evaluates isDiagNeeded, builds the text,
 * explanation and severity only when they are needed, and hands all of it to DiagnosticManager,
 * which adds, updates or removes the entry. The constraint passes itself as both key and source,
 * so each instance owns one slot on its target.
 */
package edu.belsavel.util.diagnostics;

import java.text.MessageFormat;

import edu.belsavel.CoSI.Constraint;

/**
 * A constraint that raises its diagnostic on its target while {@link #isDiagNeeded()} is true, and
 * clears it otherwise.
 */
public abstract class DiagnosticConstraint extends Constraint {

    private final DiagnosticConstraintTextSource fTextSource;
    private final Diagnosable fTarget;
    private final Severity fSeverity;

    public DiagnosticConstraint(DiagnosticConstraintTextSource textSource, Diagnosable target) {
        this(textSource, target, null);
    }

    public DiagnosticConstraint(DiagnosticConstraintTextSource textSource, Diagnosable target, Severity severity) {
        super(target, "Diagnostic " + textSource);
        fTextSource = textSource;
        fTarget = target;
        fSeverity = severity;
    }

    public abstract boolean isDiagNeeded();

    /** The arguments of the message format; null means none. */
    public Object[] getDiagStringArgs() {
        return null;
    }

    protected DiagnosticConstraintTextSource getTextSource() {
        return fTextSource;
    }

    public void run() {
        boolean needed = isDiagNeeded();
        String text = null;
        String explanation = null;
        // A severity given to the constructor wins. Null means the text source's severity, which
        // is looked up only when the diagnostic is needed.
        Severity severity = fSeverity;
        if (needed) {
            DiagnosticConstraintTextSource source = getTextSource();
            Object[] args = getDiagStringArgs();
            // For example, the pattern "{0} is too long" with args {"Title"} gives "Title is too
            // long".
            text = args == null ? source.getDiagText() : MessageFormat.format(source.getDiagText(), args);
            explanation = source.getDiagExplanation();
            if (severity == null) {
                severity = source.getSeverity();
            }
        }
        DiagnosticManager.ensureDiagnostic(fTarget, this, this, severity, text, explanation, needed);
    }
}
