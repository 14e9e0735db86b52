package edu.belsavel.apt.model;

import edu.belsavel.apt.model.toolinterfaces.aladin.AladinTarget;

/**
 * Anything an exposure can point at: a numbered target of the proposal or a predefined one.
 */
public interface Target extends AladinTarget {

    String getName();

    /** True for an internal (calibration) target; the proposal's own targets are external. */
    default boolean isInternal() {
        return false;
    }
}
