package edu.belsavel.util.diagnostics;

/**
 * Something that diagnostics can be attached to: a document element or a field.
 */
public interface Diagnosable {

    /** The key under which this object holds the diagnostic. */
    Object getDiagnosticKey(Diagnostic diagnostic);
}
