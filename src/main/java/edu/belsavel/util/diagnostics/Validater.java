package edu.belsavel.util.diagnostics;

/**
 * A check of one element: whenever one of the named properties of its element changes, the element
 * asks {@link #requiresDiagnostic} and raises or clears the diagnostic on {@link #objectForDiagnostic}.
 */
public abstract class Validater {

    public static final Severity ERROR = Severity.ERROR;
    public static final Severity WARNING = Severity.WARNING;

    private final String[] fPropertyNames;
    private final String fShortText;
    private final String fLongText;
    private final Severity fSeverity;
    /** Where the diagnostic of each checked element was last put. */
    private final java.util.Map<Diagnosable, Diagnosable> fLastTargets = new java.util.WeakHashMap<Diagnosable, Diagnosable>();

    public Validater(String[] propertyNames, String text, Severity severity) {
        this(propertyNames, text, null, severity);
    }

    public Validater(String[] propertyNames, String shortText, String longText, Severity severity) {
        fPropertyNames = propertyNames;
        fShortText = shortText;
        fLongText = longText;
        fSeverity = severity;
    }

    protected abstract boolean requiresDiagnostic(Diagnosable candidate);

    protected Diagnosable objectForDiagnostic(Diagnosable candidate) {
        return candidate;
    }

    /** True when a change of this property must re-run the check. */
    public boolean watches(String propertyName) {
        // With null property names no change re-runs the check.
        if (fPropertyNames == null) {
            return false;
        }
        for (String name : fPropertyNames) {
            if (name.equals(propertyName)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the check on the element and raises or clears the diagnostic. */
    public void validate(Diagnosable candidate) {
        boolean needed = requiresDiagnostic(candidate);
        Diagnosable target = objectForDiagnostic(candidate);
        // Remembers the new target. When objectForDiagnostic moves the diagnostic or returns null,
        // the previous target's diagnostic is cleared first, so it never stays on two targets.
        Diagnosable last = fLastTargets.put(candidate, target);
        if (last != null && last != target) {
            DiagnosticManager.ensureDiagnostic(last, this, this, fSeverity, null, null, false);
        }
        if (target != null) {
            // When needed is false, the same call clears the diagnostic.
            DiagnosticManager.ensureDiagnostic(target, this, this, fSeverity, fShortText, fLongText, needed);
        }
    }
}
