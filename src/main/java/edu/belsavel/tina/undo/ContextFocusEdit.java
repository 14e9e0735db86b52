/*
 * A focus-only undo step: once the base class has checked and recorded the undo or redo, it asks
 * the performer to change the context to the stored element. A null element or null performer
 * makes it a no-op.
 */
package edu.belsavel.tina.undo;

import javax.swing.undo.AbstractUndoableEdit;

import edu.belsavel.tina.form.actions.ChangeContextAction;
import edu.belsavel.tina.form.actions.TinaActionPerformer;
import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * Restores the editor's focus: undo returns it to one element, redo to another.
 */
public class ContextFocusEdit extends AbstractUndoableEdit {

    private static final long serialVersionUID = 1L;

    private final TinaDocumentElement fUndoFocus;
    private final TinaDocumentElement fRedoFocus;
    private final TinaActionPerformer fPerformer;

    public ContextFocusEdit(TinaDocumentElement undoFocus, TinaDocumentElement redoFocus, TinaActionPerformer performer) {
        fUndoFocus = undoFocus;
        fRedoFocus = redoFocus;
        fPerformer = performer;
    }

    public void undo() {
        // super.undo() goes first because it throws CannotUndoException when the undo is refused,
        // so the focus never moves in that case.
        super.undo();
        focus(fUndoFocus);
    }

    public void redo() {
        super.redo();
        focus(fRedoFocus);
    }

    private void focus(TinaDocumentElement element) {
        if (element != null && fPerformer != null) {
            fPerformer.performAction(new ChangeContextAction(element, true));
        }
    }
}
