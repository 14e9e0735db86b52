/*
 * Holds each special requirement of an exposure as a field listed in fOwnFields, which serves both
 * as the property list and as the set of fields saved to XML and read back. The constructor adds a
 * SpatialScan child, appends the scan's fields to this element's properties, and only then calls
 * Cosi.completeInitialization. The derived fVisit property supplies the visit for both the SAME
 * POS AS choices and the SAME POS AS lookup. getRequirementsAsStrings turns whichever fields are
 * set into listing texts in a fixed order, and the scan is written to XML only when isSpatialScan
 * is true.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.CoSI.Calculator;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.CoSI.CosiDerivedProperty;
import edu.belsavel.apt.model.XYOffset;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.fields.AutoConstrainedSelection;
import edu.belsavel.tina.model.fields.CosiBooleanField;
import edu.belsavel.tina.model.fields.TinaListField;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * The special requirements of one exposure, a part of the exposure. It owns the exposure's
 * spatial scan, whose fields are its own properties too.
 */
public class ExposureRequirements extends AbstractTinaDocumentElement {

    /**
     * The second legal PCS MODE value, alongside "Fine".
     */
    static final String PCS_GYRO = "Gyro";

    /** SAME POS AS: the number of another exposure of the visit. */
    final AutoConstrainedSelection<String> fSamePosAs = new AutoConstrainedSelection<String>(this, "Same Pos As", false);
    /**
     * Shadow and Low Sky are read through Boolean.TRUE.equals, so an unset field reads as false.
     */
    private final CosiBooleanField fShadow = new CosiBooleanField(this, "Shadow", false);
    private final CosiBooleanField fLowSky = new CosiBooleanField(this, "Low Sky", false);
    /** PCS MODE: guiding on guide stars (Fine, the default) or on gyros. */
    final ConstrainedString fPcsMode = new ConstrainedString(this, "PCS Mode", null, new String[] { "Fine", PCS_GYRO });
    /** The visit that the exposure belongs to, directly or through its groups; null when detached. */
    final CosiDerivedProperty<VisitSpecification> fVisit = CosiDerivedProperty.createProperty("Visit of the exposure", null,
            new Calculator<VisitSpecification>() {
                public VisitSpecification calculate() {
                    // Walks up through any exposure groups to the nearest VisitSpecification
                    // ancestor, so an exposure nested two groups deep still finds its visit.
                    return (VisitSpecification) getFirstAncestor(VisitSpecification.class);
                }
            });
    /** Implementation-only requirements, set by the program coordinator. */
    private final CosiBooleanField fNewObset = new CosiBooleanField(this, "New Obset", false);
    private final CosiBooleanField fNewAlignment = new CosiBooleanField(this, "New Alignment", false);
    /**
     * Obset ID, GS Acq Scenario and GS Pair are free text, written to the listing only when their
     * text is not empty.
     */
    private final ConstrainedString fObsetID = new ConstrainedString(this, "Obset ID");
    private final ConstrainedString fGSAcqScenario = new ConstrainedString(this, "GS Acq Scenario");
    private final ConstrainedString fGSPair = new ConstrainedString(this, "GS Pair");
    private final CosiBooleanField fNewObsetFullAcq = new CosiBooleanField(this, "New Obset Full Acq", false);
    /** POS TARG X,Y (arcseconds). */
    private final AbstractTinaField<XYOffset> fPosTarg = new AbstractTinaField<XYOffset>(this, "POS TARG") {
        protected XYOffset parse(String pText) {
            // The saved or typed text is turned into an XYOffset by XYOffset.parse.
            return XYOffset.parse(pText);
        }
    };
    /** PHASE start TO end, as fractions of the period. */
    private final ConstrainedDouble fPhaseStart = new ConstrainedDouble(this, "Phase Start", null, 0, 1);
    /**
     * Both phase ends are bounded to 0..1, and the listing writes PHASE only when both are set.
     */
    private final ConstrainedDouble fPhaseEnd = new ConstrainedDouble(this, "Phase End", null, 0, 1);
    private final CosiBooleanField fRequiresUplink = new CosiBooleanField(this, "Requires Uplink", false);
    private final CosiBooleanField fRealtimeAnalysis = new CosiBooleanField(this, "RT Analysis", false);
    private final ConstrainedString fFormat = new ConstrainedString(this, "Format");
    private final HstTime.Field fMinDurTime = new HstTime.Field(this, "Min Duration");
    /**
     * A minimum duration may be a time or a percentage from 0 to 100; when both are set, the
     * listing uses the time.
     */
    private final ConstrainedDouble fMinDurPercent = new ConstrainedDouble(this, "Min Duration Percent", null, 0, 100);
    private final HstTime.Field fMaxDurTime = new HstTime.Field(this, "Max Duration");
    private final ConstrainedDouble fMaxDurPercent = new ConstrainedDouble(this, "Max Duration Percent", null, 0, 100);
    private final CosiBooleanField fExpand = new CosiBooleanField(this, "Expand", false);
    private final CosiBooleanField fSpecCom = new CosiBooleanField(this, "Spec Com", false);
    private final ConstrainedString fSCInstruct = new ConstrainedString(this, "Spec Com Instruction");
    private final ConstrainedString fUseOffset = new ConstrainedString(this, "Use Offset");
    private final ConstrainedString fSaveOffset = new ConstrainedString(this, "Save Offset");
    private final ConstrainedString fRequiresEphemerisCorrection = new ConstrainedString(this, "Requires Ephemeris Correction");
    private final ConstrainedString fSAAContour = new ConstrainedString(this, "SAA Contour");
    /** AFTER BY time [TO time]: after the previous primary exposure. */
    private final HstTime.Field fAfterByStart = new HstTime.Field(this, "After By");
    private final HstTime.Field fAfterByEnd = new HstTime.Field(this, "After By To");
    /**
     * Each list field is given a constructor for its entry type, which it uses to build new
     * entries.
     */
    private final TinaListField<Qelogsheet> fQelogsheet = new TinaListField<Qelogsheet>(this, "QELOGSHEET", Qelogsheet::new);
    private final TinaListField<Qesiparm> fQesiparms = new TinaListField<Qesiparm>(this, "QESIPARM", Qesiparm::new);
    private final TinaListField<Qasistates> fQasistates = new TinaListField<Qasistates>(this, "QASISTATES", Qasistates::new);
    /**
     * This array fixes the order of the properties and of the saved fields; the spatial scan's
     * fields are not in it, because they are saved in the scan's own SpatialScan child element.
     */
    private final TinaField[] fOwnFields = { fSamePosAs, fShadow, fLowSky, fPcsMode, fNewObset, fNewAlignment, fObsetID, fGSAcqScenario, fGSPair,
            fNewObsetFullAcq, fPosTarg, fPhaseStart, fPhaseEnd, fRequiresUplink, fRealtimeAnalysis, fFormat, fMinDurTime, fMinDurPercent,
            fMaxDurTime, fMaxDurPercent, fExpand, fSpecCom, fSCInstruct, fUseOffset, fSaveOffset, fRequiresEphemerisCorrection, fSAAContour,
            fAfterByStart, fAfterByEnd, fQelogsheet, fQesiparms, fQasistates };
    private final SpatialScan fSpatialScan;

