package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedInt;

/**
 * A numbered pointing pattern that exposures refer to by its number.
 */
public abstract class PatternSpecification extends AbstractTinaDocumentElement {

    protected final ConstrainedInt fNumber = new ConstrainedInt(this, "Number", null, 1, 999);

    public String toString() {
        return "Pattern " + fNumber.getValueAsString();
    }
}
