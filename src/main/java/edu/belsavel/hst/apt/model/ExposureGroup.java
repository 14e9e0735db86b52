package edu.belsavel.hst.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.jdom2.Element;

/**
 * A group of a visit's exposures (and nested groups) that share one special requirement: a
 * pattern, a parallel, a non-interruptible sequence or a same alignment, obset or guide stars
 * group. The type is always one of the type constants here, so it may be compared with ==.
 */
public class ExposureGroup extends AbstractTinaDocumentElement {

    public static final String PATTERN = "Pattern";
    public static final String PARALLEL = "Parallel";
    public static final String NON_INTERRUPTIBLE = "Non-Interruptible Sequence";
    public static final String SAME_ALIGNMENT = "Same Alignment";
    public static final String SAME_OBSET = "Same Obset";
    public static final String SAME_GUIDE_STARS = "Same Guide Stars";

    private final ConstrainedString fType = new ConstrainedString(this, "Type", null,
            new String[] { PATTERN, PARALLEL, NON_INTERRUPTIBLE, SAME_ALIGNMENT, SAME_OBSET, SAME_GUIDE_STARS });
    /**
     * A pattern number lies in 1 to 999.
     */
    private final ConstrainedInt fPatternNumber = new ConstrainedInt(this, "Pattern Number", null, 1, 999);

    public ExposureGroup() {
        this(null);
    }

    public ExposureGroup(Element pElement) {
        setProperties(new TinaField[] { fType, fPatternNumber });
        fType.setRequired(true);
        // Each group gets its own actions, bound to it as the parent of what they create.
        fActions = creationActions(this);
        if (pElement != null) {
            initializeFromDom(pElement);
        }
    }

    /** "New Exposure" (numbered after the visit's last) and "New Exposure Group" in a visit or group. */
    static List<CreationAction> creationActions(final TinaDocumentElement pParent) {
        return CreationAction.listOf(new CreationAction<ExposureSpecification>(ExposureSpecification.class, pParent, "New Exposure",
                ExposureSpecification.ICON, "Create a new Exposure") {
            public ExposureSpecification makeInstance() {
                TinaDocumentElement visit = pParent;
                // Climbs to the enclosing visit. With none, it stops at the topmost ancestor and
                // numbers over the exposures found there.
                while (!(visit instanceof VisitSpecification) && visit.getParent() != null) {
                    visit = visit.getParent();
                }
                List<ExposureSpecification> exposures = new ArrayList<ExposureSpecification>();
                collect(visit, ExposureSpecification.class, exposures);
                int last = 0;
                for (ExposureSpecification exposure : exposures) {
                    try {
                        // Example: exposures numbered 1, 2, 5 and "A" give the new exposure number
                        // 6. With no numeric exposure, the new one gets 1.
                        last = Math.max(last, Integer.parseInt(exposure.getNumber()));
                    } catch (NumberFormatException e) {
                        // Exposures numbered otherwise do not count.
                    }
                }
                ExposureSpecification exposure = new ExposureSpecification();
                exposure.fNumber.setValue(String.valueOf(last + 1));
                return exposure;
            }
        }, new CreationAction<ExposureGroup>(ExposureGroup.class, pParent, "New Exposure Group", null, "Create a new Exposure Group") {
            public ExposureGroup makeInstance() {
                return new ExposureGroup();
            }
        });
    }

    /** Adds the exposures and exposure groups saved in this XML element to the parent, in order. */
    static void addExposures(TinaDocumentElement pParent, Element pElement) {
        // Children with other names are skipped here.
        for (Element child : pElement.getChildren()) {
            if ("Exposure".equals(child.getName())) {
                pParent.add(new ExposureSpecification(child), true);
            } else if ("ExposureGroup".equals(child.getName())) {
                pParent.add(new ExposureGroup(child), true);
            }
        }
    }

    /** Adds the parent's children of this type, and those inside its exposure groups, in order. */
    static <T> void collect(TinaDocumentElement pParent, Class<T> pType, List<T> pResult) {
        // Depth first, with a group before its contents, so results keep the order of the
        // document.
        for (Object child : pParent.getChildren()) {
            if (pType.isInstance(child)) {
                pResult.add(pType.cast(child));
            }
            if (child instanceof ExposureGroup) {
                collect((ExposureGroup) child, pType, pResult);
            }
        }
    }

