/*
 * Holds the spatial-scan settings of one exposure's requirements as constrained fields, turns them
 * into scan-line geometry, and raises diagnostics when a scan conflicts with the exposure's
 * configuration, target, optional parameters or containing groups. The constructor creates and
 * registers the fields. Getters return null whenever the scan flag is off, and every setter turns
 * the flag on. Scan lines come from the list filled by setSpatialScanParameters, or, when that
 * list is empty, from internallyComputedScanLines, which derives the line length from exposure
 * time, rate and slew time. The constraint-annotated methods set required flags, limits,
 * diagnostics and the fScanCache summary from the current field values.
 */
package edu.belsavel.hst.apt.model;

import com.google.common.collect.ImmutableList;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.CoSI.CosiDouble;
import edu.belsavel.CoSI.collections.CosiList;
import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.model.ScanLine;
import edu.belsavel.apt.model.SolarSystemTarget;
import edu.belsavel.apt.model.Target;
import edu.belsavel.apt.model.toolinterfaces.SpatialScanCalculator;
import edu.belsavel.hst.apt.model.toolinterfaces.orbitplanner.OpVisitSpecification;
import edu.belsavel.ocm.Availability;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.fields.AutoConstrainedSelection;
import edu.belsavel.tina.model.fields.CosiAngleField;
import edu.belsavel.tina.model.fields.CosiBooleanField;
import edu.belsavel.tina.model.fields.CosiConstrainedComparable;
import edu.belsavel.tina.model.fields.CosiConstrainedDouble;
import edu.belsavel.tina.model.fields.CosiConstrainedInt;
import edu.belsavel.tina.model.fields.CosiConstrainedSelection;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.angle.AngleUnits;
import edu.belsavel.util.coords.Coords;
import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.diagnostics.DiagnosticConstraintTextSource;
import edu.belsavel.util.diagnostics.DiagnosticManager;
import edu.belsavel.util.diagnostics.DiagnosticViews;
import edu.belsavel.util.diagnostics.Severity;

import java.awt.geom.Point2D;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jdom2.Element;

/**
 * Extends the document-element base, so getParent is cast to the owning ExposureRequirements and
 * DOM export runs through initializeDomElement.
 */
public class SpatialScan extends AbstractTinaDocumentElement implements HstExposureRequirementsConstants {

    /**
     * Master flag for the whole scan; a null value is read as false by isSpatialScan, and that
     * result gates every public getter below.
     */
    protected final CosiBooleanField fSpatialScan;
    /**
     * Scan rate, built with range 0 to 0.999999 and a strict minimum; updateScanRateLimitForGyro
     * later replaces the maximum.
     */
    protected final CosiConstrainedDouble fSpatialScanRate;
    /**
     * Scan orient in degrees, 0 to 360 with a strict maximum, so 0 is accepted and 360 is
     * rejected.
     */
    protected final CosiAngleField fSpatialScanOrient;
    /**
     * Holds the pretty strings "Forward" or "Reverse" from ScanDirection.toString, and every
     * direction test in this class compares against those strings.
     */
    protected final CosiConstrainedSelection<String> fSpatialScanDirection;
    /**
     * Line separation in arcseconds; the 0.999999 maximum given at construction is replaced by
     * updateMaxLineSeparation according to the rate.
     */
    protected final CosiAngleField fSpatialScanLineSeparation;
    /**
     * Number of scan lines, limited to 0 through 63; when unset, the geometry code treats it as
     * one line.
     */
    protected final CosiConstrainedInt fSpatialScanNumLines;
    /**
     * Exposure time with no range, set through setExposureTime; shouldRecalculateScan requires it
     * before it will build a summary.
     */
    private final CosiConstrainedDouble fExposureTime;

    /**
     * Upper rate limit applied when the exposure is not in gyro mode; MAXRATE_GYRO is the limit
     * applied when it is.
     */
    public static final Double MAXRATE_FINE = 4.999999;
    public static final Double MAXRATE_GYRO = 7.84;

    /**
     * Sign factor of -1 used in the flip choice, the rho conversion and the coordinate formulas;
     * with it, forward scans get flip -1 and reverse scans get flip +1.
     */
    private static final double S = -1;
    /**
     * Constants for the Lr formulas; MAXJERK_SAM times DMIN_SAM squared gives the jerk penalty of
     * about 0.25 that splits the rate ranges.
     */
    private static final double MAXJERK_SAM = 0.04000003100937906;
    private static final double DMIN_SAM = 2.5;
    private static final double MAXACCEL_SAM = 0.1999999904548425;
    private static final double D_MAX_SAM = 5.0;
    private static final double UVIS_PREP_TIME = 7.0;
    private static final double WFC_FLUSH = 9.0;
    private static final double IMULTI_START = 1.64;
    private static final double IR_flush_time = 5.87;
    /**
     * Length of the most recently built scan line, written by both line builders and read through
     * getRecentScanLineLength.
     */
    final CosiDouble fRecentScanLineLength = new CosiDouble();
    /**
     * Summary number or null, written by shouldRecalculateScan; fireUpdateTransEvent does nothing
     * further while it is null.
     */
    final CosiDouble fScanCache = new CosiDouble();
    /**
     * Lines stored by setSpatialScanParameters; while this list is non-empty, getSpatialScanLines
     * returns a copy of it instead of computing lines.
     */
    final CosiList<ScanLine> fCalculatedScanLines = CosiList.vector();
    /**
     * Set to the first stored line's hash; unlike the other fields it is not passed to
     * addProperty, here or in addPropertiesFor.
     */
    private final CosiConstrainedInt fScanLinesRefreshAladinCache;

