/*
 * Makes the solar-system target folder produce HstSolarSystemTarget objects, blank or built from a
 * saved JDOM element, by overriding both createNewTarget methods.
 */
package edu.belsavel.hst.apt.model;

import org.jdom2.Element;

import edu.belsavel.apt.model.SolarSystemTargetFolder;
import edu.belsavel.hst.apt.model.solarsystem.HstSolarSystemTarget;

/**
 * The folder of the HST solar system targets.
 */
public class HstSolarSystemTargetFolder extends SolarSystemTargetFolder {

    public HstSolarSystemTarget createNewTarget() {
        return new HstSolarSystemTarget();
    }

    public HstSolarSystemTarget createNewTarget(Element element) {
        return new HstSolarSystemTarget(element);
    }
}
