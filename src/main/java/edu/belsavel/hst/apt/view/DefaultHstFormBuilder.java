package edu.belsavel.hst.apt.view;

import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * The form of an element that needs no layout of its own: one row for each of its properties.
 */
public class DefaultHstFormBuilder extends HstFormBuilder<TinaDocumentElement> {
}
