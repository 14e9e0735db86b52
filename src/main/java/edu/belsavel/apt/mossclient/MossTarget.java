package edu.belsavel.apt.mossclient;

import java.util.Date;
import java.util.List;

import edu.belsavel.apt.model.solarsystem.ObservingWindowSpec;

/**
 * A moving target whose ephemeris and windows the MOSS service can compute.
 */
public interface MossTarget {

    String getName();

    String getLevel1();

    String getLevel2();

    String getLevel3();

    String getEphemCenter();

    /**
     * The planning span of the service; as java.util.Date values, both bounds carry a time of day
     * as well as a date.
     */
    Date getMossPlanningBeginDate();

    Date getMossPlanningEndDate();

    /** The ephemeris step, for example "7 DAY". */
    String getDefaultStepInterval();

    boolean getMossShowWindowsFlag();

    List<ObservingWindowSpec> getObservingWindowsList();
}
