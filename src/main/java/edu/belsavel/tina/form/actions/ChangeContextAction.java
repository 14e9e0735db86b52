package edu.belsavel.tina.form.actions;

/**
 * Makes an element the editor's current context, selected in the tree.
 */
public class ChangeContextAction {

    /**
     * The element to make current; it is always selected in the tree.
     */
    private final Object fTarget;

    /** select: whether to select the target in the tree (not kept: the target is always selected). */
    public ChangeContextAction(Object target, boolean select) {
        fTarget = target;
    }

    public Object getTarget() {
        return fTarget;
    }
}
