/*
 * Makes the fixed-target folder create HST fixed targets, blank or read from a saved JDOM element,
 * by overriding both factory methods.
 */
package edu.belsavel.hst.apt.model;

import org.jdom2.Element;

import edu.belsavel.apt.model.FixedTargetFolder;

/**
 * The folder of the HST fixed targets.
 */
public class HstFixedTargetFolder extends FixedTargetFolder {

    public HstFixedTarget createNewTarget() {
        return new HstFixedTarget();
    }

    public HstFixedTarget createNewTarget(Element element) {
        return new HstFixedTarget(element);
    }
}
