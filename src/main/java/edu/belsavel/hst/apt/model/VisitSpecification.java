package edu.belsavel.hst.apt.model;

import edu.belsavel.apt.Constants;
import edu.belsavel.hst.apt.model.toolinterfaces.orbitplanner.OpVisitSpecification;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.fields.CosiBooleanField;
import edu.belsavel.util.ArrayUtils;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.primitives.Base36Number;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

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
            int byValue = Integer.compare(Base36Number.parseBase36Number(pA.getNumber()), Base36Number.parseBase36Number(pB.getNumber()));
            return byValue != 0 ? byValue : String.valueOf(pA.getNumber()).compareTo(String.valueOf(pB.getNumber()));
        }
    };

    final ConstrainedString fNumber = new ConstrainedString(this, "Number");
    private final CosiBooleanField fVisitActive = new CosiBooleanField(this, "Active", true);
    private final ConstrainedInt fOrbits = new ConstrainedInt(this, "Number of Orbits", null, 0, 999);
    private final ConstrainedString fOnHoldComments = new ConstrainedString(this, "On Hold Comments");
    private final ConstrainedString fComments = new ConstrainedString(this, "Comments");
    private final VisitRequirements fRequirements = new VisitRequirements(this);
    /** The fields saved as XML children; the number is an attribute, which the -visits filter reads. */
    private final TinaField[] fSavedFields;

    private final List<Double> fCoronSlewLinks = new ArrayList<Double>();
    private String fStatus;
    private boolean fStatusKnown = true;
    private boolean fWarnOnEdit = false;
    private boolean fSpecialCalibration = false;
    private Date fExecutionDate;
    private Double fExecutionRoll;

    /** A new visit with one exposure. */
    public VisitSpecification() {
        this(null);
        ExposureSpecification first = new ExposureSpecification();
        first.fNumber.setValue("1");
        add(first, true);
    }

    public VisitSpecification(Element pElement) {
        fSavedFields = (TinaField[]) ArrayUtils.addArrays(new TinaField[] { fVisitActive, fOrbits, fOnHoldComments, fComments },
                new Object[][] { fRequirements.getFields() });
        setProperties((TinaField[]) ArrayUtils.addArrays(new TinaField[] { fNumber }, new Object[][] { fSavedFields }));
        fActions = ExposureGroup.creationActions(this);
        // Switching the visit off takes it out of the document; switching it on again is left to
        // the Visits folder, which also knows whether the proposal is pure parallel.
        fVisitActive.addPropertyChangeListener(pEvent -> {
            if (!isVisitActive()) {
                setActive(false);
            }
        });
        if (pElement != null) {
            initializeFromDom(pElement);
        }
    }

    /** "New Visit" in a mosaic or a pure-parallel observation: the visit is numbered after the proposal's last. */
    public static CreationAction<VisitSpecification> newVisitAction(final TinaDocumentElement pParent) {
        return new CreationAction<VisitSpecification>(VisitSpecification.class, pParent, "New Visit", ICON, "Create a new Visit") {
            public VisitSpecification makeInstance() {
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
        for (Element child : pElement.getChildren("Visit")) {
            pParent.add(new VisitSpecification(child), true);
        }
    }

    protected String getDomName() {
        return "Visit";
    }

    public void initializeFromDom(Element pElement) {
        super.initializeFromDom(pElement);
        fNumber.setValue(pElement.getAttributeValue("Number"));
        readFields(pElement, fSavedFields);
        ExposureGroup.addExposures(this, pElement);
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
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

    public VisitRequirements getRequirements() {
        return fRequirements;
    }

    /** The visit's exposures in order, those inside exposure groups included. */
    public List<ExposureSpecification> getExposures() {
        List<ExposureSpecification> exposures = new ArrayList<ExposureSpecification>();
        ExposureGroup.collect(this, ExposureSpecification.class, exposures);
        return exposures;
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

    /** The visit that ORIENT FROM names, or null when unset or not found. */
    public VisitSpecification getOrientFrom() {
        return findVisit(fRequirements.fOrientFrom.get());
    }

    /** The visit that SAME ORIENT AS names, or null when unset or not found. */
    public VisitSpecification getSameOrientAs() {
        return findVisit(fRequirements.fSameOrientAs.get());
    }

    private VisitSpecification findVisit(String pNumber) {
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
        return Math.max(min == null ? 0 : Math.abs(min), max == null ? 0 : Math.abs(max));
    }

    public void clearCoronSlewLinks() {
        fCoronSlewLinks.clear();
    }

    public void addCoronSlewLink(double pSlew) {
        fCoronSlewLinks.add(pSlew);
    }

    public int getCoronSlewLinkCount() {
        return fCoronSlewLinks.size();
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
        if (pPath.contains(this)) {
            return false;
        }
        pPath.add(this);
        for (VisitSpecification next : new VisitSpecification[] { getSameOrientAs(), getOrientFrom() }) {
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
        return fStatus;
    }

    /** Sets the status server's status; with pPropagate the edit lock follows at once. */
    public void setStatus(String pStatus, boolean pPropagate) {
        String old = fStatus;
        fStatus = pStatus;
        firePropertyChange(new PropertyChangeEvent(this, "Status", old, pStatus), false);
        if (pPropagate) {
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
        boolean locked = fWarnOnEdit && fStatusKnown && fStatus != null && Constants.isUneditableStatus(fStatus);
        setEditable(this, !locked);
    }

    private static void setEditable(AbstractTinaDocumentElement pElement, boolean pEditable) {
        for (TinaField field : pElement.getAllFields()) {
            field.setEditable(pEditable);
        }
        for (Object child : pElement.getChildren(ALL)) {
            setEditable((AbstractTinaDocumentElement) child, pEditable);
        }
    }

    public void setAsSpecialCalibrationVisit(boolean pSpecialCalibration) {
        fSpecialCalibration = pSpecialCalibration;
    }

    public void setExecutionDate(Date pDate) {
        fExecutionDate = pDate;
    }

    public void setExecutionRoll(Double pRoll) {
        fExecutionRoll = pRoll;
    }

    public Icon getIcon() {
        return ICON;
    }

    public String getTypeName() {
        return "Visit";
    }

    public String toString() {
        return ("Visit " + fNumber.getValueAsString()).trim();
    }
}
