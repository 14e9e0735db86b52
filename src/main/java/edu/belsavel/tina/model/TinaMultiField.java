package edu.belsavel.tina.model;

/**
 * A field made of several fields (a row of values edited together).
 */
public interface TinaMultiField extends TinaField {
}
