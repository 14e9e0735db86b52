/*
 * Tracked real-number field; the range check and its diagnostic come from
 * CosiConstrainedComparable, and this class only adds parsing.
 */
package edu.belsavel.tina.model.fields;

import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * A tracked real-valued field with an optional range.
 */
public class CosiConstrainedDouble extends CosiConstrainedComparable<Double> {

    public CosiConstrainedDouble(TinaDocumentElement container, String name, boolean required, Double min, Double max) {
        super(container, name, required, min, max);
    }

    protected Double parse(String text) {
        // Malformed text such as "1,5" makes Double.valueOf throw NumberFormatException.
        return Double.valueOf(text);
    }
}
