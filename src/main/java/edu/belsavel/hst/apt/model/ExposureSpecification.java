package edu.belsavel.hst.apt.model;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.apt.model.NumberedTarget;
import edu.belsavel.apt.model.OrientRange;
import edu.belsavel.apt.model.Target;
import edu.belsavel.hst.apt.io.ExportListpro;
import edu.belsavel.hst.apt.view.ExposureSpecificationFormBuilder;
import edu.belsavel.ocm.Availability;
import edu.belsavel.ocm.Instrument;
import edu.belsavel.ocm.hst.HstConstraintManager;
import edu.belsavel.tina.form.FormFactory;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedDouble;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.fields.CosiBooleanField;
import edu.belsavel.tina.model.fields.CosiConstrainedSelection;
import edu.belsavel.util.ArrayUtils;
import edu.belsavel.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.jdom2.Element;

/**
 * An exposure of a visit: its number, target (by name), instrument usage, iterations, exposure
 * time in seconds, comments, special requirements and the sub-exposures the Orbit Planner made.
 */
public class ExposureSpecification extends AbstractTinaDocumentElement {

    public static final Icon ICON = UIManager.getIcon("FileView.fileIcon");

    static {
        // Runs once, when the class is first loaded, so every exposure shares one form builder.
        FormFactory.registerFormBuilder(ExposureSpecification.class, new ExposureSpecificationFormBuilder<ExposureSpecification>());
    }

    final ConstrainedString fNumber = new ConstrainedString(this, "Number");
    private final ConstrainedString fLabel = new ConstrainedString(this, "Label");
    private final ConstrainedString fTarget = new ConstrainedString(this, "Target");
    private final InstrumentUsage fInstrumentUsage = new InstrumentUsage(this);
    /**
     * Defaults to one iteration; the legal range is 1 to 999.
     */
    private final ConstrainedInt fIterations = new ConstrainedInt(this, "No. Of Iterations", 1, 1, 999);
    /**
     * No default, so a new exposure has no time until one is entered; any non-negative number is
     * legal.
     */
    private final ConstrainedDouble fExposureTime = new ConstrainedDouble(this, "Exposure Time", null, 0, Double.MAX_VALUE);
    private final CosiBooleanField fUseDefaultTime = new CosiBooleanField(this, "Use Default Time", false);
    private final ConstrainedString fEtcRun = new ConstrainedString(this, "ETC Run #");
    private final ConstrainedString fComments = new ConstrainedString(this, "Comments");
    private final ExposureRequirements fRequirements = new ExposureRequirements();

    public ExposureSpecification() {
        this(null);
    }

    public ExposureSpecification(Element pElement) {
        // The properties are the number, label and target, then the instrument usage fields, then
        // the rest. This same array is what initializeFromDom reads and initializeDomElement
        // writes.
        setProperties((TinaField[]) ArrayUtils.addArrays(new TinaField[] { fNumber, fLabel, fTarget }, new Object[][] {
                fInstrumentUsage.getFields(), { fIterations, fExposureTime, fUseDefaultTime, fEtcRun, fComments } }));
        // The requirements are attached before the DOM is read, so they are already a child when
        // they read their own element.
        add(fRequirements, false);
        if (pElement != null) {
            initializeFromDom(pElement);
        }
        // Runs after the fields hold their loaded values, so constraints such as
        // pushExposureTimeToScan start from what was read.
        Cosi.completeInitialization(this, ExposureSpecification.class);
    }

    /** The spatial scan works out its lines from the exposure time. */
    @CosiConstraint
    private void pushExposureTimeToScan() {
        // The value is passed as it is, so a missing exposure time reaches the scan as null.
        fRequirements.getSpatialScan().setExposureTime(fExposureTime.get());
    }

    /**
     * Reads the saved fields (see {@link #writeFields}); selections take the saved text as it is,
     * since their legal values may not be known yet, and flag it once they are if it is not legal.
     */
    static void readSavedFields(Element pElement, TinaField[] pFields) {
        readFields(pElement, pFields);
        for (TinaField field : pFields) {
            // The child is found by the field name with every character other than letters,
            // digits, '_', '.' and '-' removed. For example, "No. Of Iterations" becomes
            // "No.OfIterations" and "ETC Run #" becomes "ETCRun".
            Element child = pElement.getChild(field.getName().replaceAll("[^A-Za-z0-9_.-]", ""));
            // Only selections are set again; other fields keep what readFields gave them. The
            // saved text is trimmed first.
            if (child != null && field instanceof CosiConstrainedSelection) {
                ((CosiConstrainedSelection<String>) field).setValue(child.getText().trim());
            }
        }
    }

