package edu.belsavel.tina.model.fields;

import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * A selection whose legal values the owner keeps up to date (the other elements it may refer to).
 */
public class AutoConstrainedSelection<T> extends CosiConstrainedSelection<T> {

    public AutoConstrainedSelection(TinaDocumentElement container, String name, boolean required) {
        // It starts with an empty legal list, under which any value passes the legality check.
        super(container, name, required);
    }
}
