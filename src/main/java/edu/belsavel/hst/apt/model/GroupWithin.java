package edu.belsavel.hst.apt.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A GROUP WITHIN (or SEQUENCE WITHIN) requirement of a visit: the visits named are done within the
 * time given. Its text is "visit, visit, ... WITHIN time", such as "01, 02 WITHIN 5 Days".
 */
public class GroupWithin {

    private final VisitSpecification fVisit;
    private final String[] fNumbers;
    private final HstTime fWithin;

    GroupWithin(VisitSpecification pVisit, String pText) {
        // "WITHIN" is matched in any case, with whitespace around it. The text must split into
        // exactly two parts, so "01, 02 WITHIN 5 Days" gives "01, 02" and "5 Days".
        String[] parts = pText.split("(?i)\\s+WITHIN\\s+");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Not \"visits WITHIN time\": " + pText);
        }
        fVisit = pVisit;
        // Spaces around the commas are dropped.
        fNumbers = parts[0].trim().split("\\s*,\\s*");
        fWithin = HstTime.parse(parts[1]);
    }

    /** The visits named that the proposal has. */
    public List<VisitSpecification> getVisits() {
        List<VisitSpecification> visits = new ArrayList<VisitSpecification>();
        for (String number : fNumbers) {
            // Numbers the proposal lacks are skipped without error.
            VisitSpecification visit = fVisit.findVisit(number);
            if (visit != null) {
                visits.add(visit);
            }
        }
        return visits;
    }

    public Time getWithin() {
        return fWithin;
    }

    public String toString() {
        // Written back as ", "-separated numbers with an upper-case WITHIN.
        return String.join(", ", fNumbers) + " WITHIN " + fWithin;
    }
}