    protected String getDomName() {
        return "Exposure";
    }

    public void initializeFromDom(Element pElement) {
        super.initializeFromDom(pElement);
        readSavedFields(pElement, getProperties());
        Element requirements = pElement.getChild("ExposureRequirements");
        if (requirements != null) {
            fRequirements.initializeFromDom(requirements);
        }
        // Each ExposureCopy element becomes a sub-exposure, in file order.
        for (Element copy : pElement.getChildren("ExposureCopy")) {
            add(new ExposureCopy(copy), true);
        }
    }

    protected void initializeDomElement(Element pElement) {
        super.initializeDomElement(pElement);
        writeFields(pElement, getProperties());
        // The children, including the requirements and every sub-exposure, follow the fields. The
        // reader finds them by element name, not by position.
        for (Object child : getChildren(ALL)) {
            pElement.addContent(((TinaDocumentElement) child).getDomElement());
        }
    }

    public String getNumber() {
        return fNumber.get();
    }

    public String getTargetName() {
        return fTarget.get();
    }

    /** True when the target named is a predefined (internal) one. */
    public boolean isPredefinedTarget() {
        return PredefinedTarget.forName(getTargetName()) != null;
    }

    public String getLabel() {
        return fLabel.get();
    }

    public String getComments() {
        return fComments.get();
    }

    /** The visit of the exposure, or null when detached. */
    public VisitSpecification getVisit() {
        return fRequirements.fVisit.get();
    }

    public String getVisitNumber() {
        VisitSpecification visit = getVisit();
        return visit == null ? null : visit.getNumber();
    }

    public Integer getNumberOfIterations() {
        return fIterations.get();
    }

    /** The exposure time in seconds; not specified when not given. */
    public HstTime getExposureTime() {
        // Built even when no time is set; a null value stands for "not specified".
        return new HstTime(fExposureTime.get(), HstTime.SECS);
    }

    public InstrumentParameters getOptionalParameters() {
        return fInstrumentUsage.getOptionalParameters();
    }

    /** AFTER BY: the least time after the previous primary exposure; null when not given. */
    public HstTime getAfterByStart() {
        return fRequirements.getAfterByStart();
    }

    /** AFTER BY ... TO: the most time after the previous primary exposure; null when not given. */
    public HstTime getAfterByEnd() {
        return fRequirements.getAfterByEnd();
    }

    /** The proposal's target of that name, or null. */
    public Target getTarget() {
        String name = getTargetName();
        // With no name, or outside a document, there is nothing to look the target up in.
        if (name == null || getTinaDocument() == null) {
            return null;
        }
        // A numbered target wins over a predefined one of the same name, and the first match is
        // returned.
        for (NumberedTarget target : getTinaDocument().getChildren(NumberedTarget.class)) {
            if (name.equals(target.getName())) {
                return target;
            }
        }
        return PredefinedTarget.forName(name);
    }

    /** True when SPEC COM (Special Commanding) is asked for. */
    public boolean getSpecCom() {
        return fRequirements.getSpecCom();
    }

    public List<Qasistates> getQasistates() {
        return fRequirements.getQasistates();
    }

    public List<Qesiparm> getQesiparms() {
        return fRequirements.getQesiparms();
    }

    public List<Qelogsheet> getQelogsheet() {
        return fRequirements.getQelogsheet();
    }

    /** True for the detectors that bright objects can harm: the STIS MAMAs, COS and the ACS SBC. */
    public boolean hasBrightObjectHealthAndSafetyConcern() {
        String config = getConfig();
        // Matches any configuration ending in "-MAMA", any beginning with "COS/", and exactly
        // "ACS/SBC".
        return config != null && (config.endsWith("-MAMA") || config.startsWith("COS/") || config.equals("ACS/SBC"));
    }

    /** True when the target is outside the instrument (not a lamp or detector frame). */
    public boolean isExternalTarget() {
        return getTarget() != null && !(getTarget() instanceof PredefinedTarget.InternalPredefinedTarget);
    }

    /** True for a WFC3 exposure of the DEUTERIUM lamp, which WFC3 runs at high current. */
    public boolean isWFC3DeuteriumHigh() {
        return "WFC3".equals(getInstrument()) && getTarget() == PredefinedTarget.DEUTERIUM;
    }

