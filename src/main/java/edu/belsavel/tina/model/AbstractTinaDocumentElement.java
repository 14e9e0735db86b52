/*
 * Holds the tree structure and the change plumbing that every document element shares. Children
 * are added through insertChild and taken out through remove, which set each child's parent and
 * document, record the change with Propagator and fire an "Elements" event. setTinaDocument then
 * carries the document down the subtree and hooks the element's validaters to it. Every event goes
 * through firePropertyChange, which tells the element's listeners, then its validaters, then the
 * document. Fields register themselves here when constructed, which is how diagnostics, XML
 * reading and writing, and diffing reach them. Reads of the child list are recorded against the
 * element itself, and reads of parent and document against a separate cell.
 */
package edu.belsavel.tina.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;

import com.google.common.base.Objects;

import edu.belsavel.CoSI.Propagator;
import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.MultiObjectValidater;
import edu.belsavel.util.diagnostics.Validater;
import edu.belsavel.util.differences.Diffable;
import edu.belsavel.util.differences.DifferenceManager;

/**
 * The common part of every document element: children, parent and document, fields, listeners,
 * validaters, diagnostics and the XML hooks.
 */
public abstract class AbstractTinaDocumentElement implements TinaDocumentElement, Diffable {

    /** The "New ..." actions that the tree offers for this element. */
    protected List<CreationAction> fActions = new ArrayList<CreationAction>();

    /**
     * All children in insertion order, active or not; getChildren leaves out inactive ones unless
     * the filter is ALL.
     */
    private final List<TinaDocumentElement> fChildren = new ArrayList<TinaDocumentElement>();
    /** Children added without announcement: parts of this element that clear() keeps. */
    private final Set<TinaDocumentElement> fSubordinates = new HashSet<TinaDocumentElement>();
    /**
     * Dependency key for parent and document, kept apart from this element, so code that read only
     * the parent or document is not touched by changes to the child list, which are noted against
     * this.
     */
    private final Object fParentCell = new Object();
    private TinaDocumentElement fParent;
    private TinaDocument fDocument;
    /**
     * Fields shown as properties, in order; never null, because setProperties replaces null with
     * an empty array, and diff compares these by position.
     */
    private TinaField[] fProperties = new TinaField[0];
    /**
     * Every field constructed with this element as container, filled by registerField; it can hold
     * more than fProperties and is what getDiagnostics walks.
     */
    private final List<TinaField> fFields = new ArrayList<TinaField>();
    /**
     * Listeners per event name; the null key holds listeners told of every event.
     */
    private final Map<String, List<PropertyChangeListener>> fListeners = new LinkedHashMap<String, List<PropertyChangeListener>>();
    private final List<Validater> fValidaters = new ArrayList<Validater>();
    private final List<MultiObjectValidater> fMultiObjectValidaters = new ArrayList<MultiObjectValidater>();
    /**
     * An inactive element stays in its parent's fChildren but is left out of the default
     * getChildren, so also out of diagnostics with children and of diffs.
     */
    private boolean fActive = true;
    private String fLabel;

    public AbstractTinaDocumentElement() {
    }

    /** Called by each field made for this element. */
    void registerField(TinaField field) {
        fFields.add(field);
    }

    /** Every field made for this element, shown or not. */
    public List<TinaField> getAllFields() {
        return Collections.unmodifiableList(fFields);
    }

    // Children

    public List getChildren() {
        return getChildren((Object) null);
    }

    public List getChildren(Object filter) {
        Propagator.noteRead(this);
        List<TinaDocumentElement> result = new ArrayList<TinaDocumentElement>();
        for (TinaDocumentElement child : fChildren) {
            // A filter of ALL keeps inactive children too; null or any other filter keeps only
            // active ones.
            if (filter == ALL || child.isActive()) {
                result.add(child);
            }
        }
        // A fresh list each call, so callers may change it without touching fChildren.
        return result;
    }

    public <T> List<T> getChildren(Class<T> type) {
        return getChildren(type, null);
    }

    public <T> List<T> getChildren(Class<T> type, Object filter) {
        List<T> result = new ArrayList<T>();
        for (Object child : getChildren(filter)) {
            if (type.isInstance(child)) {
                // With children of types A, B, A and type A, both A elements come back in order;
                // subclasses of the type match too.
                result.add(type.cast(child));
            }
        }
        return result;
    }