    public SpatialScan(ExposureRequirements aExposureRequirement) {
        // The requirements object owns every field created below, so a null would leave them
        // without an owner.
        assert (aExposureRequirement) != null;

        fSpatialScan = new CosiBooleanField(aExposureRequirement, "Spatial Scan", false);
        fSpatialScanRate = new CosiConstrainedDouble(aExposureRequirement, "Scan rate", false, 0.0, 0.999999) {
            @Override
            protected CosiConstrainedComparable.OutOfRangeDiagnosticConstraint getOutOfRangeDiagnosticConstraint() {
                // Keeps the default range-error arguments and appends one more, "Gyro" or "FGS",
                // so the message can name the current control mode; three default arguments become
                // four.
                return new CosiConstrainedComparable.OutOfRangeDiagnosticConstraint(this, this, Diagnostic.ERROR) {
                    @Override
                    public Object[] getDiagStringArgs() {
                        Object[] defaultArgs = super.getDiagStringArgs();
                        Object[] result = Arrays.copyOf(defaultArgs, defaultArgs.length + 1);
                        result[result.length-1] = isGyroMode() ? "Gyro" : "FGS";
                        return result;
                    }
                };
            }

            @Override
            protected DiagnosticConstraintTextSource getOutOfRangeTextSource(boolean aIsMinSpecified, boolean aIsMinBad) {
                // The rate always has a minimum of 0.0, so only the two min-specified text sources
                // can occur; reaching the else branch throws.
                if (aIsMinSpecified) {
                    if (aIsMinBad) {
                        return HstExposureDiagTextSource.SPATIAL_SCAN_RANGECHECK_RANGE_MINBAD;
                    } else {
                        return HstExposureDiagTextSource.SPATIAL_SCAN_RANGECHECK_RANGE_MAXBAD;
                    }
                } else {
                    throw new IllegalStateException("scan rate is expected to have both max and min");
                }
            }
        };
        // With a strict minimum, a rate of exactly 0 is reported as out of range.
        fSpatialScanRate.setStrictMin(true);
        fSpatialScanOrient = new CosiAngleField(aExposureRequirement, "Scan orient", false, new Angle(0, AngleUnits.DEGREES), new Angle(360, AngleUnits.DEGREES), new AngleUnits[]{AngleUnits.DEGREES});
        fSpatialScanOrient.setStrictMax(true);
        // Legal values come from the enum's toString, matching the strings written by setDirection
        // and compared in the geometry code.
        fSpatialScanDirection = CosiConstrainedSelection.<String>builder(aExposureRequirement, "Scan direction", true).setLegalValues(new String[]{ScanDirection.FORWARD.toString(), ScanDirection.REVERSE.toString()}).build();
        fSpatialScanLineSeparation = new CosiAngleField(aExposureRequirement, "Scan line separation", false, Angle.arcsecs(0), Angle.arcsecs(0.999999), new AngleUnits[]{AngleUnits.ARCSECS}) {
            @Override
            protected DiagnosticConstraintTextSource getOutOfRangeTextSource(boolean aIsMinSpecified, boolean aIsMinBad) {
                // Picks the message by which bound failed; the combination of no minimum with a
                // good minimum has no text source and falls through to the throw.
                if (aIsMinSpecified && aIsMinBad) {
                    return HstExposureDiagTextSource.SPATIAL_SCAN_LINESEP_RANGE_MINBAD;
                } else if (aIsMinSpecified && !aIsMinBad) {
                    return HstExposureDiagTextSource.SPATIAL_SCAN_LINESEP_RANGE_MAXBAD;
                } else if (!aIsMinSpecified && aIsMinBad) {
                    return HstExposureDiagTextSource.SPATIAL_SCAN_LINESEP_NORANGE_MINBAD;
                }

                throw new IllegalStateException("line separation should always have min specified (0)");
            }
        };
        fSpatialScanNumLines = new CosiConstrainedInt(aExposureRequirement, "Scan number of lines", false, 0, 63);
        //Used by Aladin to determine if data associated with this object should be refreshed.
        fScanLinesRefreshAladinCache = new CosiConstrainedInt(aExposureRequirement, "Spatial scans were updated", false, null, null);
        // Unbounded on both sides, since both limits are null.
        fExposureTime = new CosiConstrainedDouble(aExposureRequirement, "Exposure Time For Spatial Scan", false, null, null);

        // Registers the same seven fields that addPropertiesFor registers on another requirements
        // object.
        addProperty(fSpatialScan);
        addProperty(fSpatialScanRate);
        addProperty(fSpatialScanOrient);
        addProperty(fSpatialScanDirection);
        addProperty(fSpatialScanLineSeparation);
        addProperty(fSpatialScanNumLines);
        addProperty(fExposureTime);

        // Runs last, after every field has been assigned and registered.
        Cosi.completeInitialization(this, SpatialScan.class);
    }

    private SpatialScan() {
        // Any call fails; instances come only from the one-argument constructor.
        throw new IllegalArgumentException("Use the 1-arg constructor");
    }

    /**
     * Builds and stores lines from the direction components A and g, the separation and the line
     * length. Example: A=3, g=4, length 10. The magnitude is 5. Forward gives flip -1, direction
     * (-0.6,-0.8), and pe (-6,-8). Reverse gives flip +1, direction (0.6,0.8), and pe negated to
     * (-6,-8). Both directions therefore give the same end point, and direction only changes which
     * end each line starts from.
     */
    public void setSpatialScanParameters(
            double A, double g, double c, double d,
            double separation, double lineLength) {
        // Clearing comes before the length check, so a non-positive length leaves the list empty
        // and getSpatialScanLines falls back to internal computation; the length itself is still
        // recorded.
        fCalculatedScanLines.clear();
        fRecentScanLineLength.set(lineLength);
        // Unset line count, or scan flag off, means a single line.
        int numlines = (getNumLines() == null ? 1 : getNumLines());
        Double finallinelength = lineLength;
        if (finallinelength == null || finallinelength <= 0) {
            return;
        }
        double cosi_direction = A;
        double cr_direction = g;
        double angleDirection = Math.sqrt((cosi_direction * cosi_direction) + (cr_direction * cr_direction));

        boolean flipSignOnAllAxes = ScanDirection.REVERSE.toString().equals(getDirection());
        double flip = (flipSignOnAllAxes ? -S : S);
        Point2D.Double direction = new Point2D.Double(flip * cosi_direction / angleDirection, (flip * cr_direction) / angleDirection);

        // rotating
        Point2D.Double ps = new Point2D.Double(0, 0);
        Point2D.Double pe = (flipSignOnAllAxes ? new Point2D.Double(-direction.x * finallinelength, -direction.y * finallinelength) : new Point2D.Double(direction.x * finallinelength, direction.y * finallinelength));

        // finding line separation
        Point2D.Double vector = (separation != 0) ? getLineOffset(ps, pe, separation) : new Point2D.Double(0, 0);
        int i = 0;
        // Line i is the base segment shifted by i times the offset vector.
        while (i < numlines) {
            Coords pStart = sicsToCoord(new Point2D.Double((ps.x + (i * vector.x)), (ps.y + (i * vector.y))));
            Coords pEnd = sicsToCoord(new Point2D.Double((pe.x + (i * vector.x)), (pe.y + (i * vector.y))));

            if ((i + (flipSignOnAllAxes ? 1 : 0 )) % 2 == 0) {
                fCalculatedScanLines.add(new ScanLine(pStart, pEnd));
            } else {
                fCalculatedScanLines.add(new ScanLine(pEnd, pStart));
            }
            i = i + 1;
        }

        // With zero lines the list is empty, so the guard stores 0 instead of reading element 0.
        int updateScanLinesCacheValue = (numlines >= 1 ? fCalculatedScanLines.get(0).hashCode() : 0);
        fScanLinesRefreshAladinCache.set(updateScanLinesCacheValue);
    }

