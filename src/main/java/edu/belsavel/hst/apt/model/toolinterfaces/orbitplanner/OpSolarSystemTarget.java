package edu.belsavel.hst.apt.model.toolinterfaces.orbitplanner;

/**
 * A solar system target as the orbit planner sees it.
 */
public interface OpSolarSystemTarget {
}
