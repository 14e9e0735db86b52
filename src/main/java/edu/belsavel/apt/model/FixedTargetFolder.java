/*
 * Folder that holds the FixedTarget children under "Fixed Targets" and offers one action to create
 * them.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.CreationAction;

/**
 * The folder of the fixed targets.
 */
public abstract class FixedTargetFolder extends TargetFolder<FixedTarget> {

    public final CreationAction<FixedTarget> fNewFixedTargetAction = newTargetAction("New Fixed Target");

    protected FixedTargetFolder() {
        super(FixedTarget.class, "Fixed Targets");
    }
}