    public ExposureSpecification getExposure() {
        ExposureRequirements exposureRequirements = getParent();
        // Asserts a parent exists, whereas isGyroMode checks for a missing parent before calling
        // here.
        assert exposureRequirements != null;
        return exposureRequirements.getParent();
    }

    public boolean isSpatialScan() {
        // A null flag counts as off.
        return fSpatialScan.get() != null && fSpatialScan.get();
    }

    public void setSpatialScan(boolean aScan) {
        fSpatialScan.set(aScan);
    }

    public Double getRate() {
        // Returns null while the flag is off, even if the field still holds a rate; the other
        // getters follow the same rule.
        return (isSpatialScan() ? fSpatialScanRate.get() : null);
    }

    public String getRateAsString() {
        return (isSpatialScan() ? fSpatialScanRate.getValueAsString() : null);
    }

    public void setRateFromString(String aRate) {
        // Turning the flag on first makes the new value visible through the getters, which hide
        // values while the flag is off.
        setSpatialScan(true);
        fSpatialScanRate.setValueFromString(aRate);
    }

    public void setRate(Double aRate) {
        setSpatialScan(true);
        fSpatialScanRate.set(aRate);
    }

    public Angle getOrient() {
        return (isSpatialScan() ? fSpatialScanOrient.get() : null);
    }

    public String getOrientAsString() {
        return (isSpatialScan() ? fSpatialScanOrient.getValueAsString() : null);
    }

    public void setOrientFromString(String aOrient) {
        setSpatialScan(true);
        fSpatialScanOrient.setValueFromString(aOrient);
    }

    public void setOrient(Angle aOrient) {
        setSpatialScan(true);
        fSpatialScanOrient.set(aOrient);
    }

    public String getDirection() {
        return (isSpatialScan() ? fSpatialScanDirection.get() : null);
    }

    public String getDirectionAsString() {
        // Gives the same result as getDirection, because the direction is already stored as a
        // string.
        return (isSpatialScan() ? getDirection() : null);
    }

    public void setDirectionFromString(String aDirection) {
        setSpatialScan(true);
        fSpatialScanDirection.setValueFromString(aDirection);
    }

    public void setDirection(ScanDirection aDirection) {
        setSpatialScan(true);
        // Stores the pretty form "Forward" or "Reverse" via toString.
        fSpatialScanDirection.setValue(aDirection.toString());
    }

    public Angle getLineSeparation() {
        return (isSpatialScan() ? fSpatialScanLineSeparation.get() : null);
    }

    public String getLineSeparationAsString() {
        return (isSpatialScan() ? fSpatialScanLineSeparation.getValueAsString() : null);
    }

    public void setLineSeparationFromString(String aLineSeparation) {
        setSpatialScan(true);
        fSpatialScanLineSeparation.setValueFromString(aLineSeparation);
    }

    public void setLineSeparation(Angle aLineSeparation) {
        setSpatialScan(true);
        fSpatialScanLineSeparation.setValue(aLineSeparation);
    }

    public Integer getNumLines() {
        return (isSpatialScan() ? fSpatialScanNumLines.get() : null);
    }

    public String getNumLinesAsString() {
        return (isSpatialScan() ? fSpatialScanNumLines.getValueAsString() : null);
    }

    public void setNumLinesFromString(String aNumLines) {
        setSpatialScan(true);
        fSpatialScanNumLines.setValueFromString(aNumLines);
    }

    public void setNumLines(Integer aNumLines) {
        setSpatialScan(true);
        fSpatialScanNumLines.setValue(aNumLines);
    }

    public double getScanWidth() {
        // Width is the separation times (lines - 1) in arcseconds: 0.5" with 5 lines gives 2.0,
        // one line gives 0, and a missing value or the flag off gives 0.0.
        return (getLineSeparation() != null && getNumLines() != null ? getLineSeparation().inArcsecs() * (getNumLines() - 1) : 0.0);
    }

    /**
     * Reads the refresh field so that Aladin can tell when the scan lines have changed.
     */
    public void accessScanLinesChanged() {
        fScanLinesRefreshAladinCache.get();
    }

    @Override
    public String toString() {
        // Uses the AsString getters, so every setting prints as null while the flag is off.
        return "Spatial Scan: [rate: " + getRateAsString() + "; orient: " + getOrientAsString() + "; direction: " + getDirectionAsString() + "; linesep: " + getLineSeparationAsString() + "; numlines: " + getNumLinesAsString() + "; width: " + getScanWidth() + "]";
    }

    /**
     * The refresh field is not among these, so it stays registered nowhere.
     */
    public void addPropertiesFor(ExposureRequirements aRequirements) {
        aRequirements.addProperty(fSpatialScan);
        aRequirements.addProperty(fSpatialScanRate);
        aRequirements.addProperty(fSpatialScanOrient);
        aRequirements.addProperty(fSpatialScanDirection);
        aRequirements.addProperty(fSpatialScanLineSeparation);
        aRequirements.addProperty(fSpatialScanNumLines);
        aRequirements.addProperty(fExposureTime);
    }

