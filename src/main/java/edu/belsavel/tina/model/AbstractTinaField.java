/*
 * Gives every field its value storage, change notification and diagnostics. setValue compares,
 * stores and calls valueChanged, which updates the Required diagnostic, notes the change with
 * Propagator, fires a "Value" event to the field's own listeners and then an event named after the
 * field on its container. Text enters through setValueFromString and the subclass's parse, and
 * leaves through format. A static listener on DiagnosticManager, installed once when the class
 * loads, forwards each field's diagnostic changes to the owning element.
 */
package edu.belsavel.tina.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import edu.belsavel.CoSI.Propagator;
import edu.belsavel.tina.model.fields.CosiTinaField;
import edu.belsavel.tina.util.HelpSets;
import edu.belsavel.util.diagnostics.Diagnosable;
import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.Severity;

/**
 * The common part of every field: a named, tracked value owned by a document element. Subclasses
 * give the text form of the value through {@link #parse} and {@link #format}.
 */
public abstract class AbstractTinaField<T> implements CosiTinaField<T> {

    static {
        // Installed once per class load; any diagnostic change on a field reaches its container as
        // a "Diagnostics" event.
        DiagnosticManager.addDiagnosticListener(new DiagnosticManager.DiagnosticListener() {
            public void diagnosticChanged(Diagnosable target, Diagnostic oldDiagnostic, Diagnostic newDiagnostic) {
                if (target instanceof AbstractTinaField) {
                    TinaDocumentElement container = ((AbstractTinaField<?>) target).getContainer();
                    if (container instanceof AbstractTinaDocumentElement) {
                        ((AbstractTinaDocumentElement) container).propertyDiagnosticChange((TinaField) target, oldDiagnostic, newDiagnostic);
                    }
                }
            }
        });
    }

    public static final String VALUE = "Value";

    protected final TinaDocumentElement fContainer;
    protected final String fName;
    protected T fValue;
    private boolean fEditable = true;
    private boolean fRequired = false;
    private String fToolTipText;
    private final Set<Object> fModes = new HashSet<Object>();
    private Object fLegalMode;
    /**
     * The field's own listeners, such as editors, separate from the container's listener map.
     */
    private final PropertyChangeSupport fSupport = new PropertyChangeSupport(this);

    protected AbstractTinaField(TinaDocumentElement container, String name) {
        fContainer = container;
        fName = name;
        // Registering in the constructor puts every field in its container's getAllFields and
        // diagnostics without further calls.
        if (container instanceof AbstractTinaDocumentElement) {
            ((AbstractTinaDocumentElement) container).registerField(this);
        }
    }

    /** The value for this text; text is trimmed and not empty. */
    protected abstract T parse(String text);

    /** The text of a non-null value. */
    protected String format(T value) {
        return value.toString();
    }

    public String getName() {
        return fName;
    }

    public TinaDocumentElement getContainer() {
        return fContainer;
    }

    public T getValue() {
        Propagator.noteRead(this);
        return fValue;
    }

    public T get() {
        return getValue();
    }

    /** The value, not recorded as a dependency. */
    public T getWithoutDependencies() {
        return fValue;
    }

    public void set(T value) {
        setValue(value);
    }

    public void setValue(T value) {
        // Any set clears an earlier Format error; setValueFromString raises it again only after a
        // parse failure.
        DiagnosticManager.ensureDiagnostic(this, "Format", this, Severity.ERROR, null, null, false);
        // Equal and of the same class counts as no change, so nothing fires; when fValue is null
        // and value is not, equals gives false and getClass is never called on null.
        if (value == null ? fValue == null : value.equals(fValue) && value.getClass() == fValue.getClass()) {
            return;
        }
        T old = fValue;
        fValue = value;
        valueChanged(old, value);
    }

    /** Tells the field's listeners (its editors) that its legal values changed. */
    protected void fireLegalValuesChanged() {
        fSupport.firePropertyChange("LegalValues", null, null);
    }

    /** Tells dependents, listeners and the container that the value changed. */
    protected void valueChanged(Object oldValue, Object newValue) {
        // Required diagnostic first, then dependents and the field's listeners, and the container
        // last, whose event carries the field's name so validaters watching that name run.
        checkRequired();
        Propagator.noteChange(this);
        fSupport.firePropertyChange(new PropertyChangeEvent(this, VALUE, oldValue, newValue));
        if (fContainer != null) {
            fContainer.firePropertyChange(new PropertyChangeEvent(fContainer, fName, oldValue, newValue));
        }
    }

    public void setValueFromString(String text) {
        // null or blank text clears the value, so "   " stores null.
        if (text == null || text.trim().length() == 0) {
            setValue(null);
            return;
        }
        try {
            // Trimmed before parsing, so " 42 " reaches parse as "42".
            setValue(parse(text.trim()));
        } catch (RuntimeException e) {
            // On a parse failure, such as "abc" for a number, the value stays as it was and a
            // Format error quoting the raw text is raised.
            DiagnosticManager.ensureDiagnostic(this, "Format", this, Severity.ERROR, "Illegal value for " + fName + ": " + text, null, true);
        }
    }

    public String getValueAsString() {
        T value = getValue();
        // Unset gives "", so callers never receive null.
        return value == null ? "" : format(value);
    }

    public boolean isSpecified() {
        return getValue() != null;
    }

    public void setRequired(boolean required) {
        fRequired = required;
        checkRequired();
    }

    private void checkRequired() {
        // Raised when required and unset, cleared otherwise; it runs on every value change and on
        // setRequired.
        DiagnosticManager.ensureDiagnostic(this, "Required", this, Severity.ERROR, fName + " is required.", null, fRequired && fValue == null);
    }

    public boolean isEditable() {
        // With a legal mode set, the field is editable only while that mode is among the current
        // modes: legal mode PHASE2MODE with current modes {PHASE1MODE} gives false.
        return fEditable && (fLegalMode == null || fModes.contains(fLegalMode));
    }

    public void setEditable(boolean editable) {
        if (editable != fEditable) {
            fEditable = editable;
            fSupport.firePropertyChange("Editable", !editable, editable);
        }
    }

    public String getToolTipText() {
        return fToolTipText;
    }

    public void setToolTipText(String text) {
        fToolTipText = text;
    }

    /** No help text ships with the program, so the topic is not kept. */
    public void setHelpSetAndTag(String tag, HelpSets set) {
    }

    public void setCurrentMode(Object mode) {
        // Replaces all current modes with this one; addCurrentMode adds instead.
        fModes.clear();
        fModes.add(mode);
    }

    public void addCurrentMode(Object mode) {
        fModes.add(mode);
    }

    public void setLegalMode(Object mode) {
        fLegalMode = mode;
    }

    public Object getDiagnosticKey(Diagnostic diagnostic) {
        return diagnostic.getKey();
    }

    public Collection<Diagnostic> getDiagnostics() {
        return DiagnosticManager.getDiagnostics(this);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Removing first keeps each listener registered once.
        fSupport.removePropertyChangeListener(listener);
        fSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        fSupport.removePropertyChangeListener(name, listener);
        fSupport.addPropertyChangeListener(name, listener);
    }

    public String toString() {
        return getValueAsString();
    }
}