    public ExposureRequirements() {
        // The own fields are registered first, the scan is then added and its fields appended
        // after them, and Cosi initialization runs last, once every field exists.
        setProperties(fOwnFields);
        setLabel("Special Requirements");
        fSpatialScan = new SpatialScan(this);
        add(fSpatialScan, false);
        fSpatialScan.addPropertiesFor(this);
        Cosi.completeInitialization(this, ExposureRequirements.class);
    }

    public ExposureSpecification getParent() {
        // Narrows the parent type; the cast throws ClassCastException if the parent is not an
        // ExposureSpecification.
        return (ExposureSpecification) super.getParent();
    }

    public ExposureSpecification getExposureSpec() {
        return getParent();
    }

    /** SAME POS AS may name any other exposure of the visit. */
    @CosiConstraint
    private void updateSamePosAsChoices() {
        // Rebuilds the choices from the visit's other numbered exposures, so for exposures 1, 2
        // and 3, exposure 2 may choose 1 or 3; a detached exposure gets an empty list.
        List<String> numbers = new ArrayList<String>();
        VisitSpecification visit = fVisit.get();
        if (visit != null) {
            for (ExposureSpecification exposure : visit.getExposures()) {
                if (exposure != getParent() && exposure.getNumber() != null) {
                    numbers.add(exposure.getNumber());
                }
            }
        }
        fSamePosAs.setLegalValues(numbers);
    }

    /** The exposure that SAME POS AS names, or null. */
    public ExposureSpecification getSamePosAs() {
        VisitSpecification visit = fVisit.get();
        String number = fSamePosAs.get();
        // A linear search by number returns the first match, or null when the exposure is
        // detached, nothing is chosen, or the chosen number is no longer in the visit.
        if (visit != null && number != null) {
            for (ExposureSpecification exposure : visit.getExposures()) {
                if (number.equals(exposure.getNumber())) {
                    return exposure;
                }
            }
        }
        return null;
    }

