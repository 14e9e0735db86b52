package edu.belsavel.hst.apt.model.toolinterfaces.orbitplanner;

/**
 * A fixed target as the orbit planner sees it.
 */
public interface OpFixedTarget {
}
