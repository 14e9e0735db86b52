package edu.belsavel.hst.apt.model;

import edu.belsavel.util.differences.Diffable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Visits joined by links, directly or through each other. Two sets differ when
 * their visit numbers differ.
 */
public class VisitLinkSet implements Diffable {

    private final List<VisitSpecification> fVertexes;

    public VisitLinkSet(List<VisitSpecification> pVertexes) {
        // A sorted copy, so later changes to the caller's list leave the set unchanged, and the
        // first visit is the lowest in visit order.
        fVertexes = new ArrayList<VisitSpecification>(pVertexes);
        Collections.sort(fVertexes, VisitSpecification.getComparator());
    }

    /** Orders link sets by their text, which lists their visits. */
    public static Comparator<VisitLinkSet> getComparator() {
        // Ordered by text alone, not by visit number.
        return Comparator.comparing(VisitLinkSet::toString);
    }

    /** The visits of the set, in visit order. */
    public List<VisitSpecification> getVertexes() {
        return fVertexes;
    }

    /** The set's ID in the proposal: the number of its first visit (sets share no visits). */
    public String getUniqueID() {
        // An empty set has no first visit, and this throws.
        return fVertexes.get(0).getNumber();
    }

    public boolean diff(Diffable pOther) {
        // Any other kind of Diffable counts as different. Equal text means no difference.
        return !(pOther instanceof VisitLinkSet) || !toString().equals(pOther.toString());
    }

    public List<Diffable> getChildrenForDiff() {
        return Collections.emptyList();
    }

    public String toString() {
        return "Linked " + fVertexes;
    }
}