    public Boolean getNewObset() {
        // Boolean.TRUE.equals maps an unset field to false, so these Boolean getters never return
        // null.
        return Boolean.TRUE.equals(fNewObset.get());
    }

    public Boolean getNewAlignment() {
        return Boolean.TRUE.equals(fNewAlignment.get());
    }

    public String getObsetID() {
        return fObsetID.get();
    }

    /** PCS MODE of the exposure ("Fine" or "Gyro"), or null. */
    public String getExpPCSMode() {
        return fPcsMode.get();
    }

    public String getGSAcqScenario() {
        return fGSAcqScenario.get();
    }

    public String getGSPair() {
        return fGSPair.get();
    }

    public Boolean getShadow() {
        return Boolean.TRUE.equals(fShadow.get());
    }

    public Boolean getLowSky() {
        return Boolean.TRUE.equals(fLowSky.get());
    }

    public Boolean getNewObsetFullAcq() {
        return Boolean.TRUE.equals(fNewObsetFullAcq.get());
    }

    /** POS TARG, or null. */
    public XYOffset getPosTarg() {
        return fPosTarg.get();
    }

    public Double getPhaseStart() {
        return fPhaseStart.get();
    }

    public Double getPhaseEnd() {
        return fPhaseEnd.get();
    }

    public Boolean getRequiresUplink() {
        return Boolean.TRUE.equals(fRequiresUplink.get());
    }

    public Boolean getRealtimeAnalysis() {
        return Boolean.TRUE.equals(fRealtimeAnalysis.get());
    }

    public String getFormat() {
        return fFormat.get();
    }

    public HstTime getMinDurTime() {
        return fMinDurTime.get();
    }

    public Double getMinDurPercent() {
        return fMinDurPercent.get();
    }

    public HstTime getMaxDurTime() {
        return fMaxDurTime.get();
    }

    public Double getMaxDurPercent() {
        return fMaxDurPercent.get();
    }

    public Boolean getExpand() {
        return Boolean.TRUE.equals(fExpand.get());
    }

    public Boolean getSpecCom() {
        return Boolean.TRUE.equals(fSpecCom.get());
    }

    public String getSCInstruct() {
        return fSCInstruct.get();
    }

    public String getUseOffset() {
        return fUseOffset.get();
    }

    public String getSaveOffset() {
        return fSaveOffset.get();
    }

    public String getRequiresEphemerisCorrection() {
        return fRequiresEphemerisCorrection.get();
    }

    public String getSAAContour() {
        return fSAAContour.get();
    }

    /** AFTER BY: the least time after the previous primary exposure; null when not given. */
    public HstTime getAfterByStart() {
        return fAfterByStart.get();
    }

    /** AFTER BY ... TO: the most time after the previous primary exposure; null when not given. */
    public HstTime getAfterByEnd() {
        return fAfterByEnd.get();
    }

    public List<Qelogsheet> getQelogsheet() {
        return fQelogsheet.get();
    }

    public List<Qesiparm> getQesiparms() {
        return fQesiparms.get();
    }

    public List<Qasistates> getQasistates() {
        return fQasistates.get();
    }

    public SpatialScan getSpatialScan() {
        return fSpatialScan;
    }

    public boolean isSpatialScan() {
        return fSpatialScan.isSpatialScan();
    }

    public void initializeFromDom(Element pElement) {
        super.initializeFromDom(pElement);
        // Reads only the own fields here; the scan reads from its SpatialScan child when that
        // element is present and otherwise keeps the state it was built with.
        ExposureSpecification.readSavedFields(pElement, fOwnFields);
        Element scan = pElement.getChild("SpatialScan");
        if (scan != null) {
            fSpatialScan.initializeFromDom(scan);
        }
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        writeFields(pElement, fOwnFields);
        // A non-scan exposure saves no SpatialScan element, which initializeFromDom accepts by
        // skipping the read.
        if (isSpatialScan()) {
            pElement.addContent(fSpatialScan.getDomElement());
        }
    }

