package edu.belsavel.tina.undo;

import javax.swing.undo.AbstractUndoableEdit;

import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * The addition of an element to its parent: undo removes it, redo adds it back at the same place.
 */
public class TinaDocumentElementAddEdit extends AbstractUndoableEdit {

    private static final long serialVersionUID = 1L;

    private final TinaDocumentElement fElement;
    private final TinaDocumentElement fParent;
    private int fIndex;

    /**
     * The parent is captured here, so the edit must be built after the element has been added to
     * its parent.
     */
    public TinaDocumentElementAddEdit(TinaDocumentElement element) {
        fElement = element;
        fParent = element.getParent();
    }

    /**
     * The index is taken just before the removal, so redo puts the element back where it was at
     * that moment. fIndex is unset until the first undo, and super.redo only allows redo after
     * one.
     */
    public void undo() {
        super.undo();
        fIndex = fParent.getChildren(TinaDocumentElement.ALL).indexOf(fElement);
        fParent.remove(fElement);
    }

    public void redo() {
        super.redo();
        fParent.insert(fElement, fIndex, true);
    }

    public String getPresentationName() {
        return "Add " + fElement;
    }
}
