package edu.belsavel.hst.apt.model;

/**
 * A GROUP WITHIN link: the visits must all run within a time span.
 */
public class GroupWithinLink extends VisitLink {

    /**
     * The link holds only its two visits; the time span is not stored here.
     */
    public GroupWithinLink(VisitSpecification pFrom, VisitSpecification pTo) {
        super(pFrom, pTo);
    }
}
