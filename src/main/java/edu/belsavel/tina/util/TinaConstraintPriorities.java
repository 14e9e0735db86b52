package edu.belsavel.tina.util;

/**
 * Brackets code that needs every constraint to run at once. The propagator already runs constraints
 * synchronously, so there is nothing to switch.
 */
public class TinaConstraintPriorities {

    /**
     * Empty, like enableBatchPriorities, so paired calls have no effect.
     */
    public static void disableBatchPriorities() {
    }

    public static void enableBatchPriorities() {
    }
}
