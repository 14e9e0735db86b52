package edu.belsavel.apt.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * The targets of a proposal, kept in one folder per kind of target. Targets given to this element
 * go into the folder of their kind, and the targets of the folders count as its children of a type.
 * Subclasses save and read the targets.
 */
public abstract class Targets extends AbstractTinaDocumentElement {

    protected final FixedTargetFolder fFixedTargetFolder;
    protected final SolarSystemTargetFolder fSolarSystemTargetFolder;
    protected TinaDocument.ProposalPhase fProposalPhase;

    /** Numbers each target that a folder receives without a number: one above the highest in use. */
    protected final PropertyChangeListener fElementsListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Only targets that arrive without a number get one. Existing numbers 1 and 4 give 5;
            // no numbered targets gives 1. The new target's own null number is skipped.
            if (evt.getNewValue() instanceof NumberedTarget && ((NumberedTarget) evt.getNewValue()).getNumber() == null) {
                int highest = 0;
                for (NumberedTarget target : getNumberedTargets()) {
                    if (target.getNumber() != null) {
                        highest = Math.max(highest, target.getNumber());
                    }
                }
                ((NumberedTarget) evt.getNewValue()).setNumber(highest + 1);
            }
        }
    };

    protected Targets(FixedTargetFolder fixedTargetFolder, SolarSystemTargetFolder solarSystemTargetFolder) {
        fFixedTargetFolder = fixedTargetFolder;
        fSolarSystemTargetFolder = solarSystemTargetFolder;
        // The folders go in before any listener is attached, so adding them numbers nothing.
        add(fixedTargetFolder, false);
        add(solarSystemTargetFolder, false);
        fixedTargetFolder.addPropertyChangeListener("Elements", fElementsListener);
        solarSystemTargetFolder.addPropertyChangeListener("Elements", fElementsListener);
        // The creation actions offered here are the two folders' own.
        fActions = CreationAction.listOf(fixedTargetFolder.fNewFixedTargetAction, solarSystemTargetFolder.fNewSolarSystemTargetAction);
        setLabel("Targets");
    }

    public FixedTargetFolder getFixedTargetFolder() {
        return fFixedTargetFolder;
    }

    /** The element that imports target lists into this one. */
    public abstract TinaDocumentElement getColumnarDataImporter();

    /** A new fixed target of the mission's class. */
    public abstract FixedTarget createNewFixedTarget();

    public void propagateEditingMode(TinaDocument.ProposalPhase phase) {
        fProposalPhase = phase;
    }

    /** Called once this element belongs to a document. */
    public void elementInsertedIntoHierarchy() {
    }

    /** Called when this element leaves its document, while it still has it. */
    public void elementRemovedFromHierarchy() {
    }

    public void setTinaDocument(TinaDocument document) {
        TinaDocument old = getTinaDocument();
        // The removal hook runs while the old document is still set; the insertion hook runs after
        // the new one is. Setting the same document again runs neither.
        if (old != null && old != document) {
            elementRemovedFromHierarchy();
        }
        super.setTinaDocument(document);
        if (document != null && document != old) {
            elementInsertedIntoHierarchy();
        }
    }

    /** Every target of every folder, in folder order; a new list. */
    public List<NumberedTarget> getNumberedTargets() {
        // Goes through the override below, so targets inside the folders are included.
        return getChildren(NumberedTarget.class);
    }

    /** The target of that name, or null. */
    public Target getTargetByName(String name) {
        for (NumberedTarget target : getNumberedTargets()) {
            // The first match in folder order wins. A target without a name never matches, and
            // neither does a null name.
            if (target.getName() != null && target.getName().equals(name)) {
                return target;
            }
        }
        return null;
    }

    /** The children of the type, followed by those of the same type in each target folder. */
    public <T> List<T> getChildren(Class<T> type, Object filter) {
        List<T> result = super.getChildren(type, filter);
        // super.getChildren lists only the direct folders and avoids calling this override again.
        for (TargetFolder<?> folder : super.getChildren(TargetFolder.class, ALL)) {
            result.addAll(folder.getChildren(type, filter));
        }
        return result;
    }

    /**
     * Adds a target to the folder of its kind; other elements are appended to this one (through the
     * base insert, since subclasses may send insert back here).
     */
    public void add(TinaDocumentElement element, boolean announce) {
        // The first folder that accepts the element takes it.
        for (TargetFolder<?> folder : super.getChildren(TargetFolder.class, ALL)) {
            if (folder.accepts(element)) {
                folder.add(element, announce);
                return;
            }
        }
        super.insert(element, Integer.MAX_VALUE, announce);
    }

    /** Removes the element from its folder, or from this element. */
    public void remove(TinaDocumentElement element) {
        // A target inside a folder is removed from that folder, not from this element.
        if (element.getParent() instanceof TargetFolder) {
            element.getParent().remove(element);
        } else {
            super.remove(element);
        }
    }
}
