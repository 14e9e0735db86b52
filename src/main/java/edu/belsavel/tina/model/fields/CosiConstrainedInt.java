/*
 * Tracked integer field; the range check comes from CosiConstrainedComparable, and this class adds
 * parsing and a primitive setter.
 */
package edu.belsavel.tina.model.fields;

import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * A tracked integer field with an optional range.
 */
public class CosiConstrainedInt extends CosiConstrainedComparable<Integer> {

    public CosiConstrainedInt(TinaDocumentElement container, String name, boolean required, Integer min, Integer max) {
        super(container, name, required, min, max);
    }

    protected Integer parse(String text) {
        // Text such as "2.0" makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(text);
    }

    /**
     * Autoboxes the int and delegates to setValue.
     */
    public void set(int value) {
        setValue(value);
    }
}
