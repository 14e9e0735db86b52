/*
 * Keeps a static map from each target, matched by identity, to its diagnostics by key in insertion
 * order. ensureDiagnostic changes the map under its lock. Then, outside the lock, it notes the
 * change to the propagator and tells each listener. getDiagnostics notes a read and returns a
 * copy.
 */
package edu.belsavel.util.diagnostics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import edu.belsavel.CoSI.Propagator;

/**
 * Holds the live diagnostics of every object, and tells listeners when they change.
 */
public class DiagnosticManager {

    /** Told of each diagnostic that appears (old null), goes (new null) or changes. */
    public interface DiagnosticListener {
        void diagnosticChanged(Diagnosable target, Diagnostic oldDiagnostic, Diagnostic newDiagnostic);
    }

    private static final Map<Diagnosable, Map<Object, Diagnostic>> sDiagnostics = new IdentityHashMap<Diagnosable, Map<Object, Diagnostic>>();

    private static final List<DiagnosticListener> sListeners = new ArrayList<DiagnosticListener>();

    /**
     * Adds or updates the (target, key) diagnostic when present is true; removes it otherwise.
     */
    public static void ensureDiagnostic(Diagnosable target, Object key, Object source, Severity severity, String text, String explanation, boolean present) {
        Diagnostic old;
        Diagnostic now = null;
        synchronized (sDiagnostics) {
            Map<Object, Diagnostic> diags = sDiagnostics.get(target);
            old = diags == null ? null : diags.get(key);
            if (present) {
                // A diagnostic with the same severity, text and explanation is left alone: no new
                // object, no change note and no listener call.
                if (old != null && old.getSeverity() == severity && eq(old.getText(), text) && eq(old.getExplanation(), explanation)) {
                    return;
                }
                if (diags == null) {
                    diags = new LinkedHashMap<Object, Diagnostic>();
                    sDiagnostics.put(target, diags);
                }
                now = new Diagnostic(target, key, source, severity, text, explanation);
                diags.put(key, now);
            } else {
                if (old == null) {
                    return;
                }
                diags.remove(key);
                // An emptied inner map is dropped, so a target in the map always has at least one
                // diagnostic.
                if (diags.isEmpty()) {
                    sDiagnostics.remove(target);
                }
            }
        }
        // Reached only after a real add, change or removal, and only once the lock is released, so
        // listener work does not hold up other threads that read or change diagnostics.
        Propagator.noteChange(target);
        // The copy lets a listener add listeners during the call; any listener added that way is
        // not told of this change.
        for (DiagnosticListener l : new ArrayList<DiagnosticListener>(sListeners)) {
            l.diagnosticChanged(target, old, now);
        }
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The live diagnostics of this object (a tracked read). */
    public static Collection<Diagnostic> getDiagnostics(Diagnosable target) {
        Propagator.noteRead(target);
        synchronized (sDiagnostics) {
            Map<Object, Diagnostic> diags = sDiagnostics.get(target);
            // A copy, so the caller can keep it while diagnostics change.
            return diags == null ? Collections.<Diagnostic>emptyList() : new ArrayList<Diagnostic>(diags.values());
        }
    }

    public static void addDiagnosticListener(DiagnosticListener l) {
        sListeners.add(l);
    }
}
