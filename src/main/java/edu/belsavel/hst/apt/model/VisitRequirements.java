/*
 * Holds the special-requirement fields of one visit, each created with the visit as its owner, so
 * that VisitSpecification can save them through getFields and read some package fields directly.
 * Getters mostly pass field values through; requirements that name another visit keep its number
 * as text, and the getters resolve it through the visit's findVisit. A static weak map gives SAME
 * ORIENT group numbers. To use it, call resetSameOrientAsGroupID first, then
 * setSameOrientAsGroupID for each visit, then read the results with getSameOrientAsGroupID.
 * getRequirementsAsStrings turns the set requirements into listing texts in a fixed order, and
 * getRequirementsString joins them into one line.
 */
package edu.belsavel.hst.apt.model;

import edu.belsavel.apt.model.CosiBetween;
import edu.belsavel.apt.model.OrientRange;
import edu.belsavel.tina.TinaConstants;
import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.fields.CosiAngleField;
import edu.belsavel.tina.model.fields.CosiBooleanField;
import edu.belsavel.tina.model.fields.TinaCosiDate;
import edu.belsavel.tina.model.fields.TinaListField;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.angle.AngleUnits;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The special requirements of a visit. The fields belong to the visit, so their changes are
 * the visit's events ("CORON", "Orient From", ...). Orient links name the other visit by number.
 */
public class VisitRequirements {

    /** The SAME ORIENT group of each visit, numbered from 1 since the last reset. */
    private static final Map<VisitRequirements, Integer> sSameOrientAsGroupIDs = new WeakHashMap<VisitRequirements, Integer>();
    /**
     * Last group number handed out. It is shared by every visit, because the map is static and
     * keyed by the requirements object itself. After a reset it is 0, so the first new group gets
     * 1.
     */
    private static int sSameOrientAsGroupCount = 0;

    private final VisitSpecification fVisit;
    /**
     * These fields are package-visible because VisitSpecification reads or sets them directly, for
     * example getOnHold, getCoron, setSchedulability and the orient lookups.
     */
    final CosiBooleanField fOnHold;
    final CosiBooleanField fCoron;
    final ConstrainedString fOrientFrom;
    /**
     * Unset by default; when set, the bounds are checked against -360 to 360.
     */
    final ConstrainedDouble fOrientFromMin;
    final ConstrainedDouble fOrientFromMax;
    final ConstrainedString fSameOrientAs;
    final ConstrainedString fSchedulability;
    private final TinaCosiDate fAfter;
    private final TinaCosiDate fBefore;
    private final TinaListField<CosiBetween> fBetweens;
    /** AFTER visit BY time TO time: the named visit, then the least and the most time after it. */
    private final ConstrainedString fAfterVisit;
    private final HstTime.Field fAfterVisitBy;
    private final HstTime.Field fAfterVisitTo;
    private final CosiBooleanField fBrightEarthAvoid;
    private final CosiBooleanField fCvz;
    private final CosiBooleanField fDropToGyro;
    private final CosiBooleanField fNoReacq;
    private final TinaListField<GroupWithin> fGroupWithins;
    private final CosiAngleField fGuidingTolerance;
    private final CosiBooleanField fNoTrack;
    private final ConstrainedString fGyroMode;
    private final HstTime.Field fTargetOfOpportunity;
    private final CosiBooleanField fTargetOfOppFollowup;
    private final ConstrainedString fOnHoldFor;
    private final TinaListField<OrientRange> fOrientRanges;
    private final ConstrainedString fPcsMode;
    private final HstTime.Field fPeriod;
    private final ConstrainedDouble fZeroPhase;
    private final AbstractTinaField<GroupWithin> fSeqWithin;
    private final HstTime.Field fVisibilityInterval;

