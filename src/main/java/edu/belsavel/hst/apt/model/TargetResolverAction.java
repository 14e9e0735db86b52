/*
 * A Swing action labelled "Target Selector..."; each time it fires, it asks the subclass for a
 * selector module through createModule and shows it.
 */
package edu.belsavel.hst.apt.model;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import edu.belsavel.apt.model.Targets;
import edu.belsavel.apt.view.targetselector.AptTargetSelectorModule;

/**
 * Opens the target selector on the proposal's targets.
 */
public abstract class TargetResolverAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public TargetResolverAction(Targets targets) {
        super("Target Selector...");
    }

    /** The mission's selector. */
    public abstract AptTargetSelectorModule createModule();

    public void actionPerformed(ActionEvent e) {
        // A new module is requested on every firing; none is cached between firings.
        createModule().showSelector();
    }
}
