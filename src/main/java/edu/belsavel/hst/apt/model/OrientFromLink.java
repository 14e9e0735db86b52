package edu.belsavel.hst.apt.model;

/**
 * An ORIENT FROM link: the visit's orient is given relative to the other visit's.
 */
public class OrientFromLink extends VisitLink {

    public OrientFromLink(VisitSpecification pFrom, VisitSpecification pTo) {
        // From is the visit with the ORIENT FROM requirement, and To is the visit it names.
        super(pFrom, pTo);
    }
}