    /**
     * Each field is named here, and the name is what the visit's change events and saved data
     * carry, so renaming one changes both.
     */
    VisitRequirements(VisitSpecification pVisit) {
        fVisit = pVisit;
        fOnHold = new CosiBooleanField(pVisit, "On Hold", false);
        fCoron = new CosiBooleanField(pVisit, "CORON", false);
        fOrientFrom = new ConstrainedString(pVisit, "Orient From");
        fOrientFromMin = new ConstrainedDouble(pVisit, "Orient From Min", null, -360, 360);
        fOrientFromMax = new ConstrainedDouble(pVisit, "Orient From Max", null, -360, 360);
        fSameOrientAs = new ConstrainedString(pVisit, "Same Orient As");
        fSchedulability = new ConstrainedString(pVisit, "Schedulability");
        fAfter = new TinaCosiDate(pVisit, "After", false, TinaConstants.sEarliestDate, TinaConstants.sLatestDate);
        fBefore = new TinaCosiDate(pVisit, "Before", false, TinaConstants.sEarliestDate, TinaConstants.sLatestDate);
        fBetweens = new TinaListField<CosiBetween>(pVisit, "Between", CosiBetween::parse);
        fAfterVisit = new ConstrainedString(pVisit, "After Visit");
        fAfterVisitBy = new HstTime.Field(pVisit, "After Visit By");
        fAfterVisitTo = new HstTime.Field(pVisit, "After Visit To");
        fBrightEarthAvoid = new CosiBooleanField(pVisit, "Bright Earth Avoid", false);
        fCvz = new CosiBooleanField(pVisit, "CVZ", false);
        fDropToGyro = new CosiBooleanField(pVisit, "Drop To Gyro", false);
        fNoReacq = new CosiBooleanField(pVisit, "No Reacq", false);
        // Each GROUP WITHIN item is parsed with this visit passed in, like SEQUENCE WITHIN below.
        fGroupWithins = new TinaListField<GroupWithin>(pVisit, "Group Within", pText -> new GroupWithin(pVisit, pText));
        fGuidingTolerance = new CosiAngleField(pVisit, "Guiding Tolerance", false, null, null,
                new AngleUnits[] { AngleUnits.ARCSECS, AngleUnits.ARCMINS, AngleUnits.DEGREES });
        fNoTrack = new CosiBooleanField(pVisit, "No Track", false);
        fGyroMode = new ConstrainedString(pVisit, "Gyro Mode");
        fTargetOfOpportunity = new HstTime.Field(pVisit, "Target of Opportunity");
        fTargetOfOppFollowup = new CosiBooleanField(pVisit, "Target of Opportunity Follow-up", false);
        fOnHoldFor = new ConstrainedString(pVisit, "On Hold For");
        fOrientRanges = new TinaListField<OrientRange>(pVisit, "Orient", OrientRange::parse);
        // Only "Fine" or the exposure-level gyro constant is accepted.
        fPcsMode = new ConstrainedString(pVisit, "PCS Mode", null, new String[] { "Fine", ExposureRequirements.PCS_GYRO });
        fPeriod = new HstTime.Field(pVisit, "Period");
        // A phase fraction, bounded to the range 0 to 1.
        fZeroPhase = new ConstrainedDouble(pVisit, "Zero Phase", null, 0, 1);
        // A single-valued field holding one GroupWithin, unlike fGroupWithins, which holds a list.
        fSeqWithin = new AbstractTinaField<GroupWithin>(pVisit, "Sequence Within") {
            protected GroupWithin parse(String pText) {
                return new GroupWithin(pVisit, pText);
            }
        };
        fVisibilityInterval = new HstTime.Field(pVisit, "Visibility Interval");
    }

    /**
     * VisitSpecification appends these to its saved fields, so a requirement field left out of
     * this array is neither written to nor read from the visit's XML. The array order is also the
     * save order.
     */
    TinaField[] getFields() {
        return new TinaField[] { fOnHold, fCoron, fOrientFrom, fOrientFromMin, fOrientFromMax, fSameOrientAs, fSchedulability, fAfter,
                fBefore, fBetweens, fAfterVisit, fAfterVisitBy, fAfterVisitTo, fBrightEarthAvoid, fCvz, fDropToGyro, fNoReacq, fGroupWithins,
                fGuidingTolerance, fNoTrack, fGyroMode, fTargetOfOpportunity, fTargetOfOppFollowup, fOnHoldFor, fOrientRanges, fPcsMode,
                fPeriod, fZeroPhase, fSeqWithin, fVisibilityInterval };
    }

    /** The visit these requirements belong to. */
    public VisitSpecification getParent() {
        return fVisit;
    }

    /** Starts the numbering of SAME ORIENT groups afresh; no visit is in a group until set again. */
    public static void resetSameOrientAsGroupID() {
        // The map and the counter are cleared together, so numbering restarts at 1.
        sSameOrientAsGroupIDs.clear();
        sSameOrientAsGroupCount = 0;
    }

    /**
     * Puts this visit and the visit it has the same orient as in one SAME ORIENT group: the other
     * visit's group when it has one, else this visit's, else a new one.
     */
    public void setSameOrientAsGroupID() {
        // Null when SAME ORIENT AS is unset or names no visit of the proposal; the visit is then
        // grouped alone.
        VisitSpecification other = fVisit.getSameOrientAs();
        Integer id = other == null ? null : sSameOrientAsGroupIDs.get(other.getRequirements());
        // Example: visit 2 has the same orient as visit 1. If visit 1 already has group 3, visit 2
        // joins 3. If neither visit has a group, the counter goes from 0 to 1 and both get group
        // 1.
        if (id == null) {
            id = sSameOrientAsGroupIDs.containsKey(this) ? sSameOrientAsGroupIDs.get(this) : ++sSameOrientAsGroupCount;
        }
        sSameOrientAsGroupIDs.put(this, id);
        if (other != null) {
            // The other visit is given the same number, so a later visit naming it joins this
            // group too.
            sSameOrientAsGroupIDs.put(other.getRequirements(), id);
        }
    }

