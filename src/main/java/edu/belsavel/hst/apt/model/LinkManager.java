/*
 * Derives the links between the visits of a Visits folder each time they are asked for, and keeps
 * none of them. getAllLinks is the single source: every typed getter, getLinkSets and
 * getSevereLinkDiagnostics call it and then filter or group its result, so each call walks all
 * visits again. Links come from a visit's orient fields and from its requirements (after-visit,
 * group and sequence chains). They also come from exposures whose use-offset or
 * ephemeris-correction ID is saved by an exposure of another visit.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.diagnostics.DiagnosticViews;
import edu.belsavel.util.diagnostics.Severity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The links between the visits of a Visits folder. They are worked out from the visits' special
 * requirements on each call, so nothing needs renaming when an exposure name changes.
 */
public class LinkManager {

    /**
     * The folder whose VisitSpecification children are read again on every call.
     */
    private final Visits fVisits;

    public LinkManager(Visits pVisits) {
        fVisits = pVisits;
    }

    public Set<VisitLink> getAllLinks() {
        // Insertion order is kept, so links come out visit by visit in child order.
        Set<VisitLink> links = new LinkedHashSet<VisitLink>();
        // Maps each saved offset ID to the visit that saves it. When two exposures save the same
        // ID, the visit met last holds the entry. The map is built in a first pass so that a visit
        // can link to a saver that comes after it.
        Map<String, VisitSpecification> savers = new HashMap<String, VisitSpecification>();
        for (VisitSpecification visit : fVisits.getChildren(VisitSpecification.class)) {
            for (ExposureSpecification exposure : visit.getExposures()) {
                if (exposure.getSpecialRequirements().getSaveOffset() != null) {
                    savers.put(exposure.getSpecialRequirements().getSaveOffset(), visit);
                }
            }
        }
        for (VisitSpecification visit : fVisits.getChildren(VisitSpecification.class)) {
            if (visit.getOrientFrom() != null) {
                links.add(new OrientFromLink(visit, visit.getOrientFrom()));
            }
            if (visit.getSameOrientAs() != null) {
                links.add(new SameOrientLink(visit, visit.getSameOrientAs()));
            }
            VisitRequirements requirements = visit.getRequirements();
            if (requirements.getAfterVisit() != null) {
                links.add(new SequentialLink(visit, requirements.getAfterVisit()));
            }
            for (GroupWithin group : requirements.getGroupWithins()) {
                addChain(links, group.getVisits(), false);
            }
            if (requirements.getSeqWithin() != null) {
                addChain(links, requirements.getSeqWithin(), true);
            }
            // USE OFFSET and REQUIRES EPHEMERIS CORRECTION name an ID that an exposure of another visit saves.
            for (ExposureSpecification exposure : visit.getExposures()) {
                // A null use-offset ID finds nothing, because only non-null IDs were put in the
                // map. A visit that saves its own ID gets no link to itself.
                VisitSpecification saver = savers.get(exposure.getSpecialRequirements().getUseOffset());
                if (saver != null && saver != visit) {
                    links.add(new SaveOffsetLink(visit, saver));
                }
                saver = savers.get(exposure.getSpecialRequirements().getRequiresEphemerisCorrection());
                if (saver != null && saver != visit) {
                    links.add(new EphemerisCorrectionLink(visit, saver));
                }
            }
        }
        return links;
    }

    /** Links each visit of a GROUP WITHIN or SEQUENCE WITHIN to the visit named before it. */
    private static void addChain(Set<VisitLink> pLinks, List<VisitSpecification> pVisits, boolean pSequence) {
        // Starts at 1 so that each visit is joined to the one before it: for V1, V2, V3 the links
        // are V2 to V1 and V3 to V2. A list of zero or one visit adds nothing. A chain is added
        // once for each visit whose requirements carry it.
        for (int i = 1; i < pVisits.size(); i++) {
            pLinks.add(pSequence ? new SequentialWithinLink(pVisits.get(i), pVisits.get(i - 1))
                    : new GroupWithinLink(pVisits.get(i), pVisits.get(i - 1)));
        }
    }

