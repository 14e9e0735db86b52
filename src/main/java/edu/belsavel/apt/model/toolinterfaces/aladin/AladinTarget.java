package edu.belsavel.apt.model.toolinterfaces.aladin;

/**
 * A target as the Aladin viewer sees it.
 */
public interface AladinTarget {
}