    /** The SAME ORIENT group of the visit; 0 when it is in none. */
    public int getSameOrientAsGroupID() {
        Integer id = sSameOrientAsGroupIDs.get(this);
        // 0 can stand for "no group" because group numbers start at 1.
        return id == null ? 0 : id;
    }

    public VisitSpecification getSameOrientAs() {
        return fVisit.getSameOrientAs();
    }

    public VisitSpecification getOrientFrom() {
        return fVisit.getOrientFrom();
    }

    public Double getOrientFromMin() {
        return fOrientFromMin.get();
    }

    public Double getOrientFromMax() {
        return fOrientFromMax.get();
    }

    public Boolean getOnHold() {
        return fOnHold.get();
    }

    /**
     * Null both when the requirement is unset and when no visit of the proposal has the stored
     * number.
     */
    public VisitSpecification getOnHoldFor() {
        return fVisit.findVisit(fOnHoldFor.get());
    }

    public Boolean getCoron() {
        return fCoron.get();
    }

    public String getSchedulability() {
        return fSchedulability.get();
    }

    public Date getAfter() {
        return fAfter.get();
    }

    public Date getBefore() {
        return fBefore.get();
    }

    public List<CosiBetween> getBetweens() {
        return fBetweens.get();
    }

    public VisitSpecification getAfterVisit() {
        return fVisit.findVisit(fAfterVisit.get());
    }

    public HstTime getAfterVisitBy() {
        return fAfterVisitBy.get();
    }

    public HstTime getAfterVisitTo() {
        return fAfterVisitTo.get();
    }

    /** True when BRIGHT EARTH AVOID is asked for, else null. */
    public Boolean getBrightEarthAvoid() {
        // Returns null rather than FALSE, so callers test for null; the listing below relies on
        // that.
        return Boolean.TRUE.equals(fBrightEarthAvoid.get()) ? Boolean.TRUE : null;
    }

    public Boolean getCvz() {
        return fCvz.get();
    }

    public Boolean getDropToGyro() {
        return fDropToGyro.get();
    }

    public Boolean getNoReacq() {
        return fNoReacq.get();
    }

    public List<GroupWithin> getGroupWithins() {
        return fGroupWithins.get();
    }

    public Angle getGuidingTolerance() {
        return fGuidingTolerance.get();
    }

    public Boolean getNoTrack() {
        return fNoTrack.get();
    }

    public String getGyroMode() {
        return fGyroMode.get();
    }

    /** The TARGET OF OPPORTUNITY response time, or null. */
    public HstTime getTargetOfOpportunityTime() {
        return fTargetOfOpportunity.get();
    }

    public boolean isTargetOfOppFollowup() {
        return Boolean.TRUE.equals(fTargetOfOppFollowup.get());
    }

    public List<OrientRange> getOrientRanges() {
        return fOrientRanges.get();
    }

    /** True for a visit of a pure-parallel observation. */
    public Boolean getPureParallel() {
        // Decided by the type of the visit's parent, not by a stored field; never null.
        return fVisit.getParent() instanceof PureParallelObservation;
    }

    public String getPcsMode() {
        return fPcsMode.get();
    }

    public HstTime getPeriod() {
        return fPeriod.get();
    }

    public Double getZeroPhase() {
        return fZeroPhase.get();
    }

    /** The visits of SEQUENCE WITHIN, or null. */
    public List<VisitSpecification> getSeqWithin() {
        // One GroupWithin supplies both the visits, here, and the time, in getSeqWithinTime.
        GroupWithin sequence = fSeqWithin.get();
        return sequence == null ? null : sequence.getVisits();
    }

    public Time getSeqWithinTime() {
        GroupWithin sequence = fSeqWithin.get();
        return sequence == null ? null : sequence.getWithin();
    }

    public HstTime getVisibilityInterval() {
        return fVisibilityInterval.get();
    }

