package edu.belsavel.apt.model;

import edu.belsavel.util.coords.Coords;

/**
 * One line of a spatial scan: its start and end as offsets (arcsec) from the scan's start point.
 * Two lines are equal when their ends are.
 */
public class ScanLine {

    private final Coords fStart;
    private final Coords fEnd;

    public ScanLine(Coords pStart, Coords pEnd) {
        fStart = pStart;
        fEnd = pEnd;
    }

    public Coords getStart() {
        return fStart;
    }

    public Coords getEnd() {
        return fEnd;
    }

    public boolean equals(Object pOther) {
        if (!(pOther instanceof ScanLine)) {
            return false;
        }
        ScanLine other = (ScanLine) pOther;
        // Both the start and the end must match, each by RA and by Dec.
        return fStart.ra().equals(other.fStart.ra()) && fStart.dec().equals(other.fStart.dec()) && fEnd.ra().equals(other.fEnd.ra())
                && fEnd.dec().equals(other.fEnd.dec());
    }

    /**
     * Built from the same four angles that equals compares, so equal lines hash alike.
     */
    public int hashCode() {
        return ((fStart.ra().hashCode() * 31 + fStart.dec().hashCode()) * 31 + fEnd.ra().hashCode()) * 31 + fEnd.dec().hashCode();
    }
}