    public void initializeFromDom(Element pElement) {
        super.initializeFromDom(pElement);
        readFields(pElement, getProperties());
        addExposures(this, pElement);
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        writeFields(pElement, getProperties());
        // Children are written in document order, which addExposures keeps when reading them back.
        for (Object child : getChildren(ALL)) {
            pElement.addContent(((TinaDocumentElement) child).getDomElement());
        }
    }

    public String getType() {
        return fType.get();
    }

    public Integer getPatternNumber() {
        return fPatternNumber.get();
    }

    /** The proposal's pattern that a pattern group names, or null. */
    public HstPatternSpecification getPattern() {
        HSTProposalSpecification proposal = (HSTProposalSpecification) getTinaDocument();
        // Only a pattern group inside a proposal names a pattern; every other case gives null.
        if (getType() == PATTERN && proposal != null) {
            for (HstPatternSpecification pattern : proposal.getPatterns().getChildren(HstPatternSpecification.class)) {
                // A pattern without a number never matches, and neither does any pattern when the
                // group's number is unset.
                if (pattern.getNumber() != null && pattern.getNumber().equals(getPatternNumber())) {
                    return pattern;
                }
            }
        }
        return null;
    }

    /** The visit the group belongs to. */
    public VisitSpecification getVisit() {
        return (VisitSpecification) getFirstAncestor(VisitSpecification.class);
    }

    /** The group's exposures in order, nested groups included. */
    public Vector<ExposureSpecification> getExposures() {
        Vector<ExposureSpecification> exposures = new Vector<ExposureSpecification>();
        collect(this, ExposureSpecification.class, exposures);
        return exposures;
    }

    /** The first primary exposure of a parallel group (its first exposure), or null. */
    public ExposureSpecification getPrimaryParallelExposure() {
        return getFirstExposureInGroup();
    }

    /** The primary exposures of a parallel group: those that use the instrument of its first exposure. */
    public List<ExposureSpecification> getPrimaryParallelExposures() {
        return getParallelMembers(true);
    }

    /** The parallel exposures of a parallel group: those that use another instrument than its first exposure. */
    public List<ExposureSpecification> getParallelParallelExposures() {
        return getParallelMembers(false);
    }

    private List<ExposureSpecification> getParallelMembers(boolean pPrimary) {
        List<ExposureSpecification> exposures = getExposures();
        List<ExposureSpecification> result = new ArrayList<ExposureSpecification>();
        for (ExposureSpecification exposure : exposures) {
            // Membership is decided against the first exposure, which is therefore always primary.
            // Instruments that are both null count as equal. An empty group gives an empty list.
            if (pPrimary == Objects.equals(exposures.get(0).getInstrument(), exposure.getInstrument())) {
                result.add(exposure);
            }
        }
        return result;
    }

    /** The group's first exposure, nested groups included; null when it has none. */
    public ExposureSpecification getFirstExposureInGroup() {
        List<ExposureSpecification> exposures = getExposures();
        return exposures.isEmpty() ? null : exposures.get(0);
    }

    /** The groups inside this one, at any depth. */
    public Collection<ExposureGroup> getExposureGroups() {
        List<ExposureGroup> groups = new ArrayList<ExposureGroup>();
        collect(this, ExposureGroup.class, groups);
        return groups;
    }

    /** The group as a special requirement of the listing, for example "SAME ALIGNMENT 1-3". */
    public String getPropFileSR() {
        List<ExposureSpecification> exposures = getExposures();
        if (exposures.isEmpty()) {
            return "";
        }
        String first = exposures.get(0).getNumber();
        String last = exposures.get(exposures.size() - 1).getNumber();
        // The range runs from the first to the last exposure in document order, not from the
        // smallest to the largest number, and shows no gaps: exposures 1, 2 and 4 give "1-4".
        String range = exposures.size() == 1 ? first : first + "-" + last;
        String type = getType();
        if (type == PATTERN) {
            // Example: "PATTERN 2 1-3".
            return "PATTERN " + fPatternNumber.getValueAsString() + " " + range;
        } else if (type == NON_INTERRUPTIBLE) {
            // Example: "SEQ 4-6 NON-INT".
            return "SEQ " + range + " NON-INT";
        }
        // Other types are upper-cased, as in "SAME OBSET 5" or "PARALLEL 1-3". A group without a
        // type gives the range alone.
        return type == null ? range : type.toUpperCase() + " " + range;
    }

    public String toString() {
        return getType() == null ? "Exposure Group" : getType();
    }
}