    private <T extends VisitLink> Set<T> getLinks(Class<T> pType) {
        Set<T> links = new LinkedHashSet<T>();
        // Filters a fresh getAllLinks result. isInstance also accepts subclasses of pType, and
        // after that check the cast cannot fail.
        for (VisitLink link : getAllLinks()) {
            if (pType.isInstance(link)) {
                links.add(pType.cast(link));
            }
        }
        return links;
    }

    public Set<SequentialLink> getSequentialLinks() {
        return getLinks(SequentialLink.class);
    }

    public Set<OrientFromLink> getOrientFromLinks() {
        return getLinks(OrientFromLink.class);
    }

    public Set<SameOrientLink> getSameOrientLinks() {
        return getLinks(SameOrientLink.class);
    }

    public Set<EphemerisCorrectionLink> getEphemerisCorrectionLinks() {
        return getLinks(EphemerisCorrectionLink.class);
    }

    public Set<SaveOffsetLink> getSaveOffSetLinks() {
        return getLinks(SaveOffsetLink.class);
    }

    public Set<GroupWithinLink> getGroupWithinLinks() {
        return getLinks(GroupWithinLink.class);
    }

    public Set<SequentialWithinLink> getSequentialWithinLinks() {
        return getLinks(SequentialWithinLink.class);
    }

    /** The groups of visits that links join. */
    public List<VisitLinkSet> getLinkSets() {
        // Works on a copy of the links and removes each link once it is placed, so every link
        // lands in exactly one set. The outer loop ends when no links remain.
        List<VisitLink> remaining = new ArrayList<VisitLink>(getAllLinks());
        List<VisitLinkSet> sets = new ArrayList<VisitLinkSet>();
        while (!remaining.isEmpty()) {
            List<VisitSpecification> vertexes = new ArrayList<VisitSpecification>();
            // Each set grows from the first end of the first unplaced link. A visit with no link
            // appears in no set.
            vertexes.add(remaining.get(0).getFrom());
            // Repeats full passes until one adds nothing, because a link placed late in a pass can
            // join links skipped earlier. For A to B, C to D and B to E, the first pass takes A to
            // B, skips C to D and takes B to E, giving A, B, E. The next pass adds nothing, so C
            // and D start the second set.
            for (boolean grew = true; grew;) {
                grew = false;
                // Iterates over a copy because links are removed from remaining inside the loop.
                for (VisitLink link : new ArrayList<VisitLink>(remaining)) {
                    if (vertexes.contains(link.getFrom()) || vertexes.contains(link.getTo())) {
                        remaining.remove(link);
                        for (VisitSpecification end : new VisitSpecification[] { link.getFrom(), link.getTo() }) {
                            if (!vertexes.contains(end)) {
                                vertexes.add(end);
                            }
                        }
                        grew = true;
                    }
                }
            }
            sets.add(new VisitLinkSet(vertexes));
        }
        return sets;
    }

    /** The errors of the visits that take part in links. */
    public List<Diagnostic> getSevereLinkDiagnostics() {
        // A set, so a visit that is in several links has its diagnostics gathered only once.
        Set<VisitSpecification> linked = new LinkedHashSet<VisitSpecification>();
        for (VisitLink link : getAllLinks()) {
            linked.add(link.getFrom());
            linked.add(link.getTo());
        }
        List<Diagnostic> errors = new ArrayList<Diagnostic>();
        for (VisitSpecification visit : linked) {
            // Keeps only the visit's diagnostics of ERROR severity.
            errors.addAll(DiagnosticViews.toCollectionRetainingSeverities(visit.getDiagnostics(), Severity.ERROR));
        }
        return errors;
    }

    public void updateEphemerisCorrection(ExposureSpecification pExposure, String pOldName, String pNewName) {
    }

    public void updateSaveOffset(ExposureSpecification pExposure, String pOldName, String pNewName) {
    }

    public void updateUseOffset(ExposureSpecification pExposure, String pOldName, String pNewName) {
    }
}