    @Override
    protected void initializeDomElement(Element e) {
        // Export only makes sense for an enabled scan; a disabled one throws rather than writing
        // empty attributes.
        if (!isSpatialScan()) {
            throw new IllegalStateException("Cannot create DOM element for non-SpatialScan");
        }
        // These attribute names must match the names read back in initializeFromDom.
        e.setAttribute("Rate", fSpatialScanRate.getValueAsString());
        e.setAttribute("Orient", fSpatialScanOrient.getValueAsString());
        e.setAttribute("Direction", fSpatialScanDirection.getValueAsString());
        e.setAttribute("LineSep", fSpatialScanLineSeparation.getValueAsString());
        e.setAttribute("NumLines", fSpatialScanNumLines.getValueAsString());
        super.initializeDomElement(e);
    }

    @Override
    public void initializeFromDom(Element e) {
        super.initializeFromDom(e);
        // Sets the flag directly; each setter below would also set it.
        fSpatialScan.set(true);
        // Each FromString setter parses the attribute text through its field.
        setRateFromString(e.getAttributeValue("Rate"));
        setOrientFromString(e.getAttributeValue("Orient"));
        setDirectionFromString(e.getAttributeValue("Direction"));
        setLineSeparationFromString(e.getAttributeValue("LineSep"));
        setNumLinesFromString(e.getAttributeValue("NumLines"));
    }

    public Element getDomElement() {
        if (!isSpatialScan()) {
            throw new IllegalStateException("Cannot create DOM element for non-SpatialScan");
        }
        // Wraps the attributes in an element named "SpatialScan", after the same enabled check
        // that initializeDomElement repeats.
        Element answer = new Element("SpatialScan");
        initializeDomElement(answer);
        return answer;
    }

    public String getTypeName() {
        return "Spatial Scan";
    }

    public void setExposureTime(Double exptime) {
        // Does not touch the scan flag; the value enters the summary built in
        // shouldRecalculateScan.
        fExposureTime.set(exptime);
    }

    public static enum ScanDirection {

        FORWARD("Forward"),
        REVERSE("Reverse");
        /**
         * Display text returned by toString and stored in the direction field.
         */
        public final String fPretty;

        ScanDirection(String aPretty) {
            fPretty = aPretty;
        }

        @Override
        public String toString() {
            return fPretty;
        }
    }

    /**
     * Per-configuration start overhead and beta angle; computeAngleSides reads beta.
     */
    public enum Config {
        ACS_WFC (9.0,85.3886),
        STIS_CCD (2.0, 90.0),
        WFC3_UVIS (7.0,86.2185),
        WFC3_IR (4.575,89.712);

        private double exposure_start_overhead;
        private double beta;

        Config(double esto, double b){
            exposure_start_overhead = esto;
            beta = b;
        }

        public double getStartOverhead(){ return exposure_start_overhead; }
        public double getBeta(){ return beta; }

        /**
         * Maps the configuration names "ACS/WFC", "STIS/CCD", "WFC3/UVIS" and "WFC3/IR" to
         * constants; any other string, including null, gives null.
         */
        public static Config fromString(String aConfig){

            if ("ACS/WFC".equals(aConfig))
                return ACS_WFC;
            if ("STIS/CCD".equals(aConfig))
                return STIS_CCD;
            if ("WFC3/UVIS".equals(aConfig))
                return WFC3_UVIS;
            if ("WFC3/IR".equals(aConfig))
                return WFC3_IR;
            else
                return null;
        }

    }

    /**
     * Selects the Lr formula in calculateLr.
     */
    public enum Control{
        FGS, GYRO
    }

    public ExposureRequirements getParent() {
        return (ExposureRequirements) super.getParent();
    }

    /**
     * @param L the scan rate
     * @return the slew time between scan lines, at least 10 seconds
     */
    private double slewTimeCalculation(double L){
        // Rates up to 0.25 use tau 5, others sqrt(100L). The result is the ceiling of max(2·tau,
        // 10): L=0.25 gives 10, L=0.49 gives tau 7 and 14, and L=2 gives 28.28 rounded up to 29.
        double tau = 0.00;
        if(L <= 0.25){
            tau = 5;
        } else{
            tau = Math.sqrt(100 * L);
        }
        return Math.ceil(Math.max(2 * tau, 10));
    }

    /**
     * A null C throws NullPointerException from the switch; the default branch covers any other
     * constant.
     */
    private double calculateLr(double L, Control C){
        switch(C){
            case FGS:
                return calculateLrUnderFgsControl(L);
            case GYRO:
                return calculateLrUnderGyroControl(L);
            default:
                throw new InvalidParameterException("Unsupported control method for the spatial scan (fgs or gyro only).");
        }
    }

    /**
     * Calculates the Lr for scans that are using the FGS as the guiding method.
     *
     * @param L the rate of the spatial scan
     * @return the Lr for the given rate
     */
    private double calculateLrUnderFgsControl(double L){
        double maxJERK = MAXJERK_SAM;
        double dmin = DMIN_SAM;
        double maxaccval = MAXACCEL_SAM;
        double dmax = D_MAX_SAM;

        // Extra is the rate beyond dmax seconds of acceleration: L=2 gives 2/0.2 - 5, which is 5,
        // and L=1 gives about 0.
        double extra = Math.max(L/maxaccval - dmax, 0.);
        double Jerk_penalty = maxJERK*Math.pow(dmin,2);
        double maxvelocity = 0.9999999522742126;
        // Three pieces, continuous at the 0.25 boundary. L=0.2 gives 2.5·0.2=0.5. L=0.64 gives
        // 0.512/0.2≈2.56. L=2 gives 2·5 + 0.5·0.2·5·(5+5)≈15.
        if(L <= Jerk_penalty){
            return dmin*L;
        } else if (L > Jerk_penalty && L < maxvelocity){
            return Math.pow(L, 1.5)/Math.sqrt(maxJERK);
        } else if (L >= maxvelocity){
            return L*dmax + 0.5*maxaccval*extra*(dmax + extra);
        } else{
            //Only reached when the rate is not a number.
            throw new InvalidParameterException("Scan rate is not within proper parameters.");
        }
    }

