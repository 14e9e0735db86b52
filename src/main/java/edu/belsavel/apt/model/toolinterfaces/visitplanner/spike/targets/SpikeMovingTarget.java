package edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.targets;

/**
 * A moving target as the visit planner's scheduler sees it.
 */
public interface SpikeMovingTarget {
}
