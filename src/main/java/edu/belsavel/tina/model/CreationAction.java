package edu.belsavel.tina.model;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import edu.belsavel.tina.form.actions.ChangeContextAction;
import edu.belsavel.tina.form.actions.TinaActionPerformer;
import edu.belsavel.tina.undo.TinaDocumentElementAddEdit;
import edu.belsavel.tina.undo.TinaUndoManager;

/**
 * A "New ..." action of a container: it makes a new element, adds it to the container as one undoable
 * step and makes it the current context.
 */
public abstract class CreationAction<T> extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /** Receives the context changes of every creation action (the main window). */
    private static TinaActionPerformer sActionPerformer;

    /**
     * The container that receives each new element.
     */
    protected final TinaDocumentElement fParent;

    /** type: the class of the new elements (not kept). */
    public CreationAction(Class<T> type, TinaDocumentElement parent, String name, Icon icon, String toolTip) {
        super(name, icon);
        fParent = parent;
        putValue(Action.SHORT_DESCRIPTION, toolTip);
    }

    public abstract T makeInstance();

    public static void setActionPerformer(TinaActionPerformer performer) {
        sActionPerformer = performer;
    }

    public static List<CreationAction> listOf(CreationAction... actions) {
        return new ArrayList<CreationAction>(Arrays.asList(actions));
    }

    /** Makes the new element, adds it and updates the context; returns it. */
    public T create() {
        T instance = makeInstance();
        // Added with announcement, so listeners hear of it and clear() removes it. makeInstance
        // must return a TinaDocumentElement, or the cast fails before anything is added.
        fParent.add((TinaDocumentElement) instance, true);
        // The undo step is recorded after the add, for the element now in place.
        TinaUndoManager.getInstance().addEdit(new TinaDocumentElementAddEdit((TinaDocumentElement) instance));
        // Without a registered performer, the context change is dropped and creation still
        // completes.
        TinaActionPerformer performer = sActionPerformer != null ? sActionPerformer : new TinaActionPerformer() {
            public void performAction(ChangeContextAction action) {
            }
        };
        updateContext(instance, performer);
        return instance;
    }

    /** Makes the new element the current context. */
    public void updateContext(T newInstance, TinaActionPerformer performer) {
        // Always asks for the new element to be selected.
        performer.performAction(new ChangeContextAction(newInstance, true));
    }

    public void actionPerformed(ActionEvent e) {
        create();
    }
}
