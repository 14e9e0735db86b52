package edu.belsavel.hst.apt.model;

/**
 * A SEQUENCE WITHIN link: the visits must run in order within a time span.
 */
public class SequentialWithinLink extends VisitLink {

    /**
     * Adds no state; the kind of link is told by the class alone.
     */
    public SequentialWithinLink(VisitSpecification pFrom, VisitSpecification pTo) {
        super(pFrom, pTo);
    }
}
