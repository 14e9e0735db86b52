package edu.belsavel.tina.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import edu.belsavel.util.diagnostics.MultiObjectValidater;

/**
 * The root of a document: it knows its file, whether it is loading or modified, runs the document's
 * multi-object validaters and tells its listeners of every change in the tree.
 */
public abstract class TinaDocument extends AbstractTinaDocumentElement {

    /** The editing phase of a proposal. */
    public enum ProposalPhase {
        PHASE1MODE, PHASE2MODE
    }

    private File fFile;
    private boolean fLoading = false;
    private boolean fDirty = false;
    private final List<MultiObjectValidater> fDocumentValidaters = new ArrayList<MultiObjectValidater>();
    private final List<PropertyChangeListener> fDocumentListeners = new ArrayList<PropertyChangeListener>();

    public abstract ProposalPhase getProposalPhase();

    /** The export actions that the Export menu offers. */
    public List<TinaExportAction> getExportActions() {
        return Collections.emptyList();
    }

    public TinaDocument getTinaDocument() {
        return this;
    }

    public File getFile() {
        return fFile;
    }

    public void setFile(File file) {
        fFile = file;
    }

    public boolean isLoading() {
        return fLoading;
    }

    public void setLoading(boolean loading) {
        fLoading = loading;
        // Ending a load always runs every document validater, even if the document was not
        // loading. Events during the load ran none of them.
        if (!loading) {
            runAllValidation();
        }
    }

    public boolean isDirty() {
        return fDirty;
    }

    public void setDirty(boolean dirty) {
        fDirty = dirty;
    }

    /** Elements of this type anywhere in the document. */
    public <T> List<T> getChildren(Class<T> type, Object filter) {
        List<T> result = new ArrayList<T>();
        collect(this, type, filter, result);
        return result;
    }

    private static <T> void collect(TinaDocumentElement element, Class<T> type, Object filter, List<T> result) {
        // Depth-first, with each parent listed before its children. The document itself is never
        // in the result. Every child is cast to TinaDocumentElement, so a child of any other type
        // throws ClassCastException.
        for (Object child : element.getChildren(filter)) {
            if (type.isInstance(child)) {
                result.add(type.cast(child));
            }
            collect((TinaDocumentElement) child, type, filter, result);
        }
    }

    /** Adds a validater of the whole document and runs it, unless the document is loading. */
    public void registerMultiObjectValidater(MultiObjectValidater validater) {
        // A validater already registered is neither added again nor run again.
        if (!fDocumentValidaters.contains(validater)) {
            fDocumentValidaters.add(validater);
            if (!fLoading) {
                validater.runAllValidation();
            }
        }
    }

    public void runAllValidation() {
        // A copy is iterated so a validater may register others while it runs.
        for (MultiObjectValidater v : new ArrayList<MultiObjectValidater>(fDocumentValidaters)) {
            v.runAllValidation();
        }
    }

    /** Called by each element of this document when it fires an event. */
    public void elementChanged(TinaDocumentElement source, PropertyChangeEvent event, boolean markChanged) {
        // While loading, events neither mark the document dirty nor run validaters, but document
        // listeners still receive them.
        if (markChanged && !fLoading) {
            fDirty = true;
        }
        if (!fLoading) {
            for (MultiObjectValidater v : new ArrayList<MultiObjectValidater>(fDocumentValidaters)) {
                if (v.watches(source, event.getPropertyName())) {
                    v.runValidation(source, event.getPropertyName());
                }
            }
        }
        for (PropertyChangeListener l : new ArrayList<PropertyChangeListener>(fDocumentListeners)) {
            l.propertyChange(event);
        }
    }

    /** Listens to every event of every element of the document. */
    public void addDocumentListener(PropertyChangeListener listener) {
        // Duplicates are not checked. A listener added twice gets each event twice and needs two
        // removals.
        fDocumentListeners.add(listener);
    }

    public void removeDocumentListener(PropertyChangeListener listener) {
        fDocumentListeners.remove(listener);
    }
}
