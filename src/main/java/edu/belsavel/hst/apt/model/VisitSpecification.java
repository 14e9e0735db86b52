package edu.belsavel.hst.apt.model;

import edu.belsavel.apt.Constants;
import edu.belsavel.apt.model.SolarSystemTarget;
import edu.belsavel.apt.model.Target;
import edu.belsavel.apt.model.OrientRange;
import edu.belsavel.hst.apt.model.pattern.HstQuadPattern;
import edu.belsavel.hst.apt.model.toolinterfaces.orbitplanner.OpVisitSpecification;
import edu.belsavel.tina.TinaConstants;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.TinaLabelField;
import edu.belsavel.tina.model.fields.CosiBooleanField;
import edu.belsavel.util.ArrayUtils;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.primitives.Base36Number;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.jdom2.Element;

/**
 * A visit: a numbered set of exposures (alone or in exposure groups) with its special
 * requirements, its orbit count and the status the status server reports for it.
 */
public class VisitSpecification extends AbstractTinaDocumentElement implements Comparable<VisitSpecification>, OpVisitSpecification {

    public static final Icon ICON = UIManager.getIcon("FileView.fileIcon");

    private static final String CORON_SLEW = "CORON Slew";

    private static final Comparator<VisitSpecification> sComparator = new Comparator<VisitSpecification>() {
        public int compare(VisitSpecification pA, VisitSpecification pB) {
            // Orders by base-36 value, so "A" (10) sorts before "10" (36). Numbers with equal
            // value, such as "01" and "1", fall back to plain string order.
            int byValue = Integer.compare(Base36Number.parseBase36Number(pA.getNumber()), Base36Number.parseBase36Number(pB.getNumber()));
            return byValue != 0 ? byValue : String.valueOf(pA.getNumber()).compareTo(String.valueOf(pB.getNumber()));
        }
    };

    final ConstrainedString fNumber = new ConstrainedString(this, "Number");
    private final CosiBooleanField fVisitActive = new CosiBooleanField(this, "Active", true);
    /**
     * Unset by default and limited to 0..999. getNumberOfOrbits reports unset as 0.
     */
    private final ConstrainedInt fOrbits = new ConstrainedInt(this, "Number of Orbits", null, 0, 999);
    private final ConstrainedString fOnHoldComments = new ConstrainedString(this, "On Hold Comments");
    private final ConstrainedString fComments = new ConstrainedString(this, "Comments");
    private final ConstrainedString fLabel = new ConstrainedString(this, "Label");
    private final VisitRequirements fRequirements = new VisitRequirements(this);
    /** The fields saved as XML children; the number is an attribute, which the -visits filter reads. */
    private final TinaField[] fSavedFields;

    /**
     * Only a count is kept; the slews themselves are never stored.
     */
    private int fCoronSlewLinkCount;
    /** What the status server last said of the visit; shown in its form, not saved. */
    private final TinaLabelField fStatus = new TinaLabelField(this, "Status", null, null);
    private final TinaLabelField fExecutionDate = new TinaLabelField(this, "Execution Date", null, null);
    private final TinaLabelField fExecutionRoll = new TinaLabelField(this, "Execution Roll", null, null);
    /**
     * With fWarnOnEdit false, no lock applies until setWarnOnEditEnabled(true) is called.
     */
    private boolean fStatusKnown = true;
    private boolean fWarnOnEdit = false;

    /** A new visit with one exposure. */
    public VisitSpecification() {
        // The element-less constructor sets up the fields and actions; the first exposure is
        // numbered "1".
        this(null);
        ExposureSpecification first = new ExposureSpecification();
        first.fNumber.setValue("1");
        add(first, true);
    }