    /**
     * Same first two pieces as the FGS form, but with no upper-rate piece, so growth stays
     * L^1.5/0.2: L=4 gives about 40.
     */
    private double calculateLrUnderGyroControl(double L){
        double maxJERK = MAXJERK_SAM;
        double dmin = DMIN_SAM;
        double jerk_penalty = maxJERK*Math.pow(dmin,2.);
        if(L <= jerk_penalty){
            return dmin*L;
        } else if (L > jerk_penalty){
            return Math.pow(L,1.5)/Math.sqrt(maxJERK);
        }else{
            //Only reached when the rate is not a number.
            throw new InvalidParameterException("Scan rate is not within proper parameters.");
        }
    }

    /**
     * Transforms the coordinates of the lines in the new SICS based coordinate system to coordinates that can be
     * displayed in Aladin by the standard Coords class.
     *
     * @param p the coordinates in SICS
     * @return the position as Coords
     */
    private Coords sicsToCoord(Point2D.Double p){
        double ang2 = p.x;
        double ang3 = p.y;
        // With a rotation angle of 0, cos is 1 and sin is 0, so sics_y equals p.x and sics_z
        // equals p.y, and both are wrapped as arcsecond angles.
        double sics_y  = 1*ang2*Math.cos(Math.toRadians(0.)) - S*ang3*Math.sin(Math.toRadians(0.));
        double sics_z  = ang3*Math.cos(Math.toRadians(0.)) + S*ang2*Math.sin(Math.toRadians(0.));
        return new Coords(Angle.arcsecs(sics_y), Angle.arcsecs(sics_z));
    }

    /**
     * Figures out the ending X position of the scan.
     *
     * @param rho0 the sics angle of the scan
     * @param i zero based index to specify which scan line is being calculated
     */
    private double computeXf(double expType0, double e_zslew0, double linesep0, double rho0, double Ltot, int i, double beta0){

        // Odd lines add a return offset of the z-slew plus twice the separation along rho0; with
        // S=-1 the forward result is expType0 + Ltot·sin(rho0 - beta0).
        if(i%2==1){ //reverse
            return expType0 - S*(e_zslew0 + (2*linesep0))*Math.sin(Math.toRadians(rho0)) - S*Ltot*Math.sin(Math.toRadians(rho0 - beta0));
        } else{ //forward
            return expType0 - S*Ltot*Math.sin(Math.toRadians(rho0 - beta0));
        }
    }

    /**
     * Figures out the ending y position of the scan.
     *
     * @param rho1 the sics angle of the scan
     * @param i zero based index to specify which scan line is being calculated
     */
    private double computeYf(double expType1, double e_zslew1, double linesep1, double rho1, double Ltot, int i, double beta1){

        // Cosine counterpart of computeXf, with the same odd/even split but no sign factor.
        if(i%2==1){ //reverse
            return expType1 - (e_zslew1 + (2*linesep1))*Math.cos(Math.toRadians(rho1)) - Ltot*Math.cos(Math.toRadians(rho1 - beta1));
        } else{ //forward
            return expType1 - Ltot*Math.cos(Math.toRadians(rho1 - beta1));
        }
    }

    /**
     * Converts the scan orient to the rotational angle used in the SICS coordinate system.
     *
     * @param orient the orient of the scan in degrees
     * @param direction the scan direction; reverse scans are turned by 180 degrees
     * @return the rotational angle in the SICS coordinate system
     */
    private double calculateRho(double orient, String direction){
        // Reverse turns the orient by 180 first, then the result is (orient + 90) mod 360: forward
        // 30 gives 120, and reverse 30 gives 210, then 300.
        if (ScanDirection.REVERSE.toString().equals(direction)) {
            orient = (orient + 180) % 360;
        }
        return (((orient - 90) + 180) % 360);
    }

    private Point2D.Double getLineOffset(Point2D.Double point1, Point2D.Double point2, double distance){
        // Unit vector along point1→point2, turned a quarter turn to (y, -x) and scaled; from (0,0)
        // to (-6,-8) at distance 2, the unit vector (-0.6,-0.8) becomes (-1.6, 1.2).
        Point2D.Double vector = new Point2D.Double((point2.x - point1.x),(point2.y - point1.y));
        double length = point1.distance(point2);
        vector.x /= length;
        vector.y /= length;
        //This calculates a line that is perpendicular to the original slope which allows it fill the
        //empty space between the two points.
        return new Point2D.Double((vector.y * distance),(-vector.x * distance));
    }

    //Returns the config's beta angle, or 180 minus it, depending on the quadrant of the orient
    private double computeAngleSides(Config config, double orient0){

        // Folds the orient into 0..360. For -30 the truncated quotient is 0, giving 330; -400
        // gives 320; 400 gives 40.
        double beta0 = config.getBeta();
        if (orient0 < 0) {
            orient0 -= 360 * ((int) (orient0 / 360) - 1);
        } else if (orient0 > 360) {
            orient0 -= 360 * (int) (orient0 / 360);
        }
        // Returns beta for [0,90] and (180,270), and 180 - beta for (90,180] and [270,360];
        // ACS_WFC at orient 100 gives 180 - 85.3886 = 94.6114.
        if(((orient0 >= 0) && (orient0 <= 90)) || ((orient0 > 180) && (orient0 < 270))){
            return beta0;
        }
        if(((orient0 > 90) && (orient0 <= 180)) || ((orient0 >= 270) && (orient0 <= 360))){
            return 180 - beta0;
        }

        //Only reached when the orient is not a number.
        throw new InvalidParameterException("Scan orient is not properly specified.");
    }

    public double getRecentScanLineLength() {
        final Double length = fRecentScanLineLength.get();
        // Returns 0 before any line has been built.
        return null == length ? 0 : length;
    }

    //Returns the scan orient required by this class
    final double getScanOrient() {
        // Unset orient, or the flag off, counts as 0 degrees; reverse adds 180 mod 360, so reverse
        // 270 gives 90.
        final double orient = getOrient() == null ? 0 : getOrient().inDegrees();
        return ScanDirection.REVERSE.toString().equals(getDirection()) ? (orient + 180) % 360 : orient;
    }

