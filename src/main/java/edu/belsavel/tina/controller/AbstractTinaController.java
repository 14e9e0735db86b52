package edu.belsavel.tina.controller;

import edu.belsavel.util.view.TinaOptionPane;

/**
 * The base of the program's controllers: the run mode that the whole program shares.
 */
public abstract class AbstractTinaController {

    /** True when the program runs without a user: batch work, or no display. */
    public static boolean isBatchMode() {
        // The answer is static and comes from TinaOptionPane, so every controller sees the same
        // run mode.
        return TinaOptionPane.isBatchMode();
    }
}
