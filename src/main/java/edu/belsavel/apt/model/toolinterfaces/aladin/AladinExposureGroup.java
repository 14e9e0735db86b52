package edu.belsavel.apt.model.toolinterfaces.aladin;

/**
 * A group of exposures (a pattern or a parallel group) as the Aladin viewer sees it.
 */
public interface AladinExposureGroup {
}