    private Collection<ScanLine> internallyComputedScanLines(Config config, Control cont, double exptime, double orient){


        double currentOrient = getScanOrient();
        double cosi_direction;
        double cr_direction;
        // Missing values fall back to one line, 1 arcsec separation and rate 1.
        int numlines = (getNumLines() == null ? 1 : getNumLines());
        double lineSeparation = (getLineSeparation() == null ? 1 : getLineSeparation().inArcsecs());
        Double L = (getRate() == null? 1 : getRate());

        double A = 0;
        double g = 0;
        final double targetszslewAngle = orient;
        final double coarsezslew = 0;
        final double fineszslew = coarsezslew + targetszslewAngle;
        // Since S is -1, this is (orient + rho + 360) mod 360. getScanOrient has already turned a
        // reverse orient, and calculateRho turns it again, so reverse 30 becomes 210, then 30, and
        // rho is 120.
        final double e_zslew = (fineszslew - S * calculateRho(currentOrient, getDirection()) + 360) % 360;
        final double expType = exptime;
        double e_lr = calculateLr(L,cont);
        // Splits the exposure time left after the (lines - 1) slews, times the rate, over the
        // lines. Exposure 100 s, 3 lines and L=0.49 give slew 14, so (100 - 28)·0.49/3 = 11.76
        // arcsec per line.
        final double Ltot = (expType-(numlines-1)*slewTimeCalculation(L))*L/numlines; //Takes into account z slew
        // An exposure too short to cover the slews yields no lines and records a length of 0.
        if (Ltot <= 0) {
            fRecentScanLineLength.set(0.0);
            return ImmutableList.of();
        }
        final double linesep = lineSeparation;
        // Subtracting the orient leaves a value congruent to rho modulo 360, which is all the
        // sines and cosines below depend on.
        final double zslew = e_zslew - targetszslewAngle;
        final double beta = computeAngleSides(config, currentOrient);
        double cosi_end = 0;
        double cr_end = 0;
        // Reverse scans start from the other end of the line.
        if (ScanDirection.REVERSE.toString().equals(fSpatialScanDirection.get())){
            A = 1 - A;
            g = -1 * g;
        }
        A = A*Ltot;
        // With g at 0 the beta terms vanish, so for a positive rate the normalised direction is
        // (-sin zslew, cos zslew) regardless of A + e_lr.
        cosi_direction = -1*(A+e_lr)*Math.sin(Math.toRadians(zslew)) + -1*g*Math.sin(Math.toRadians(zslew-beta)) + cosi_end;
        cr_direction = (A+e_lr)*Math.cos(Math.toRadians(zslew)) + g*Math.cos(Math.toRadians(zslew-beta)) + cr_end;

        double angleDirection = Math.sqrt((cosi_direction * cosi_direction) + (cr_direction * cr_direction));
        boolean flipSignOnAllAxes = ScanDirection.REVERSE.toString().equals(getDirection());
        double flip = (flipSignOnAllAxes ? - S : S);
        Point2D.Double direction = new Point2D.Double(flip * cosi_direction / angleDirection, (flip * cr_direction) / angleDirection);

        // rotating
        Point2D.Double ps = new Point2D.Double(0, 0);
        Point2D.Double pe = (flipSignOnAllAxes ? new Point2D.Double(-direction.x * Ltot, -direction.y * Ltot) : new Point2D.Double(direction.x * Ltot, direction.y * Ltot));

        // finding line separation
        Point2D.Double vector = getLineOffset(ps, pe, linesep);
        ImmutableList.Builder<ScanLine> cache = ImmutableList.builder();
        int i = 0;
        while (i < numlines) {
            Coords pStart = sicsToCoord(new Point2D.Double((ps.x + (i * vector.x)), (ps.y + (i * vector.y))));
            Coords pEnd = sicsToCoord(new Point2D.Double((pe.x + (i * vector.x)), (pe.y + (i * vector.y))));

            if ((i + (flipSignOnAllAxes ? 1 : 0 )) % 2 == 0) {
                cache.add(new ScanLine(pStart, pEnd));
            } else {
                cache.add(new ScanLine(pEnd, pStart));
            }
            i = i + 1;
        }
        // The length is recorded only when lines were actually built.
        fRecentScanLineLength.set(Ltot);
        return cache.build();
    }

    public Collection<ScanLine> getSpatialScanLines(Config config, Control cont, double exptime, double orient) {
        // Stored lines take priority and are returned as an immutable snapshot; otherwise the
        // lines are computed on each call and nothing is stored.
        return (fCalculatedScanLines.isEmpty() ? internallyComputedScanLines(config, cont, exptime, orient) : ImmutableList.copyOf(fCalculatedScanLines));
    }

    @CosiConstraint(priority = 20)
    public void updateRequiredStatusForFields() {
        Boolean shouldContainData = fSpatialScan.get();
        // Rate, orient and direction become required exactly when the flag is on.
        fSpatialScanRate.setRequired(shouldContainData);
        fSpatialScanOrient.setRequired(shouldContainData);
        fSpatialScanDirection.setRequired(shouldContainData);
        // Separation and line count become required together once either one has a value.
        shouldContainData = (shouldContainData && (getNumLines() != null || getLineSeparation() != null));
        fSpatialScanLineSeparation.setRequired(shouldContainData);
        fSpatialScanNumLines.setRequired(shouldContainData);
    }

    @CosiConstraint(priority = 20)
    public void updateScanRateLimitForGyro() {
        // Replaces the 0.999999 constructor maximum: 7.84 under gyro, 4.999999 otherwise.
        if (isGyroMode()) {
            fSpatialScanRate.setMax(MAXRATE_GYRO);
        } else {
            fSpatialScanRate.setMax(MAXRATE_FINE);
        }
    }

    @CosiConstraint(priority = 20)
    public void updateMaxLineSeparation() {
        final Double scanrate = getRate();
        // The limit is 1.25 arcsec up to rate 0.25 and 10·rate^1.5 above it, so rate 1 gives 10
        // and rate 4 gives 80; no rate clears the maximum.
        final Double allowedSeparation = scanrate == null ? null : (scanrate <= 0.25 ? 1.25 : 10.0 * Math.pow(scanrate, 1.5));
        fSpatialScanLineSeparation.setMax(allowedSeparation == null ? null : Angle.arcsecs(allowedSeparation));
    }

