/*
 * Keeps a pattern's number in a constrained integer field bounded 1 to 999 and orders patterns by
 * it.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedInt;

import java.util.Comparator;

/**
 * A numbered pointing pattern that exposures refer to by its number.
 */
public abstract class PatternSpecification extends AbstractTinaDocumentElement {

    protected final ConstrainedInt fNumber = new ConstrainedInt(this, "Number", null, 1, 999);

    /** Orders patterns by number. */
    public static Comparator<PatternSpecification> getComparator() {
        // Unset numbers sort last, so numbers 7, null, 3 come out as 3, 7, null.
        return Comparator.comparing(PatternSpecification::getNumber, Comparator.nullsLast(Comparator.<Integer>naturalOrder()));
    }

    public Integer getNumber() {
        return fNumber.get();
    }

    public String toString() {
        return "Pattern " + fNumber.getValueAsString();
    }
}
