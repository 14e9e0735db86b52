package edu.belsavel.hst.apt.model;

/**
 * A SAME ORIENT AS link: the visit must have the other visit's orient.
 */
public class SameOrientLink extends VisitLink {

    /**
     * Adds no state; the kind of link is told by the class alone.
     */
    public SameOrientLink(VisitSpecification pFrom, VisitSpecification pTo) {
        super(pFrom, pTo);
    }
}
