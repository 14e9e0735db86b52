/*
 * Groups solar system targets under one labelled folder and offers a public action that adds a new
 * one, built by the subclass's createNewTarget.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.CreationAction;

/**
 * The folder of the solar system targets.
 */
public abstract class SolarSystemTargetFolder extends TargetFolder<SolarSystemTarget> {

    public final CreationAction<SolarSystemTarget> fNewSolarSystemTargetAction = newTargetAction("New Solar System Target");

    protected SolarSystemTargetFolder() {
        super(SolarSystemTarget.class, "Solar System Targets");
    }
}
