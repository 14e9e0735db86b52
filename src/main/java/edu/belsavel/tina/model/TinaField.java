package edu.belsavel.tina.model;

import java.beans.PropertyChangeListener;
import java.util.Collection;

import edu.belsavel.tina.util.HelpSets;
import edu.belsavel.util.diagnostics.Diagnosable;
import edu.belsavel.util.diagnostics.Diagnostic;

/**
 * A named value of a document element, shown in its form. A change of the value fires "Value" on the
 * field's own listeners and an event named after the field on its container.
 */
public interface TinaField<T> extends Diagnosable {

    String getName();

    TinaDocumentElement getContainer();

    /**
     * This can differ from the stored value. An unset selection returns its calculator's result,
     * and an unset list field returns an empty list.
     */
    T getValue();

    void setValue(T value);

    /** The value as text; "" when unset. */
    String getValueAsString();

    void setValueFromString(String text);

    /**
     * TinaNavigationButton matches a field's text against elements only when this is true. A list
     * field with an empty list counts as unspecified.
     */
    boolean isSpecified();

    boolean isEditable();

    void setEditable(boolean editable);

    String getToolTipText();

    void setToolTipText(String text);

    void setHelpSetAndTag(String tag, HelpSets set);

    /** Replaces the field's modes (see {@link #setLegalMode}). */
    void setCurrentMode(Object mode);

    /**
     * This adds to the current modes, whereas setCurrentMode replaces them.
     */
    void addCurrentMode(Object mode);

    /** The mode that must be current for the field to be editable; null for any. */
    void setLegalMode(Object mode);

    Collection<Diagnostic> getDiagnostics();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String name, PropertyChangeListener listener);
}