    /** The instrument: the configuration up to its first "/" ("WFC3" for "WFC3/UVIS"). */
    public String getInstrument() {
        return fInstrumentUsage.getInstrument();
    }

    public String getConfig() {
        return fInstrumentUsage.fConfig.get();
    }

    public String getOpmode() {
        return fInstrumentUsage.fMode.get();
    }

    public String getAperture() {
        return fInstrumentUsage.fAperture.get();
    }

    /** The first spectral element, of a list such as "F606W,POL0V". */
    public String getSpectralElement() {
        return getSpectralElementPart(0);
    }

    /** The second spectral element, or null. */
    public String getSpectralElement2() {
        return getSpectralElementPart(1);
    }

    private String getSpectralElementPart(int pIndex) {
        // The joined text uses ", ", so each part is trimmed. Empty text splits into one empty
        // part, which gives null.
        String[] parts = getSpectralElementsAsString().split(",");
        return pIndex < parts.length && parts[pIndex].trim().length() > 0 ? parts[pIndex].trim() : null;
    }

    /** The spectral elements as ", "-separated text. */
    String getSpectralElementsAsString() {
        // Commas in the element list become ", ", so "F606W,POL0V" reads "F606W, POL0V". The
        // polarizer and crossed filter are then added if set.
        StringBuffer text = new StringBuffer(fInstrumentUsage.fSpectralElement.getValueAsString().replace(",", ", "));
        for (TinaField second : new TinaField[] { fInstrumentUsage.fPolarizer, fInstrumentUsage.fCrossedFilter }) {
            if (second.isSpecified()) {
                // A separator is added only after earlier text, so a polarizer with no other
                // element has no leading comma.
                text.append(text.length() > 0 ? ", " : "").append(second.getValueAsString());
            }
        }
        return text.toString();
    }

    public String getWavelength() {
        return fInstrumentUsage.fWavelength.getValueAsString();
    }

    public InstrumentUsage getInstrumentUsage() {
        return fInstrumentUsage;
    }

    /** True when PCS MODE Gyro is asked for; guiding is on guide stars (FGS) by default. */
    public boolean isGyroMode() {
        return ExposureRequirements.PCS_GYRO.equals(fRequirements.fPcsMode.get());
    }

    /** The availability the proposal uses its options at (its Phase 2 availability), or null outside a proposal. */
    public Availability getAvailability() {
        HSTProposalSpecification proposal = (HSTProposalSpecification) getTinaDocument();
        String availability = proposal == null ? null : proposal.getProposalInformation().getPhase2Information().getTemporaryAvailability();
        return availability == null ? null : Availability.valueOf(availability);
    }

    /** The value of the optional parameter of that name, or null. */
    public Object getOptionalParameterByName(String pName) {
        for (InstrumentParameter parameter : fInstrumentUsage.getOptionalParameters().get()) {
            if (parameter.getName().equals(pName)) {
                return parameter.getValue();
            }
        }
        return null;
    }

    /** True when CR-SPLIT splits the exposure in two or more parts. */
    public boolean hasCrSplits() {
        String split = (String) getOptionalParameterByName("CR-SPLIT");
        // "NO" in any case, or "1", means no split; every other value counts as a split. The value
        // is cast to String.
        return split != null && !split.equalsIgnoreCase("NO") && !split.equals("1");
    }

    /** True when the exposure belongs to a pure-parallel observation. */
    public boolean getPureParallel() {
        return getFirstAncestor(PureParallelObservation.class) != null;
    }

    public ExposureRequirements getSpecialRequirements() {
        return fRequirements;
    }

    public List<ExposureCopy> getExposureCopies() {
        return getChildren(ExposureCopy.class);
    }

    public boolean isUsingDefaultExpTime() {
        return Boolean.TRUE.equals(fUseDefaultTime.get());
    }