    /**
     * One text per requirement of the exposure, followed by the requirements of the exposure
     * groups passed in (those that begin at this exposure), if any. Values are written as their
     * fields hold them: POS TARG in arcseconds, times with their units.
     */
    public List<String> getRequirementsAsStrings(List pGroupRequirements) {
        List<String> result = new ArrayList<String>();
        // The texts follow a fixed order, starting with SAME POS AS, SHADOW, LOW SKY and PCS MODE,
        // then the obset and alignment requirements.
        if (fSamePosAs.isSpecified()) {
            result.add("SAME POS AS " + fSamePosAs.get());
        }
        if (Boolean.TRUE.equals(fShadow.get())) {
            result.add("SHADOW");
        }
        if (Boolean.TRUE.equals(fLowSky.get())) {
            result.add("LOW SKY");
        }
        if (fPcsMode.isSpecified()) {
            result.add("PCS MODE " + fPcsMode.get());
        }
        // As in the database rows, a full acquisition stands for NEW OBSET too.
        if (getNewObsetFullAcq()) {
            result.add("NEW OBSET FULL ACQ");
        } else if (getNewObset()) {
            result.add("NEW OBSET");
        }
        if (getNewAlignment()) {
            result.add("NEW ALIGNMENT");
        }
        // Each pair holds a prefix and the field's text, and an empty text skips that pair, so an
        // Obset ID of 01 gives "OBSET ID 01" while an unset one gives nothing.
        String[][] texts = { { "OBSET ID ", fObsetID.getValueAsString() }, { "GS ACQ SCENARIO ", fGSAcqScenario.getValueAsString() },
                { "GSPAIR ", fGSPair.getValueAsString() }, { "POS TARG ", fPosTarg.getValueAsString() }, { "FORMAT ", fFormat.getValueAsString() },
                { "USE OFFSET ", fUseOffset.getValueAsString() }, { "SAVE OFFSET ", fSaveOffset.getValueAsString() },
                { "REQ EPHEM CORR ", fRequiresEphemerisCorrection.getValueAsString() }, { "SAA CONTOUR ", fSAAContour.getValueAsString() } };
        for (String[] text : texts) {
            if (!text[1].isEmpty()) {
                result.add(text[0] + text[1]);
            }
        }
        // A phase with only one end set writes nothing.
        if (fPhaseStart.isSpecified() && fPhaseEnd.isSpecified()) {
            result.add("PHASE " + fPhaseStart.getValueAsString() + " TO " + fPhaseEnd.getValueAsString());
        }
        if (getRequiresUplink()) {
            result.add("REQ UPLINK");
        }
        if (getRealtimeAnalysis()) {
            result.add("RT ANALYSIS");
        }
        // As in the database rows, a time comes before a percentage.
        if (fMinDurTime.isSpecified() || fMinDurPercent.isSpecified()) {
            // For example, a percentage of 50 with no time set gives "MIN DUR 50%".
            result.add("MIN DUR " + (fMinDurTime.isSpecified() ? fMinDurTime.getValueAsString() : fMinDurPercent.getValueAsString() + "%"));
        }
        if (fMaxDurTime.isSpecified() || fMaxDurPercent.isSpecified()) {
            result.add("MAX DUR " + (fMaxDurTime.isSpecified() ? fMaxDurTime.getValueAsString() : fMaxDurPercent.getValueAsString() + "%"));
        }
        if (getExpand()) {
            result.add("EXPAND");
        }
        if (getSpecCom()) {
            // The trim drops the trailing space, so an empty instruction gives just "SPEC COM".
            result.add(("SPEC COM " + fSCInstruct.getValueAsString()).trim());
        }
        // An end time with no start time is not written.
        if (fAfterByStart.isSpecified()) {
            result.add("AFTER BY " + fAfterByStart.getValueAsString() + (fAfterByEnd.isSpecified() ? " TO " + fAfterByEnd.getValueAsString() : ""));
        }
        if (isSpatialScan()) {
            // The five scan values are read from the scan's own text getters in this fixed order.
            result.add("SPATIAL SCAN RATE " + fSpatialScan.getRateAsString() + " ORIENT " + fSpatialScan.getOrientAsString() + " DIRECTION "
                    + fSpatialScan.getDirectionAsString() + " LINES " + fSpatialScan.getNumLinesAsString() + " SEPARATION "
                    + fSpatialScan.getLineSeparationAsString());
        }
        // Each list entry becomes a separate text using the entry's toString.
        for (Qelogsheet sheet : getQelogsheet()) {
            result.add("QELOGSHEET " + sheet);
        }
        for (Qesiparm parameter : getQesiparms()) {
            result.add("QESIPARM " + parameter);
        }
        for (Qasistates states : getQasistates()) {
            result.add("QASISTATES " + states);
        }
        // The group texts come last, and String.valueOf turns a null entry into "null".
        if (pGroupRequirements != null) {
            for (Object requirement : pGroupRequirements) {
                result.add(String.valueOf(requirement));
            }
        }
        return result;
    }
}