    public void add(TinaDocumentElement child, boolean announce) {
        insertChild(child, fChildren.size(), announce);
    }

    public void insert(TinaDocumentElement child, int index, boolean announce) {
        insertChild(child, index, announce);
    }

    /** Adds the child at the index; add and insert both come here, so overriding one leaves the other whole. */
    private void insertChild(TinaDocumentElement child, int index, boolean announce) {
        // A child already present is ignored: no second event and no change of parent.
        if (fChildren.contains(child)) {
            return;
        }
        // The index is clamped: with three children, index 7 appends at 3 and index -2 inserts at
        // 0, so no IndexOutOfBoundsException arises.
        fChildren.add(Math.max(0, Math.min(index, fChildren.size())), child);
        if (!announce) {
            // Unannounced children are recorded as parts, which clear() keeps.
            fSubordinates.add(child);
        }
        // The parent is set before the document, so validaters run by setTinaDocument can already
        // reach the parent.
        child.setParent(this);
        // Gives the child, and through its recursion the child's whole subtree, this element's
        // document; under a detached parent this is null.
        child.setTinaDocument(getTinaDocument());
        Propagator.noteChange(this);
        if (announce) {
            // Old value null and new value the child marks an addition; remove fires the reverse.
            firePropertyChange(new PropertyChangeEvent(this, "Elements", null, child));
        }
    }

    public void remove(TinaDocumentElement child) {
        // A child that is not here changes nothing: no event and no change noted.
        if (!fChildren.remove(child)) {
            return;
        }
        fSubordinates.remove(child);
        // The document is cleared first, and setTinaDocument's recursion clears it from the whole
        // subtree.
        child.setTinaDocument(null);
        child.setParent(null);
        Propagator.noteChange(this);
        firePropertyChange(new PropertyChangeEvent(this, "Elements", child, null));
    }

    /** Removes the children, except the parts that were added without announcement. */
    public void clear() {
        // Iterates over a copy because remove changes fChildren.
        for (TinaDocumentElement child : new ArrayList<TinaDocumentElement>(fChildren)) {
            if (!fSubordinates.contains(child)) {
                remove(child);
            }
        }
    }

    public TinaDocumentElement getParent() {
        // Recorded against fParentCell, not this, so child-list changes do not affect this read.
        Propagator.noteRead(fParentCell);
        return fParent;
    }

    public void setParent(TinaDocumentElement parent) {
        if (parent != fParent) {
            fParent = parent;
            Propagator.noteChange(fParentCell);
        }
    }

    protected List getAncestors(Class type) {
        List result = new ArrayList();
        // Walks up to the root, nearest ancestor first; subclasses of the type match too.
        for (TinaDocumentElement e = getParent(); e != null; e = e.getParent()) {
            if (type.isInstance(e)) {
                result.add(e);
            }
        }
        return result;
    }

    protected Object getFirstAncestor(Class type) {
        for (TinaDocumentElement e = getParent(); e != null; e = e.getParent()) {
            if (type.isInstance(e)) {
                return e;
            }
        }
        return null;
    }

    public TinaDocument getTinaDocument() {
        // Shares the parent's cell, since insert and remove change both together.
        Propagator.noteRead(fParentCell);
        return fDocument;
    }

    public void setTinaDocument(TinaDocument document) {
        // Decided before the assignment, which the comparison needs.
        boolean changed = document != fDocument;
        fDocument = document;
        // Runs even when this element's document is unchanged, so every child is brought into line
        // with it.
        for (TinaDocumentElement child : fChildren) {
            child.setTinaDocument(document);
        }
        if (changed) {
            Propagator.noteChange(fParentCell);
            // Only on attaching to a document: the multi-object validaters are registered there
            // and each own validater is rerun; detaching runs neither.
            if (document != null) {
                for (MultiObjectValidater v : fMultiObjectValidaters) {
                    document.registerMultiObjectValidater(v);
                }
                for (Validater v : fValidaters) {
                    v.validate(this);
                }
            }
        }
    }

    public boolean isActive() {
        return fActive;
    }

    public void setActive(boolean active) {
        if (active != fActive) {
            fActive = active;
            // An element without a parent changes the flag silently.
            if (fParent != null) {
                Propagator.noteChange(fParent);
                // Tells the parent's listeners through an "Elements" event with this as new value,
                // the same shape as an addition, because the parent's visible child list changed.
                fParent.firePropertyChange(new PropertyChangeEvent(fParent, "Elements", null, this));
            }
        }
    }