    public VisitSpecification(Element pElement) {
        // Built first because the property list below includes it. The number is left out here
        // because it is written as an attribute; status, date and roll are left out because they
        // are never saved.
        fSavedFields = (TinaField[]) ArrayUtils.addArrays(new TinaField[] { fVisitActive, fOrbits, fOnHoldComments, fComments, fLabel },
                new Object[][] { fRequirements.getFields() });
        setProperties((TinaField[]) ArrayUtils.addArrays(new TinaField[] { fNumber }, new Object[][] { fSavedFields,
                { fStatus, fExecutionDate, fExecutionRoll } }));
        fActions = ExposureGroup.creationActions(this);
        // Switching the visit off takes it out of the document; switching it on again is left to
        // the Visits folder, which also knows whether the proposal is pure parallel.
        fVisitActive.addPropertyChangeListener(pEvent -> {
            // Only the off edge is handled here.
            if (!isVisitActive()) {
                setActive(false);
            }
        });
        // This runs after the listener is registered, so loading a visit saved as inactive also
        // takes it out of the document.
        if (pElement != null) {
            initializeFromDom(pElement);
        }
    }

    /** "New Visit" in a mosaic or a pure-parallel observation: the visit is numbered after the proposal's last. */
    public static CreationAction<VisitSpecification> newVisitAction(final TinaDocumentElement pParent) {
        return new CreationAction<VisitSpecification>(VisitSpecification.class, pParent, "New Visit", ICON, "Create a new Visit") {
            public VisitSpecification makeInstance() {
                // Walks every ancestor and takes the highest number among the direct visit
                // children of each Visits. With visits 1, 2 and A, last is 10 and the new visit
                // gets number 11. With no Visits ancestor, it gets number 1.
                int last = 0;
                for (TinaDocumentElement e = pParent; e != null; e = e.getParent()) {
                    if (e instanceof Visits) {
                        for (VisitSpecification visit : e.getChildren(VisitSpecification.class)) {
                            last = Math.max(last, Base36Number.parseBase36Number(visit.getNumber()));
                        }
                    }
                }
                VisitSpecification visit = new VisitSpecification();
                visit.setNumber(Base36Number.getVisitNumber(last + 1));
                return visit;
            }
        };
    }

    /** Adds the visits saved in this XML element to the parent. */
    public static void addVisits(TinaDocumentElement pParent, Element pElement) {
        // Only direct "Visit" children are read.
        for (Element child : pElement.getChildren("Visit")) {
            pParent.add(new VisitSpecification(child), true);
        }
    }

    protected String getDomName() {
        return "Visit";
    }

    public void initializeFromDom(Element pElement) {
        super.initializeFromDom(pElement);
        // JDOM gives null for a missing attribute, which leaves the number unset.
        fNumber.setValue(pElement.getAttributeValue("Number"));
        readFields(pElement, fSavedFields);
        ExposureGroup.addExposures(this, pElement);
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        // An unset number writes no attribute at all.
        if (fNumber.isSpecified()) {
            pElement.setAttribute("Number", fNumber.get());
        }
        writeFields(pElement, fSavedFields);
        for (Object child : getChildren(ALL)) {
            pElement.addContent(((TinaDocumentElement) child).getDomElement());
        }
    }

    public static Comparator<VisitSpecification> getComparator() {
        return sComparator;
    }

    public int compareTo(VisitSpecification pOther) {
        return sComparator.compare(this, pOther);
    }

    public String getNumber() {
        return fNumber.get();
    }

    public void setNumber(String pNumber) {
        fNumber.setValue(pNumber);
    }

    /** The user's own switch: an inactive visit is left out whatever the proposal type. */
    public boolean isVisitActive() {
        // Unset counts as inactive.
        return Boolean.TRUE.equals(fVisitActive.get());
    }

    public int getNumberOfOrbits() {
        Integer orbits = fOrbits.get();
        return orbits == null ? 0 : orbits.intValue();
    }

    public String getOnHoldComments() {
        return fOnHoldComments.get();
    }

    public String getComments() {
        return fComments.get();
    }

    public String getLabel() {
        return fLabel.get();
    }

    public VisitRequirements getRequirements() {
        return fRequirements;
    }

    /** The visit's exposures in order, those inside exposure groups included. */
    public List<ExposureSpecification> getExposures() {
        List<ExposureSpecification> exposures = new ArrayList<ExposureSpecification>();
        ExposureGroup.collect(this, ExposureSpecification.class, exposures);
        return exposures;
    }