    /**
     * One text per requirement, as written in the listing: dates, times and angles as their fields
     * hold them ("01-Jan-2014 00:00:00", "5.0 Days", guiding tolerance in arcseconds).
     */
    public List<String> getRequirementsAsStrings() {
        // Boolean requirements are listed only when TRUE, so unset (null) counts as off; the other
        // requirements are listed only when set.
        List<String> result = new ArrayList<String>();
        if (Boolean.TRUE.equals(fOnHold.get())) {
            result.add("ON HOLD");
        }
        if (Boolean.TRUE.equals(fCoron.get())) {
            result.add("VISIBILITY INTERVAL CORON");
        }
        // The range is written as ORIENT min D TO max D, then the visit number exactly as typed,
        // whether or not such a visit exists.
        if (fOrientFrom.isSpecified()) {
            result.add("ORIENT " + fOrientFromMin.getValueAsString() + "D TO " + fOrientFromMax.getValueAsString() + "D FROM "
                    + fOrientFrom.get());
        }
        if (fSameOrientAs.isSpecified()) {
            result.add("SAME ORIENT AS " + fSameOrientAs.get());
        }
        if (fSchedulability.isSpecified()) {
            // A schedulability of 80 is written as "SCHED 80%".
            result.add("SCHED " + fSchedulability.get() + "%");
        }
        // Unlike SAME ORIENT AS, this is listed only when the number resolves to an existing
        // visit, and the resolved visit's number is printed.
        if (getOnHoldFor() != null) {
            result.add("ON HOLD FOR " + getOnHoldFor().getNumber());
        }
        if (fAfter.isSpecified()) {
            result.add("AFTER " + fAfter.getValueAsString());
        }
        if (fBefore.isSpecified()) {
            result.add("BEFORE " + fBefore.getValueAsString());
        }
        for (CosiBetween between : getBetweens()) {
            result.add("BETWEEN " + between);
        }
        // AFTER with a visit is listed only when the named visit exists; AFTER with a date above
        // is a separate entry.
        if (getAfterVisit() != null) {
            // As in the database rows, the times are given only in pairs.
            result.add("AFTER " + getAfterVisit().getNumber() + (fAfterVisitBy.isSpecified() && fAfterVisitTo.isSpecified()
                    ? " BY " + fAfterVisitBy.getValueAsString() + " TO " + fAfterVisitTo.getValueAsString() : ""));
        }
        if (getBrightEarthAvoid() != null) {
            result.add("BRIGHT EARTH AVOID");
        }
        if (Boolean.TRUE.equals(getCvz())) {
            result.add("CVZ");
        }
        if (Boolean.TRUE.equals(getDropToGyro())) {
            // NO REACQ is only ever written as a suffix of DROP TO GYRO; on its own it adds
            // nothing.
            result.add("DROP TO GYRO IF NECESSARY" + (Boolean.TRUE.equals(getNoReacq()) ? " NO REACQ" : ""));
        }
        for (GroupWithin group : getGroupWithins()) {
            result.add("GROUP " + group);
        }
        if (fSeqWithin.isSpecified()) {
            // The text after SEQUENCE is the GroupWithin's own text.
            result.add("SEQUENCE " + fSeqWithin.get());
        }
        if (fGuidingTolerance.isSpecified()) {
            // A tolerance the field shows as 5 is written as "GUIDING TOLERANCE 5 ARCSEC".
            result.add("GUIDING TOLERANCE " + fGuidingTolerance.getValueAsString() + " ARCSEC");
        }
        if (Boolean.TRUE.equals(getNoTrack())) {
            result.add("NO TRACK");
        }
        if (fGyroMode.isSpecified()) {
            result.add("GYRO MODE " + fGyroMode.get());
        }
        if (fTargetOfOpportunity.isSpecified()) {
            result.add("TARGET OF OPPORTUNITY " + fTargetOfOpportunity.getValueAsString());
        }
        if (isTargetOfOppFollowup()) {
            result.add("TARGET OF OPPORTUNITY FOLLOW-UP");
        }
        for (OrientRange range : getOrientRanges()) {
            result.add("ORIENT " + range);
        }
        if (fPcsMode.isSpecified()) {
            result.add("PCS MODE " + fPcsMode.get());
        }
        // PERIOD and ZERO-PHASE are written only as a pair; either one alone is left out of the
        // listing.
        if (fPeriod.isSpecified() && fZeroPhase.isSpecified()) {
            result.add("PERIOD " + fPeriod.getValueAsString() + " AND ZERO-PHASE " + fZeroPhase.getValueAsString());
        }
        if (fVisibilityInterval.isSpecified()) {
            result.add("VISIBILITY INTERVAL " + fVisibilityInterval.getValueAsString());
        }
        return result;
    }

    /** All the requirements in one text, separated by "; ". */
    public String getRequirementsString() {
        // Example: with ON HOLD and CVZ set, the result is "ON HOLD; CVZ"; with nothing set it is
        // the empty string.
        return String.join("; ", getRequirementsAsStrings());
    }
}