    /** The wavelength as a number (of a text such as "6563" or "6563 A"); null when it is not one. */
    public Double getWavelengthAsDouble() {
        try {
            // Only the first word is parsed, so "6563 A" gives 6563.0. Blank text fails to parse
            // and gives null.
            return Double.valueOf(getWavelength().trim().split("\\s+")[0]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The sub-exposures, as getExposureCopies. */
    public List getSubExposures() {
        return getExposureCopies();
    }

    /** The exposure that SAME POS AS names, or null. */
    public ExposureSpecification getSamePosAsExpSpec() {
        return fRequirements.getSamePosAs();
    }

    /** The parallel exposure group that the exposure is in, or null. */
    public ExposureGroup getParallelGroup() {
        return getGroup(ExposureGroup.PARALLEL);
    }

    /** The innermost enclosing exposure group of that type, or null. */
    private ExposureGroup getGroup(String pType) {
        // Climbs only through consecutive enclosing groups, innermost first, and stops at the
        // first ancestor that is not a group.
        for (TinaDocumentElement e = getParent(); e instanceof ExposureGroup; e = e.getParent()) {
            if (((ExposureGroup) e).getType() == pType) {
                return (ExposureGroup) e;
            }
        }
        return null;
    }

    /** True for the first primary exposure of a parallel group. */
    public boolean isFirstPrimary() {
        return getParallelGroup() != null && getParallelGroup().getPrimaryParallelExposure() == this;
    }

    /** True for a parallel (not primary) exposure of a parallel group. */
    public boolean isParallel() {
        return getParallelGroup() != null && getParallelGroup().getParallelParallelExposures().contains(this);
    }

    /** True for a primary (not parallel) exposure of a parallel group. */
    public boolean isPrimaryParallel() {
        return getParallelGroup() != null && getParallelGroup().getPrimaryParallelExposures().contains(this);
    }

    /** True for an exposure of a non-interruptible sequence. */
    public boolean isNonInterruptible() {
        return getGroup(ExposureGroup.NON_INTERRUPTIBLE) != null;
    }

    /** The nearest earlier exposure of the visit that is not a parallel one, or null. */
    public ExposureSpecification findPreviousPrimaryExposure() {
        ExposureSpecification previous = null;
        // A detached exposure walks an empty list and gets null.
        for (ExposureSpecification exposure : getVisit() == null ? new ArrayList<ExposureSpecification>() : getVisit().getExposures()) {
            if (exposure == this) {
                break;
            }
            // Parallel exposures are passed over, so previous keeps the last primary exposure seen
            // before this one.
            previous = exposure.isParallel() ? previous : exposure;
        }
        return previous;
    }

    /** The ORIENT ranges that apply to the exposure: its visit's (ORIENT is a visit requirement); none with pOwnOnly. */
    public List<OrientRange> getOrientRanges(boolean pOwnOnly) {
        // With pOwnOnly the list is always empty, since an exposure carries no ORIENT of its own.
        return pOwnOnly || getVisit() == null ? new ArrayList<OrientRange>() : getVisit().getOrientRanges();
    }

    static String formatSeconds(double pSeconds) {
        // Shows up to three decimals and drops trailing zeros: 12.5 gives "12.5 S" and 1200.0
        // gives "1200 S".
        return new DecimalFormat("0.###").format(pSeconds) + " S";
    }

    /**
     * Writes the exposure's row of the listing's Exposures table, then its comments. The group
     * requirements passed in (those of the groups that begin here, or null) join its own.
     */
    public void listproFileWriter(ExportListpro pOut, List pGroupRequirements) throws IOException {
        Double time = fExposureTime.get();
        Integer iterations = fIterations.get();
        String timeText = "";
        if (time != null) {
            timeText = formatSeconds(time);
            // The total is shown only for more than one iteration: 300 s with 4 iterations gives
            // "300 S (1200 S)".
            if (iterations != null && iterations > 1) {
                timeText += " (" + formatSeconds(time * iterations) + ")";
            }
        }
        // The requirements are joined by line breaks here, but by "; " in the .prop file.
        String[] columns = { fNumber.getValueAsString(), fTarget.getValueAsString(), fInstrumentUsage.fConfig.getValueAsString(),
                fInstrumentUsage.fMode.getValueAsString(), fInstrumentUsage.fAperture.getValueAsString(), getSpectralElementsAsString(),
                getWavelength(), fInstrumentUsage.getOptionalParameters().getInstrumentParametersAsString().replace(",", ", "),
                fIterations.getValueAsString(), timeText, String.join("\n", fRequirements.getRequirementsAsStrings(pGroupRequirements)) };
        // There is one width for each of the eleven columns, in the same order, so adding a column
        // means adding a width.
        StringBuffer text = StringUtils.getColumnatedStrings(columns, new int[] { 4, 11, 8, 7, 9, 8, 7, 30, 3, 10, 24 });
        if (fComments.isSpecified()) {
            // The comments go on a row of their own: an empty number column, then the label, then
            // up to 100 characters.
            text.append(StringUtils.getColumnatedStrings(new String[] { "", "Comments:", fComments.get() }, new int[] { 4, 9, 100 }));
        }
        pOut.write(text.toString());
    }

    /**
     * Writes the exposure's block of the .prop file, a "Label: value" line per field; the group
     * requirements passed in join its own, and with pWriteSubExposures its sub-exposures follow.
     */
    public void propFileWriter(Writer pOut, List pGroupRequirements, boolean pWriteSubExposures) throws IOException {
        Double time = fExposureTime.get();
        // Time_Per_Exposure is the time of one iteration, with no total. The optional parameters
        // are written without the extra space after commas.
        String[][] lines = { { "Exposure_Number", fNumber.getValueAsString() }, { "Label", fLabel.getValueAsString() },
                { "Target_Name", fTarget.getValueAsString() }, { "Config", fInstrumentUsage.fConfig.getValueAsString() },
                { "Opmode", fInstrumentUsage.fMode.getValueAsString() }, { "Aperture", fInstrumentUsage.fAperture.getValueAsString() },
                { "Sp_Element", getSpectralElementsAsString() }, { "Wavelength", getWavelength() },
                { "Optional_Parameters", fInstrumentUsage.getOptionalParameters().getInstrumentParametersAsString() },
                { "Number_of_Iterations", fIterations.getValueAsString() }, { "Time_Per_Exposure", time == null ? "" : formatSeconds(time) },
                { "Special_Requirements", String.join("; ", fRequirements.getRequirementsAsStrings(pGroupRequirements)) },
                { "Comments", fComments.getValueAsString() } };
        for (String[] line : lines) {
            // "%22s" right-aligns each label in 22 characters. The longest labels,
            // "Number_of_Iterations" and "Special_Requirements", have 20, so every colon lines up.
            pOut.write(String.format("%22s: %s\n", line[0], line[1]));
        }
        if (pWriteSubExposures) {
            for (ExposureCopy copy : getExposureCopies()) {
                copy.propFileWriter(pOut);
            }
        }
    }

    /** A short name for reports, such as "Exposure 1.2" (visit 1, exposure 2). */
    public String getNameForDiagnostic() {
        VisitSpecification visit = getVisit();
        // A detached exposure gives just "Exposure 2", with no visit prefix.
        return "Exposure " + (visit == null ? "" : visit.getNumber() + ".") + fNumber.getValueAsString();
    }

    /** True unless the visit's edit lock, which switches all its fields, is on. */
    public boolean isEditable() {
        return fNumber.isEditable();
    }

    /** Config and Mode may change only while no optional parameters are set. */
    public boolean isConfigEditable() {
        // Setting any optional parameter locks the config and mode.
        return !fInstrumentUsage.getOptionalParameters().isSpecified();
    }

    public void setConfigModeEditable(boolean pEditable) {
        fInstrumentUsage.fConfig.setEditable(pEditable);
        fInstrumentUsage.fMode.setEditable(pEditable);
    }

    /** The exposure time of a MULTIACCUM exposure, or null in other modes. */
    public HstTime getMultiAccumExposureTime() {
        return "MULTIACCUM".equals(getOpmode()) ? getExposureTime() : null;
    }

    /** The exposure time times the iterations, in seconds. */
    public double getActualTotalExposureTimeInSeconds() {
        Double time = fExposureTime.get();
        Integer iterations = fIterations.get();
        // A missing time counts as 0 and missing iterations as 1: 300 s times 4 gives 1200.
        return time == null ? 0 : time * (iterations == null ? 1 : iterations);
    }

    public String getActualTotalExposureTimeInSecondsAsString() {
        return new DecimalFormat("0.###").format(getActualTotalExposureTimeInSeconds());
    }

    /** Lists the optional parameters that the chosen config allows in that field's tool tip. */
    public void checkHelpChangedForOptionalParams() {
        Instrument.Config config = HstConstraintManager.getInstance().getConfig(getConfig());
        // An unknown configuration clears the tool tip.
        fInstrumentUsage.getOptionalParameters().setToolTipText(config == null ? null
                : "Optional parameters of " + config.getName() + ": " + String.join(", ", config.getLegalValues("Optional Parameters")));
    }

    public String getTypeName() {
        return "Exposure";
    }

    public String toString() {
        return "Exposure " + fNumber.getValueAsString();
    }
}