    /** The visit's exposure groups (nested ones too) of that type, or of any type when it is null. */
    public Vector<ExposureGroup> getExposureGroups(String pType) {
        Vector<ExposureGroup> groups = new Vector<ExposureGroup>();
        ExposureGroup.collect(this, ExposureGroup.class, groups);
        // A null type keeps every group.
        groups.removeIf(pGroup -> pType != null && !pType.equals(pGroup.getType()));
        return groups;
    }

    /** The targets of the visit's exposures, each once, in exposure order. */
    public Target[] getTargets() {
        // Keeps each target once, at its first exposure's position.
        Set<Target> targets = new LinkedHashSet<Target>();
        for (ExposureSpecification exposure : getExposures()) {
            if (exposure.getTarget() != null) {
                targets.add(exposure.getTarget());
            }
        }
        return targets.toArray(new Target[targets.size()]);
    }

    /** True when an exposure with a bright-object health and safety concern looks at a solar-system target. */
    public boolean usesBrightObjectHSWithSSTarget() {
        for (ExposureSpecification exposure : getExposures()) {
            if (exposure.hasBrightObjectHealthAndSafetyConcern() && exposure.getTarget() instanceof SolarSystemTarget) {
                return true;
            }
        }
        return false;
    }

    /** The pure-parallel observation that holds the visit, or null. */
    public PureParallelObservation getPureParallelObservation() {
        return (PureParallelObservation) getFirstAncestor(PureParallelObservation.class);
    }

    public HSTProposalSpecification getTinaDocument() {
        return (HSTProposalSpecification) super.getTinaDocument();
    }

    /** The visit that ON HOLD FOR names, or null. */
    public VisitSpecification getOnHoldFor() {
        return fRequirements.getOnHoldFor();
    }

    public boolean getOnHold() {
        return Boolean.TRUE.equals(fRequirements.fOnHold.get());
    }

    public boolean getCoron() {
        return Boolean.TRUE.equals(fRequirements.fCoron.get());
    }

    public void setSchedulability(String pSchedulability) {
        fRequirements.fSchedulability.setValue(pSchedulability);
    }

    public String getPcsMode() {
        return fRequirements.getPcsMode();
    }

    /** CVZ; never null. */
    public Boolean getCvz() {
        return Boolean.TRUE.equals(fRequirements.getCvz());
    }

    /** True for a visit of a mosaic. */
    public Boolean getInMosaic() {
        return getFirstAncestor(HstQuadPattern.class) != null;
    }

    public List<OrientRange> getOrientRanges() {
        return fRequirements.getOrientRanges();
    }

    public boolean getNoTrack() {
        return Boolean.TRUE.equals(fRequirements.getNoTrack());
    }

    public Boolean getBrightEarthAvoid() {
        return fRequirements.getBrightEarthAvoid();
    }

    public String getGyroMode() {
        return fRequirements.getGyroMode();
    }

    public VisitSpecification getOrientFromLinkedVisit() {
        return getOrientFrom();
    }

    public VisitSpecification getSameOrientLinkedVisit() {
        return getSameOrientAs();
    }

    public Double getOrientFromMin() {
        return fRequirements.getOrientFromMin();
    }

    public Double getOrientFromMax() {
        return fRequirements.getOrientFromMax();
    }

    public String getSchedulability() {
        return fRequirements.getSchedulability();
    }

    /** DROP TO GYRO; never null. */
    public Boolean getDropToGyro() {
        return Boolean.TRUE.equals(fRequirements.getDropToGyro());
    }

    /** DROP TO GYRO NO REACQ; never null. */
    public Boolean getNoReacq() {
        return Boolean.TRUE.equals(fRequirements.getNoReacq());
    }

    public HstTime getPeriod() {
        return fRequirements.getPeriod();
    }

    public Double getZeroPhase() {
        return fRequirements.getZeroPhase();
    }

    public Angle getGuidingTolerance() {
        return fRequirements.getGuidingTolerance();
    }

