package edu.belsavel.tina.form.actions;

/**
 * Makes an element the editor's current context; with select true it is also selected in the tree.
 */
public class ChangeContextAction {

    private final Object fTarget;
    private final boolean fSelect;

    public ChangeContextAction(Object target, boolean select) {
        fTarget = target;
        fSelect = select;
    }

    public Object getTarget() {
        return fTarget;
    }

    public boolean isSelect() {
        return fSelect;
    }
}
