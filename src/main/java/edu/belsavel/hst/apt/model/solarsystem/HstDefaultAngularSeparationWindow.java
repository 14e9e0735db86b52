package edu.belsavel.hst.apt.model.solarsystem;

import edu.belsavel.apt.model.solarsystem.AngularSeparationWindow;

/**
 * The window that "New Window" adds to a target: the separation of the target itself from another
 * body.
 */
public class HstDefaultAngularSeparationWindow extends AngularSeparationWindow {

    /**
     * The container creates and loads windows through this public no-argument constructor.
     */
    public HstDefaultAngularSeparationWindow() {
    }

    public HstDefaultAngularSeparationWindow(HstSolarSystemTarget target) {
        getObject1FromTarget(target);
    }

    /** Makes the target object 1 of this window; returns the target's UId. */
    public String getObject1FromTarget(HstSolarSystemTarget target) {
        // Stores the target's UId, not the target, so the window names the target by UId.
        fObject1.setValue(target.getUId());
        return target.getUId();
    }
}
