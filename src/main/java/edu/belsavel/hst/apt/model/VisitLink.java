package edu.belsavel.hst.apt.model;

/**
 * A link from one visit to another that a special requirement makes.
 */
public abstract class VisitLink {

    private final VisitSpecification fFrom;
    private final VisitSpecification fTo;

    /**
     * Both ends are fixed at construction and are not checked.
     */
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
}
