package edu.belsavel.apt.model.toolinterfaces.aladin;

import java.util.List;

/**
 * An exposure as the Aladin viewer sees it: its pointing, tiles, group, target and visit.
 */
public interface AladinExposure {

    /** The exposure that sets the pointing of this one. */
    AladinExposure computePointingExposure(AladinExposure exposure);

    /**
     * Every copy of this exposure. getExposureCopy picks one by its pattern position.
     */
    List<AladinExposureCopy> getExposureCopies();

    /** The copy at a pattern position. */
    AladinExposureCopy getExposureCopy(int posTarg, int raOffset, int decOffset, int parallel);

    /**
     * The group that this exposure is taken in parallel with.
     */
    AladinExposureGroup getParallelGroup();

    /**
     * The pattern is returned as a group, like the parallel group.
     */
    AladinExposureGroup getPattern();

    /** The primary exposure: this one, or the one this exposure is in parallel with. */
    AladinExposure getPrimaryExposure();

    AladinTarget getTarget();

    AladinVisit getVisit();
}
