/*
 * Holds HST generic targets in a folder named "Generic Targets" and creates each new target blank
 * or from a saved element. fNewGenericTargetAction is the creation action labeled "New Generic
 * Target".
 */
package edu.belsavel.hst.apt.model;

import org.jdom2.Element;

import edu.belsavel.apt.model.TargetFolder;
import edu.belsavel.tina.model.CreationAction;

/**
 * The folder of the HST generic targets.
 */
public class HstGenericTargetFolder extends TargetFolder<HstGenericTarget> {

    public final CreationAction<HstGenericTarget> fNewGenericTargetAction = newTargetAction("New Generic Target");

    public HstGenericTargetFolder() {
        super(HstGenericTarget.class, "Generic Targets");
    }

    public HstGenericTarget createNewTarget() {
        return new HstGenericTarget();
    }

    public HstGenericTarget createNewTarget(Element element) {
        return new HstGenericTarget(element);
    }
}