    protected boolean isGyroMode() {
        ExposureRequirements lParent = getParent();
        // Both missing-link cases fall back to non-gyro, which selects the finer rate limit.
        if (lParent == null) {
            return false;
        }
        final ExposureSpecification lExposure = getExposure();
        if (lExposure == null) {
            return false;
        }
        return lExposure.isGyroMode();
    }

    @CosiConstraint(priority = 20)
    public void checkForProperConfig() {

        // Pairs are matched as "config:mode". A pair in neither list is not allowed. A pair in the
        // unsupported list errors unless availability permits AVAILABLE use, and a null
        // availability counts as not permitted.
        final Collection<String> notAllowedConfigs = ImmutableList.of("ACS/WFC:ACCUM", "STIS/CCD:ACCUM");
        final Collection<String> allowedConfigs = ImmutableList.of("WFC3/IR:MULTIACCUM", "WFC3/UVIS:ACCUM");

        // Without an exposure, both diagnostics are left untouched.
        if (getParent() == null || getParent().getParent() == null)
            return;

        ExposureSpecification lExposure = getParent().getParent();

        if (lExposure.getInstrumentUsage() == null)
            return;

        final String lConfigName = lExposure.getInstrumentUsage().getConfig();
        final String lModeName = lExposure.getInstrumentUsage().getMode();

        final Availability availability = lExposure.getAvailability();
        final boolean enabled = isSpatialScan();
        final boolean isAllowed = allowedConfigs.contains(lConfigName + ":" + lModeName);
        final boolean isUnSupported = notAllowedConfigs.contains(lConfigName + ":" + lModeName);
        final boolean isAvailable = availability != null && availability.isAllowedToUse(Availability.AVAILABLE);

        final boolean notAllowed = enabled && !isAllowed && !isUnSupported;
        final boolean notSupported = enabled && isUnSupported && !isAvailable;


        // The computed condition is passed as the last argument, so each run passes the current
        // state for this key.
        DiagnosticManager.ensureDiagnostic(
                fSpatialScan,
                "Spatial scan allowed configs",
                fSpatialScan,
                Diagnostic.ERROR,
                "Spatial Scans are not allowed for this configuration and mode (" + lConfigName + " " + lModeName + ").",
                null,
                notAllowed);

        DiagnosticManager.ensureDiagnostic(
                fSpatialScan,
                "Spatial scan unsupported configs",
                fSpatialScan,
                Diagnostic.ERROR,
                "Spatial Scans are Available but Unsupported for this configuration and mode (" + lConfigName + " " + lModeName + ").  This requires prior approval from BelsaVel.",
                null,
                notSupported);
    }

    @CosiConstraint(priority = 20)
    public void checkForOkTarget() {

        if (getParent() == null || getParent().getParent() == null)
            return;

        String targetTypeString = "";
        boolean violation = false;
        ExposureSpecification exposure = getParent().getParent();
        Target target = exposure.getTarget();

        // No target means no violation; internal and solar-system targets violate only while the
        // flag is on, and the type word fills the message.
        if (target == null)
            violation = false;
        else if (target.isInternal()){
            targetTypeString = "internal";
            violation = isSpatialScan();
        }
        else if (target instanceof SolarSystemTarget){
            targetTypeString = "moving";
            violation = isSpatialScan();
        }

        DiagnosticManager.ensureDiagnostic(
                fSpatialScan,
                "Spatial scan ok target",
                fSpatialScan,
                Diagnostic.ERROR,
                "Spatial Scans are not allowed for " + targetTypeString + " targets.",
                null,
                violation);
    }

    @CosiConstraint(priority = 20)
    public void checkIncompatibleOptionalParams() {

        if (getParent() == null || getParent().getParent() == null)
            return;

        ExposureSpecification exposure = getParent().getParent();

        String autoImage = (String) exposure.getOptionalParameterByName("AUTOIMAGE");
        // Matches the exact text "YES", so any other spelling passes.
        final boolean autoImageViolated = isSpatialScan() && autoImage != null && "YES".equals(autoImage);

        boolean hasCrSplits = exposure.hasCrSplits();
        final boolean crSplitViolated = isSpatialScan() && hasCrSplits;

        DiagnosticManager.ensureDiagnostic( fSpatialScan,
                                            "No Spatial scan with CR-SPLIT",
                                            fSpatialScan,
                                            Diagnostic.ERROR,
                                            "Spatial Scans are not allowed with CR-SPLITs.",
                                            null,
                                            crSplitViolated);

        DiagnosticManager.ensureDiagnostic( fSpatialScan,
                                            "No Spatial scan with AUTOIMAGE",
                                            fSpatialScan,
                                            Diagnostic.ERROR,
                                            "Spatial Scans are not allowed with AUTOIMAGE=YES.",
                                            null,
                                            autoImageViolated);
    }

    @CosiConstraint(priority = 20)
    public void checkSamePos(){

        if (getParent() == null || getParent().getParent() == null)
            return;

        ExposureSpecification expSpec = getParent().getParent();
        ExposureSpecification samePosAs = expSpec.getSpecialRequirements().getSamePosAs();
        AutoConstrainedSelection samePosAsField = expSpec.getSpecialRequirements().fSamePosAs;

        // Raised on the SAME POS AS field when this exposure names another exposure and either of
        // the two is a spatial scan.
        boolean samePosAsViolation = samePosAs != null && (isSpatialScan() ||  samePosAs.getSpecialRequirements().isSpatialScan());

        DiagnosticManager.ensureDiagnostic(
                samePosAsField,
                "SAMEPOS/Spatial scan conflict",
                samePosAsField,
                Diagnostic.ERROR,
                "Special Requirement SAME POSition AS is not permitted on, and may not refer to a Spatial Scan exposure.",
                null,
                samePosAsViolation);
    }