    /**
     * The visibility of a pure-parallel visit when it is not the standard one: that of the
     * observation's opportunity at the visit's place in the observation; otherwise null.
     */
    public PureParallelOpportunity.Visibility getVisibilityOverride() {
        PureParallelObservation observation = getPureParallelObservation();
        PureParallelOpportunity opportunity = observation == null ? null : observation.getOpportunity();
        // The position counts only the visits of the observation. A third visit (index 2) with two
        // visibilities gets null.
        int index = observation == null ? -1 : observation.getChildren(VisitSpecification.class).indexOf(this);
        return opportunity == null || index < 0 || index >= opportunity.getVisibilities().size() ? null : opportunity.getVisibilities().get(index);
    }

    /** True for a visit of a pure-parallel observation. */
    public boolean isParallelVisit() {
        return getFirstAncestor(PureParallelObservation.class) != null;
    }

    /** The visit that ORIENT FROM names, or null when unset or not found. */
    public VisitSpecification getOrientFrom() {
        return findVisit(fRequirements.fOrientFrom.get());
    }

    /** The visit that SAME ORIENT AS names, or null when unset or not found. */
    public VisitSpecification getSameOrientAs() {
        return findVisit(fRequirements.fSameOrientAs.get());
    }

    /** The visit of the proposal with that number, or null. */
    VisitSpecification findVisit(String pNumber) {
        // Searches only the direct visits of the nearest Visits ancestor; the first visit with an
        // equal number wins.
        Visits visits = (Visits) getFirstAncestor(Visits.class);
        if (pNumber == null || visits == null) {
            return null;
        }
        for (VisitSpecification visit : visits.getChildren(VisitSpecification.class)) {
            if (pNumber.equals(visit.getNumber())) {
                return visit;
            }
        }
        return null;
    }

    /** The largest orient change (degrees) that the ORIENT FROM range allows. */
    public double getMaxOrientSlew() {
        Double min = fRequirements.fOrientFromMin.get();
        Double max = fRequirements.fOrientFromMax.get();
        // Unset bounds count as 0. With min -30 and max 10, the result is 30.
        return Math.max(min == null ? 0 : Math.abs(min), max == null ? 0 : Math.abs(max));
    }

    public void clearCoronSlewLinks() {
        fCoronSlewLinkCount = 0;
    }

    /** Counts one more CORON slew link; only the count is kept. */
    public void addCoronSlewLink(double pSlew) {
        // pSlew is ignored.
        fCoronSlewLinkCount++;
    }

    public int getCoronSlewLinkCount() {
        return fCoronSlewLinkCount;
    }

    /** Clears the visit's own CORON slew diagnostic. */
    public void resetCoronSlew() {
        removeDiagnostic(CORON_SLEW);
    }

    /** Removes the diagnostic raised on this visit under this key. */
    public void removeDiagnostic(Object pKey) {
        DiagnosticManager.ensureDiagnostic(this, pKey, null, null, null, null, false);
    }

    /**
     * True unless following SAME ORIENT AS and ORIENT FROM from this visit comes back to a visit
     * already on the way; the references of such a loop are appended to the trail, one a line.
     */
    public boolean orientLinksResolvable(StringBuffer pTrail) {
        return orientLinksResolvable(pTrail, new ArrayList<VisitSpecification>());
    }

    private boolean orientLinksResolvable(StringBuffer pTrail, List<VisitSpecification> pPath) {
        // Depth-first search along the current path. A visit reached twice by separate branches is
        // not a loop, because each visit leaves the path on return.
        if (pPath.contains(this)) {
            return false;
        }
        pPath.add(this);
        for (VisitSpecification next : new VisitSpecification[] { getSameOrientAs(), getOrientFrom() }) {
            // Undoes this link's line once its branch resolves, so only a looping chain stays in
            // the trail. For example, if 1 is SAME ORIENT AS 2 and 2 is ORIENT FROM 1, the trail
            // ends as "Visit 1 -> Visit 2", then "Visit 2 -> Visit 1".
            int mark = pTrail.length();
            if (next != null) {
                pTrail.append(this).append(" -> ").append(next).append('\n');
                if (!next.orientLinksResolvable(pTrail, pPath)) {
                    return false;
                }
                pTrail.setLength(mark);
            }
        }
        pPath.remove(this);
        return true;
    }

