package edu.belsavel.apt.model.toolinterfaces;

import edu.belsavel.tina.model.TinaDocumentElement;

import java.util.List;

/**
 * A tool that times visits (the orbit planner) and so works out the lines of their spatial scans.
 */
public interface SpatialScanCalculator {

    /** Starts the timing engine unless it is running. */
    void startTransIfNecessary();

    /** Makes these visits the tool's selection. */
    void setVisitsForSelections(List<? extends TinaDocumentElement> pVisits, Object pExposures, Object pOrbits);

    /** Times the visit again. */
    void updateTrans(TinaDocumentElement pVisit, boolean pInteractive);
}