    // Fields

    public TinaField[] getProperties() {
        return fProperties;
    }

    public void setProperties(TinaField[] properties) {
        // null becomes an empty array, keeping getProperties non-null for diff.
        fProperties = properties == null ? new TinaField[0] : properties;
        firePropertyChange(new PropertyChangeEvent(this, "Properties", null, null));
    }

    public void addProperty(TinaField field) {
        // Copies the array into a list to append; a field already present leaves fProperties as it
        // was.
        List<TinaField> list = new ArrayList<TinaField>(Arrays.asList(fProperties));
        if (!list.contains(field)) {
            list.add(field);
            fProperties = list.toArray(new TinaField[list.size()]);
        }
    }

    public Object getNamedProperty(TinaField field) {
        return field.getValue();
    }

    public void setNamedProperty(TinaField field, Object value) {
        // null and text go through the field's text parsing, where null or blank clears the value
        // and bad text raises a Format diagnostic; other objects are stored as they are.
        if (value == null || value instanceof String) {
            field.setValueFromString((String) value);
        } else {
            field.setValue(value);
        }
    }

    /** Called when the diagnostic of one of this element's fields changes: tells the listeners, without marking the document changed. */
    public void propertyDiagnosticChange(TinaField field, Diagnostic oldDiagnostic, Diagnostic newDiagnostic) {
        // markChanged false: a diagnostic appearing or clearing is not an edit, so the document is
        // not made dirty, but its listeners and any multi-object validaters watching "Diagnostics"
        // still hear of it.
        firePropertyChange(new PropertyChangeEvent(this, "Diagnostics", oldDiagnostic, newDiagnostic), false);
    }

    // Labels and numbers

    public String getLabel() {
        return fLabel;
    }

    public void setLabel(String label) {
        fLabel = label;
    }

    /** Numbers this element (subclasses keep the number); returns the number. */
    public int setNumber(int number) {
        // Keeps no number here and returns its argument, so 4 gives 4.
        return number;
    }

    public String getTypeName() {
        return getClass().getSimpleName();
    }

    public List<CreationAction> getCreationActions() {
        // A null action list gives an empty list, never null.
        return fActions == null ? Collections.<CreationAction>emptyList() : fActions;
    }

    public String toString() {
        // Without a label, the simple class name is shown.
        return fLabel != null ? fLabel : String.valueOf(getTypeName());
    }

    // Events and validation

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        addPropertyChangeListener(null, listener);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        List<PropertyChangeListener> list = fListeners.get(name);
        if (list == null) {
            list = new ArrayList<PropertyChangeListener>();
            fListeners.put(name, list);
        }
        // Each listener is kept once per name; the same listener under a name and under null is
        // told twice for an event of that name.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
        List<PropertyChangeListener> list = fListeners.get(name);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void firePropertyChange(PropertyChangeEvent event) {
        firePropertyChange(event, true);
    }

    /**
     * Tells this element's listeners and validaters, then the document, of the event. With
     * markChanged false the document is not marked as modified.
     */
    public void firePropertyChange(PropertyChangeEvent event, boolean markChanged) {
        String name = event.getPropertyName();
        // Collected into a copy before dispatch, so a listener may add or remove listeners while
        // being told.
        List<PropertyChangeListener> toTell = new ArrayList<PropertyChangeListener>();
        // Listeners for the event's name are told first, then the catch-all ones; an event with a
        // null name reaches only the catch-all ones.
        if (name != null && fListeners.get(name) != null) {
            toTell.addAll(fListeners.get(name));
        }
        if (fListeners.get(null) != null) {
            toTell.addAll(fListeners.get(null));
        }
        for (PropertyChangeListener l : toTell) {
            l.propertyChange(event);
        }
        // Validaters run after listeners, on a copy; each chooses by the event name through
        // watches.
        for (Validater v : new ArrayList<Validater>(fValidaters)) {
            if (v.watches(name)) {
                v.validate(this);
            }
        }
        TinaDocument document = getTinaDocument();
        if (document != null) {
            // Last step: the document may mark itself dirty, run its multi-object validaters and
            // tell its document listeners.
            document.elementChanged(this, event, markChanged);
        }
    }

    public void addValidater(Validater validater) {
        fValidaters.add(validater);
        // Run once straight away, so diagnostics match the current state without waiting for an
        // event.
        validater.validate(this);
    }

