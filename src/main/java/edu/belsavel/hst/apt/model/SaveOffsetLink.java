package edu.belsavel.hst.apt.model;

/**
 * A SAVE OFFSET / USE OFFSET link: an exposure of the visit uses an offset saved in the other visit.
 */
public class SaveOffsetLink extends VisitLink {

    /**
     * Adds no state; the kind of link is told by the class alone.
     */
    public SaveOffsetLink(VisitSpecification pFrom, VisitSpecification pTo) {
        super(pFrom, pTo);
    }
}
