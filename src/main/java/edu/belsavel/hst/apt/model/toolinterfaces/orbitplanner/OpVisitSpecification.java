package edu.belsavel.hst.apt.model.toolinterfaces.orbitplanner;

/**
 * A visit as the orbit planner sees it.
 */
public interface OpVisitSpecification {
}