    protected void addMultiObjectValidater(MultiObjectValidater validater) {
        fMultiObjectValidaters.add(validater);
        // Without a document yet, setTinaDocument registers it once a document is set.
        if (getTinaDocument() != null) {
            getTinaDocument().registerMultiObjectValidater(validater);
        }
    }

    // Diagnostics

    public Object getDiagnosticKey(Diagnostic diagnostic) {
        return diagnostic.getKey();
    }

    /** This element's own diagnostics and those of its fields. */
    public Collection<Diagnostic> getDiagnostics() {
        List<Diagnostic> result = new ArrayList<Diagnostic>(DiagnosticManager.getDiagnostics(this));
        // Walks every registered field, not just the properties.
        for (TinaField field : fFields) {
            result.addAll(field.getDiagnostics());
        }
        return result;
    }

    public Collection<Diagnostic> getDiagnosticsIncludingChildren() {
        List<Diagnostic> result = new ArrayList<Diagnostic>(getDiagnostics());
        // Only active children, through the unfiltered getChildren; the recursion covers the whole
        // active subtree.
        for (Object child : getChildren()) {
            result.addAll(((TinaDocumentElement) child).getDiagnosticsIncludingChildren());
        }
        return result;
    }

    // XML

    /** The name of this element's XML element. */
    protected String getDomName() {
        return getClass().getSimpleName();
    }

    public Element getDomElement() {
        // Subclasses shape the output by overriding getDomName and initializeDomElement; here the
        // result is an empty element named after the class.
        Element element = new Element(getDomName());
        initializeDomElement(element);
        return element;
    }

    /** Writes this element's own values into its XML element. */
    protected void initializeDomElement(Element element) {
    }

    /** Reads this element's own values from its XML element. */
    public void initializeFromDom(Element element) {
    }

    /** Writes each specified field as a child element, named after the field without spaces, holding its text. */
    public static void writeFields(Element element, TinaField... fields) {
        for (TinaField field : fields) {
            if (field.isSpecified()) {
                // The name is stripped of every character but letters, digits, underscore, dot and
                // hyphen, so "Start Date (UTC)" becomes "StartDateUTC"; unset fields are left out,
                // so reading leaves them as they were.
                element.addContent(new Element(field.getName().replaceAll("[^A-Za-z0-9_.-]", "")).setText(field.getValueAsString()));
            }
        }
    }

    /** Reads each field from its child element (see {@link #writeFields}), when present. */
    public static void readFields(Element element, TinaField... fields) {
        for (TinaField field : fields) {
            // Same stripping as writeFields; an empty element gives the text "", which clears the
            // field.
            Element child = element.getChild(field.getName().replaceAll("[^A-Za-z0-9_.-]", ""));
            if (child != null) {
                field.setValueFromString(child.getText());
            }
        }
    }

    // Differences

    /** True when this element's fields differ from those of its counterpart. */
    public boolean diff(Diffable other) {
        // Anything that is not an element counts as different.
        if (!(other instanceof TinaDocumentElement)) {
            return true;
        }
        TinaField[] mine = getProperties();
        TinaField[] theirs = ((TinaDocumentElement) other).getProperties();
        // Differing counts settle it without comparing fields.
        if (mine.length != theirs.length) {
            return true;
        }
        boolean different = false;
        for (int i = 0; i < mine.length; i++) {
            // The |= keeps comparing after a difference is found, so diffFields runs for every
            // pair, matched by position.
            different |= diffFields(mine[i], theirs[i]);
        }
        return different;
    }

    /** True when two fields hold different values. */
    protected boolean diffFields(TinaField mine, TinaField theirs) {
        // Compared by text form, with an unset field giving "", so an Integer 5 and a field whose
        // text is "5" count as equal.
        return !Objects.equal(mine.getValueAsString(), theirs.getValueAsString());
    }

    /** True when the last comparison found this element's fields (deep: or anything under it) changed, added or removed. */
    public boolean hasDifferences(boolean deep) {
        return DifferenceManager.hasDifferences(this, deep);
    }

    public List<Diffable> getChildrenForDiff() {
        List<Diffable> result = new ArrayList<Diffable>();
        // Active children only, since the unfiltered getChildren hides inactive ones.
        for (Object child : getChildren()) {
            if (child instanceof Diffable) {
                result.add((Diffable) child);
            }
        }
        return result;
    }
}