    /** Checks each exposure's instrument usage against the instrument data. */
    public void runOcm() {
        for (ExposureSpecification exposure : getExposures()) {
            exposure.getInstrumentUsage().runOcm();
        }
    }

    public String getStatus() {
        return fStatus.getValue();
    }

    /** Sets the status server's status; with pPropagate the edit lock follows at once. */
    public void setStatus(String pStatus, boolean pPropagate) {
        fStatus.setValue(pStatus);
        if (pPropagate) {
            // Setting a status this way also marks it as known.
            propogateStatus(true);
        }
    }

    /** Records whether the status is known and locks or unlocks editing to match. */
    public void propogateStatus(boolean pStatusKnown) {
        fStatusKnown = pStatusKnown;
        applyEditLock();
    }

    /**
     * Turns the edit lock on or off: while on, a visit whose known status is scheduled, completed
     * or failed cannot be edited.
     */
    public void setWarnOnEditEnabled(boolean pEnabled) {
        fWarnOnEdit = pEnabled;
        applyEditLock();
    }

    private void applyEditLock() {
        // All four conditions must hold. An unknown or null status never locks the visit.
        boolean locked = fWarnOnEdit && fStatusKnown && getStatus() != null && Constants.isUneditableStatus(getStatus());
        setEditable(this, !locked);
    }

    /**
     * Applies the same flag to every field of the element and of all its descendants, so unlocking
     * makes them all editable.
     */
    private static void setEditable(AbstractTinaDocumentElement pElement, boolean pEditable) {
        for (TinaField field : pElement.getAllFields()) {
            field.setEditable(pEditable);
        }
        for (Object child : pElement.getChildren(ALL)) {
            setEditable((AbstractTinaDocumentElement) child, pEditable);
        }
    }

    /** Nothing reads a visit's special-calibration mark, so it is not kept. */
    public void setAsSpecialCalibrationVisit(boolean pSpecialCalibration) {
    }

    public void setExecutionDate(Date pDate) {
        // The date format is shared, and DateFormat is not safe for concurrent use.
        synchronized (TinaConstants.sDateFormatFull) {
            fExecutionDate.setValue(pDate == null ? null : TinaConstants.sDateFormatFull.format(pDate));
        }
    }

    public void setExecutionRoll(Double pRoll) {
        // Double.toString, so 45 is shown as "45.0".
        fExecutionRoll.setValue(pRoll == null ? null : pRoll.toString());
    }

    /** Writes the visit's block of the .prop file, then its exposures, with their sub-exposures when asked. */
    public void propFileWriter(Writer pOut, boolean pWriteSubExposures) throws IOException {
        // The labels are padded so their colons line up in the .prop file. The comments line ends
        // with the newline that comes before the first exposure.
        pOut.write("\n          Visit_Number: " + fNumber.getValueAsString());
        pOut.write("\n    Visit_Requirements: " + fRequirements.getRequirementsString());
        pOut.write("\n      On_Hold_Comments: " + fOnHoldComments.getValueAsString());
        pOut.write("\n   Additional_Comments: " + fComments.getValueAsString() + "\n");
        List<ExposureGroup> groups = new ArrayList<ExposureGroup>();
        ExposureGroup.collect(this, ExposureGroup.class, groups);
        for (ExposureSpecification exposure : getExposures()) {
            List<String> groupRequirements = new ArrayList<String>();
            for (ExposureGroup group : groups) {
                // Compares by identity. A group's special requirement goes with its first
                // exposure. Nested groups that start at the same exposure each add theirs, in the
                // order collect returns them.
                if (group.getFirstExposureInGroup() == exposure) {
                    groupRequirements.add(group.getPropFileSR());
                }
            }
            pOut.write("\n");
            exposure.propFileWriter(pOut, groupRequirements, pWriteSubExposures);
        }
    }

    public String getTypeName() {
        return "Visit";
    }

    public String toString() {
        // trim drops the trailing space when the number text is empty.
        return ("Visit " + fNumber.getValueAsString()).trim();
    }
}