    @CosiConstraint(priority = 20)
    public void checkContainerRestrictions() {
        if (getParent() == null || getParent().getParent() == null)
            return;

        boolean sameAlignHit = false;
        boolean coordParHit = false;
        boolean purePar = false;
        ExposureSpecification expSpec = getParent().getParent();

        // All three flags stay false unless this exposure scans, so the diagnostics below are
        // passed false otherwise.
        if (expSpec.getSpecialRequirements().isSpatialScan()){
            if (expSpec.getPureParallel()){
                purePar = true;
            }
            // Every ExposureGroup ancestor is checked, so a matching group at any nesting level
            // counts.
            List<ExposureGroup> matchingParents = (List<ExposureGroup>) getAncestors(ExposureGroup.class);
            for (ExposureGroup match : matchingParents) {
                if ("Same Alignment".equals(match.getType())){
                    sameAlignHit = true;
                }
                if ("Parallel".equals(match.getType())){
                    coordParHit = true;
                }
            }
        }

        DiagnosticManager.ensureDiagnostic(fSpatialScan, "SpatialScan - Same Align", fSpatialScan, Diagnostic.ERROR, "Same Alignment may not be combined with Spatial Scans.", null, sameAlignHit);
        DiagnosticManager.ensureDiagnostic(fSpatialScan, "SpatialScan - CoordPar", fSpatialScan, Diagnostic.ERROR, "Coordinated Parallels may not be combined with Spatial Scans.", null, coordParHit);
        DiagnosticManager.ensureDiagnostic(fSpatialScan, "SpatialScan - PurePar", fSpatialScan, Diagnostic.ERROR, "Spatial Scan exposures are not permitted on pure parallels.", null, purePar);
    }

    @CosiConstraint(priority = 20)
    public void checkOneScanlineIfFastFgs() {
        // If :
        // - FGS, not gyro, is taking care of guide star tracking AND 
        // - the scan rate is 1 or higher AND 
        // - the number of scan lines is specified and not equal to 1
        // -THEN : diagnostic
        
        final boolean lFgsOnly = !isGyroMode();
        // A rate up to MAXRATE_FINE is accepted, but from 1.0 upward FGS scans must keep the line
        // count unset or at 1.
        final boolean lHighRate = (getRate() != null) && (getRate() >= 1.0);
        final boolean lMultipleLinesAreSelected = (getNumLines() != null) && (getNumLines() != 1);
    
        final boolean violation = lFgsOnly && lHighRate && lMultipleLinesAreSelected;
       
        DiagnosticManager.ensureDiagnostic(fSpatialScanNumLines, "SpatialScan - 1 line if fast FGS", fSpatialScan, Diagnostic.ERROR,
                "Number of scan lines must be 1 when using FGS (explicitly or by default) with Scan rate >= 1 arcsec/sec.", null, violation);
    }

    @CosiConstraint(priority = 20)
    public void checkReverseInMultilineScan(){
        boolean reverse = ScanDirection.REVERSE.toString().equals(fSpatialScanDirection.get());
        // Reads the fields directly rather than the getters, so the check does not depend on the
        // flag.
        boolean numLines = fSpatialScanLineSeparation.get() != null || fSpatialScanNumLines.get() != null;
        DiagnosticManager.ensureDiagnostic(fSpatialScanDirection, "No reverse for multi line scans", fSpatialScan, Diagnostic.ERROR, "Reverse is not allowed for multiline scans.", null, reverse && numLines);
    }

    /**
     * Stores a summary value of the scan parameters, or null when the scan cannot be calculated.
     */
    @CosiConstraint(priority = 40)
    public void shouldRecalculateScan() {
        // Sums rate, orient in degrees, separation in degrees or 1, line count or 1, and exposure
        // time signed by direction. Rate 0.5, orient 30, no lines and 100 s give 132.5 forward and
        // -67.5 reverse.
        final OpVisitSpecification ovs = (OpVisitSpecification) getFirstAncestor(OpVisitSpecification.class);
        // Only ERROR diagnostics on the flag field block the summary.
        final Collection<Diagnostic> errors = DiagnosticViews.toCollectionRetainingSeverities(fSpatialScan.getDiagnostics(), Severity.ERROR);
        final Angle lineSep = fSpatialScanLineSeparation.get();
        final Integer lineNum = fSpatialScanNumLines.get();
        // Null also results when exactly one of separation and line count is set, mirroring the
        // paired required rule.
        if (ovs == null
                || !fSpatialScan.get()
                || !errors.isEmpty()
                || fSpatialScanRate.get() == null
                || fSpatialScanOrient.get() == null
                || fSpatialScanDirection.get() == null
                || fExposureTime.get() == null
                || ((lineSep == null) != (lineNum == null))) {
            fScanCache.set(null);
        } else {
            final double newScanInfo =
                    fSpatialScanRate.get()
                    + fSpatialScanOrient.get().inDegrees()
                    + (lineSep == null ? 1 : lineSep.inDegrees())
                    + (lineNum == null ? 1 : lineNum)
                    + fExposureTime.get() * (fSpatialScanDirection.get().equals(ScanDirection.FORWARD.toString()) ? 1 : -1);
            fScanCache.set(newScanInfo);
        }
    }

    //Tells the orbit planner to update the trans of the visit containing this spatial scan.
    private void fireUpdateTransEvent(){
        // Clearing first makes the next getSpatialScanLines call recompute, even when this method
        // returns early.
        fCalculatedScanLines.clear();

        //Grabs the visit that contains this spatial scan.
        final VisitSpecification lVisit = ((getParent() != null) ? getParent().fVisit.get() : null);

        if (fScanCache.get() == null || lVisit == null){
            return;
        }

        // Uses the first registered SpatialScanCalculator tool; the assertion expects at least
        // one.
        final Collection<SpatialScanCalculator> orbitPlanners = AptController.getController().getToolsOfType(SpatialScanCalculator.class);
        assert !orbitPlanners.isEmpty();
        final SpatialScanCalculator lOrbitPlanner = orbitPlanners.iterator().next();

        // Queued on the Swing event thread, where the three calls run in this order: start the
        // trans, select the visit, then update it.
        SwingUtilities.invokeLater(
            new Runnable() {
                @Override
                public void run() {
                    lOrbitPlanner.startTransIfNecessary();
                    lOrbitPlanner.setVisitsForSelections(ImmutableList.of(lVisit), null, null);
                    lOrbitPlanner.updateTrans(lVisit, false);
                }
             }
        );
    }
}
