package edu.belsavel.tina.model.fields;

import edu.belsavel.tina.model.TinaField;

/**
 * A field whose value is a tracked CoSI value: a constraint that reads it runs again when it changes.
 */
public interface CosiTinaField<T> extends TinaField<T> {

    /** The value, recorded as a dependency of the running constraint. */
    T get();

    /**
     * Changing the value through set runs again any constraint that read it through get.
     */
    void set(T value);
}
