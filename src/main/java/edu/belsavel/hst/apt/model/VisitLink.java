package edu.belsavel.hst.apt.model;

/**
 * A link from one visit to another that a special requirement makes. Two links are equal when they
 * are of the same kind between the same visits.
 */
public abstract class VisitLink {

    private final VisitSpecification fFrom;
    private final VisitSpecification fTo;

    protected VisitLink(VisitSpecification pFrom, VisitSpecification pTo) {
        fFrom = pFrom;
        fTo = pTo;
    }

    public VisitSpecification getFrom() {
        return fFrom;
    }

    public VisitSpecification getTo() {
        return fTo;
    }

    public boolean equals(Object pOther) {
        return pOther != null && pOther.getClass() == getClass() && ((VisitLink) pOther).fFrom == fFrom && ((VisitLink) pOther).fTo == fTo;
    }

    public int hashCode() {
        return getClass().hashCode() + 31 * System.identityHashCode(fFrom) + 961 * System.identityHashCode(fTo);
    }

    public String toString() {
        return getClass().getSimpleName() + " " + fFrom + " -> " + fTo;
    }
}
