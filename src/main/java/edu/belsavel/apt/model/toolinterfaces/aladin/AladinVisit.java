package edu.belsavel.apt.model.toolinterfaces.aladin;

/**
 * A visit as the Aladin viewer sees it.
 */
public interface AladinVisit {
}
