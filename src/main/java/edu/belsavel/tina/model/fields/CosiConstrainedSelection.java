/*
 * Keeps a value chosen from a list of legal values and keeps two error diagnostics up to date:
 * "Legal" while the stored value is not in a non-empty legal list, and "Broken" while saved text
 * matches no legal value. A Builder writes the legal list, default calculator and initial value
 * straight into the fields and then runs checkLegal. Reads of the legal list are noted with the
 * Propagator and replacements reported, so constraints that read it run again. While the stored
 * value is null, getValue falls back to the default calculator.
 */
package edu.belsavel.tina.model.fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import edu.belsavel.CoSI.Calculator;
import edu.belsavel.CoSI.Propagator;
import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.Severity;

/**
 * A tracked field whose value is one of a list of legal values. While it is unset, its default
 * calculator, if any, gives its value. Enum values are saved by name.
 */
public class CosiConstrainedSelection<T> extends AbstractTinaField<T> {

    /**
     * Token that stands for the legal list in the Propagator: getLegalValues notes a read of it
     * and setLegalValues notes a change.
     */
    private final Object fLegalCell = new Object();
    List<T> fLegalValues = new ArrayList<T>();
    Calculator<T> fDefaultCalculator;
    /**
     * Saved text that matched no legal value; setValue and each new load reset it to null.
     */
    private String fBrokenLink;

    protected CosiConstrainedSelection(TinaDocumentElement container, String name, boolean required) {
        super(container, name);
        setRequired(required);
    }

    public static <T> Builder<T> builder(TinaDocumentElement container, String name, boolean required) {
        return new Builder<T>(container, name, required);
    }

    /** Builds a selection: legal values, then the initial value. */
    public static class Builder<T> {

        protected final TinaDocumentElement fContainer;
        protected final String fName;
        protected final boolean fRequired;
        protected List<T> fLegal;
        protected T fInitial;
        protected String fInitialString;
        protected Calculator<? extends T> fCalculator;

        protected Builder(TinaDocumentElement container, String name, boolean required) {
            fContainer = container;
            fName = name;
            fRequired = required;
        }

        public Builder<T> setLegalValues(Collection<? extends T> legal) {
            fLegal = new ArrayList<T>(legal);
            return this;
        }

        public Builder<T> setLegalValues(T[] legal) {
            fLegal = new ArrayList<T>(Arrays.asList(legal));
            return this;
        }

        public Builder<T> setInitialValue(T initial) {
            fInitial = initial;
            return this;
        }

        public Builder<T> setInitialStringValue(String initial) {
            fInitialString = initial;
            return this;
        }

        public Builder<T> setDefaultCalculator(Calculator<? extends T> calculator) {
            fCalculator = calculator;
            return this;
        }

        protected CosiConstrainedSelection make() {
            return new CosiConstrainedSelection(fContainer, fName, fRequired);
        }

        public <X> CosiConstrainedSelection<X> build() {
            return fill(make());
        }

        /**
         * Order matters: the legal list is installed before setValueFromString, whose parse
         * searches it, and checkLegal runs last on the final state. fInitial goes into fValue
         * directly, without setValue; if both initial forms are given, the string is applied last
         * and wins.
         */
        protected <S extends CosiConstrainedSelection> S fill(S selection) {
            if (fLegal != null) {
                // The builder's list is assigned as is, so the selection and the builder share it.
                selection.fLegalValues = fLegal;
            }
            selection.fDefaultCalculator = fCalculator;
            if (fInitial != null) {
                selection.fValue = fInitial;
            }
            if (fInitialString != null) {
                selection.setValueFromString(fInitialString);
            }
            selection.setRequired(fRequired);
            selection.checkLegal();
            return selection;
        }
    }

    public T getValue() {
        T value = super.getValue();
        // The calculated default is returned but not stored, so getValueAsSerializationString also
        // writes it out.
        if (value == null && fDefaultCalculator != null) {
            return fDefaultCalculator.calculate();
        }
        return value;
    }

    public List<T> getLegalValues() {
        Propagator.noteRead(fLegalCell);
        // Returns a copy, so the list changes only through setValueLegal's counterpart
        // setLegalValues.
        return new ArrayList<T>(fLegalValues);
    }

    public void setLegalValues(List<T> legal) {
        // A null list becomes empty, and while the list is empty checkLegal accepts any value.
        fLegalValues = legal == null ? new ArrayList<T>() : new ArrayList<T>(legal);
        Propagator.noteChange(fLegalCell);
        checkLegal();
        fireLegalValuesChanged();
    }

    public boolean isBrokenLink() {
        return fBrokenLink != null;
    }

    protected T parse(String text) {
        // Matches by toString and takes the first hit; no hit throws IllegalArgumentException.
        for (T legal : fLegalValues) {
            if (legal.toString().equals(text)) {
                return legal;
            }
        }
        throw new IllegalArgumentException(text);
    }

    /** The value from its saved text: a legal value's name (for enums) or its text. */
    public void setValueFromSerializationString(String text) {
        fBrokenLink = null;
        if (text == null || text.length() == 0) {
            setValue(null);
            return;
        }
        for (T legal : fLegalValues) {
            // Accepts either the enum name or the display text: an enum constant RED whose
            // toString is "Red" matches both "RED" and "Red".
            if (serialize(legal).equals(text) || legal.toString().equals(text)) {
                setValue(legal);
                return;
            }
        }
        // Unmatched text leaves the previous value in place and is kept so that isBrokenLink
        // reports true.
        fBrokenLink = text;
        DiagnosticManager.ensureDiagnostic(this, "Broken", this, Severity.ERROR, fName + ": \"" + text + "\" is not a legal value.", null, true);
    }

    public String getValueAsSerializationString() {
        T value = getValue();
        return value == null ? "" : serialize(value);
    }

    private String serialize(T value) {
        return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
    }

    public void setValue(T value) {
        fBrokenLink = null;
        // Clears any Broken diagnostic before the new value is stored.
        DiagnosticManager.ensureDiagnostic(this, "Broken", this, Severity.ERROR, null, null, false);
        super.setValue(value);
        checkLegal();
    }

    void checkLegal() {
        // Checks the stored value, not the calculated default.
        T value = fValue;
        DiagnosticManager.ensureDiagnostic(this, "Legal", this, Severity.ERROR, fName + ": " + value + " is not a legal value.", null,
                value != null && !fLegalValues.isEmpty() && !fLegalValues.contains(value));
    }
}
