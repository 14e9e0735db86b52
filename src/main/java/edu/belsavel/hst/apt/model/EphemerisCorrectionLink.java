package edu.belsavel.hst.apt.model;

/**
 * A REQ EPHEM CORR link: an exposure of the visit uses an ephemeris correction that the other visit measures.
 */
public class EphemerisCorrectionLink extends VisitLink {

    /**
     * Keeps no state of its own; VisitLink holds both visits.
     */
    public EphemerisCorrectionLink(VisitSpecification pFrom, VisitSpecification pTo) {
        super(pFrom, pTo);
    }
}
