package edu.belsavel.CoSI;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Runs constraints and tracks what they read. A CoSI value calls {@link #noteRead} when it is read
 * and {@link #noteChange} when it changes; each constraint that read it during its last run is then
 * run again, in priority order, until nothing more changes.
 */
public class Propagator {

    /** Readers of each value: value -> constraints that read it. */
    private static final Map<Object, Set<Constraint>> sReaders = Collections.synchronizedMap(new WeakHashMap<Object, Set<Constraint>>());

    /** Values each constraint read during its last run. */
    private static final Map<Constraint, Set<Object>> sReads = new IdentityHashMap<Constraint, Set<Object>>();

    /**
     * The top is the constraint whose reads are being recorded. It is empty outside a run, so
     * reads made then are not tracked.
     */
    private static final Deque<Constraint> sRunning = new ArrayDeque<Constraint>();

    /** Constraints waiting to run, by priority. */
    private static final TreeMap<Integer, LinkedHashSet<Constraint>> sPending = new TreeMap<Integer, LinkedHashSet<Constraint>>();

    /**
     * Makes propagate non-reentrant. A change made while a constraint runs only queues its
     * readers, and this same loop picks them up.
     */
    private static boolean sPropagating = false;

    /** Queues the constraint and runs the queue unless it is already running. */
    public static synchronized void addConstraint(Constraint c) {
        // The class lock is held for the whole propagation, so reads and changes from other
        // threads wait until it ends.
        enqueue(c);
        propagate();
    }

    private static void enqueue(Constraint c) {
        LinkedHashSet<Constraint> set = sPending.get(c.getPriority());
        if (set == null) {
            set = new LinkedHashSet<Constraint>();
            sPending.put(c.getPriority(), set);
        }
        set.add(c);
    }

    /** Runs pending constraints, lowest priority first, until none is left. */
    private static void propagate() {
        if (sPropagating) {
            return;
        }
        sPropagating = true;
        try {
            int guard = 0;
            // Caps one propagation at 100000 runs, so constraints that keep changing each other
            // stop instead of looping forever. Whatever is still pending stays queued for the next
            // propagation.
            while (!sPending.isEmpty() && guard++ < 100000) {
                Map.Entry<Integer, LinkedHashSet<Constraint>> first = sPending.firstEntry();
                // Takes the oldest queued constraint of the lowest priority. The LinkedHashSet
                // keeps insertion order and ignores a constraint that is already queued.
                Constraint c = first.getValue().iterator().next();
                first.getValue().remove(c);
                if (first.getValue().isEmpty()) {
                    // Empty buckets are removed so that firstEntry always holds a constraint.
                    sPending.remove(first.getKey());
                }
                runNow(c);
            }
        } finally {
            sPropagating = false;
        }
    }

    private static void runNow(Constraint c) {
        // Dependencies are rebuilt on every run, so a value read only in an earlier run no longer
        // triggers this constraint.
        forgetReads(c);
        sRunning.push(c);
        try {
            c.run();
        } catch (RuntimeException e) {
            gov.nasa.gsfc.util.MessageLogger.getInstance().writeError(c, "Constraint " + c + " failed: " + e, false, e);
        } finally {
            sRunning.pop();
        }
    }

    private static void forgetReads(Constraint c) {
        Set<Object> reads = sReads.remove(c);
        if (reads != null) {
            for (Object value : reads) {
                // The entry may already be gone if the value was collected, because sReaders has
                // weak keys.
                Set<Constraint> readers = sReaders.get(value);
                if (readers != null) {
                    readers.remove(c);
                }
            }
        }
    }

    /** Records that the running constraint, if any, read this value. */
    public static synchronized void noteRead(Object value) {
        Constraint c = sRunning.peek();
        if (c == null) {
            return;
        }
        // sReaders looks values up by equals and hashCode, so values that are equal share one
        // reader set.
        Set<Constraint> readers = sReaders.get(value);
        if (readers == null) {
            // Identity sets, so distinct constraints and values are told apart by reference even
            // when they are equal.
            readers = Collections.newSetFromMap(new IdentityHashMap<Constraint, Boolean>());
            sReaders.put(value, readers);
        }
        readers.add(c);
        Set<Object> reads = sReads.get(c);
        if (reads == null) {
            reads = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            sReads.put(c, reads);
        }
        reads.add(value);
    }

    /** Runs again every constraint that read this value. */
    public static synchronized void noteChange(Object value) {
        Set<Constraint> readers = sReaders.get(value);
        if (readers == null || readers.isEmpty()) {
            return;
        }
        // Copied because rerunning the readers changes this set as they forget and record reads.
        for (Constraint c : new ArrayList<Constraint>(readers)) {
            enqueue(c);
        }
        // Runs at once unless a propagation is under way, in which case that loop picks the
        // readers up.
        propagate();
    }
}
