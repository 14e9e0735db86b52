package edu.belsavel.tina.form.actions;

/**
 * Carries out editor actions, such as a change of the current context.
 */
public interface TinaActionPerformer {
    /**
     * Called once for each context change, such as the one after a creation action.
     */
    void performAction(ChangeContextAction action);
}
