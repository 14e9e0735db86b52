/*
 * One shared history that can group edits. beginUpdate opens a compound edit, addEdit routes every
 * edit into it while it is open, and the matching endUpdate closes it and adds it to the history
 * as one step. Calls nest by a depth count, so only the outermost pair opens and closes the group,
 * and the group takes the name given to the outermost beginUpdate.
 */
package edu.belsavel.tina.undo;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * The undo history of the program. Edits added between {@link #beginUpdate} and {@link #endUpdate}
 * are undone and redone as one step.
 */
public class TinaUndoManager extends UndoManager {

    private static final long serialVersionUID = 1L;

    private static final TinaUndoManager sInstance = new TinaUndoManager();

    private CompoundEdit fCurrent;
    private String fCurrentName;
    private int fDepth = 0;

    public static TinaUndoManager getInstance() {
        return sInstance;
    }

    public synchronized void beginUpdate(String name) {
        if (fDepth++ == 0) {
            fCurrentName = name;
            fCurrent = new CompoundEdit() {
                private static final long serialVersionUID = 1L;

                public String getPresentationName() {
                    return fCurrentName;
                }
            };
        }
    }

    public synchronized void endUpdate() {
        // An endUpdate without a matching beginUpdate does nothing, so the depth never goes below
        // zero.
        if (fDepth > 0 && --fDepth == 0) {
            CompoundEdit edit = fCurrent;
            fCurrent = null;
            edit.end();
            super.addEdit(edit);
        }
    }

    public synchronized boolean addEdit(UndoableEdit edit) {
        if (fCurrent != null) {
            return fCurrent.addEdit(edit);
        }
        return super.addEdit(edit);
    }
}
