package edu.belsavel.hst.apt.model;

/**
 * An AFTER link: the visit must follow the other visit.
 */
public class SequentialLink extends VisitLink {

    /**
     * Adds no state; the kind of link is told by the class alone.
     */
    public SequentialLink(VisitSpecification pFrom, VisitSpecification pTo) {
        super(pFrom, pTo);
    }
}
