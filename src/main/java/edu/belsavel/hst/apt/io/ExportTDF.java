/*
 * Writes an HSTProposalSpecification to a TDF text file built from Lisp-style forms such as
 * (define-proposal ...), each holding keyword and value pairs. exportTDF clears the per-run state
 * and opens a FileWriter kept in fWriter. It then writes a header, an RPS stamp, the proposal
 * forms and a closing End-RPS-File form, and closes the writer in a finally block. While visits
 * and exposures are written, timed visits, same-position exposures and after-by exposures are
 * collected in Vector fields; later passes turn these into exp-window and exp-link forms, so
 * writeVisits must run before writeExpWindows and writeExpLinks. Every value goes through
 * writeLispKeyword, which skips nulls, quotes and escapes strings, and writes booleans as t or
 * nil.
 */
package edu.belsavel.hst.apt.io;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.model.Angles;
import edu.belsavel.apt.model.CosiBetween;
import edu.belsavel.apt.model.EquatorialPosition;
import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.apt.model.GenericTarget;
import edu.belsavel.apt.model.NumberedTarget;
import edu.belsavel.apt.model.OffsetPosition;
import edu.belsavel.apt.model.OrientRange;
import edu.belsavel.apt.model.PrincipalInvestigator;
import edu.belsavel.apt.model.RegionPosition;
import edu.belsavel.apt.model.SolarSystemTarget;
import edu.belsavel.apt.model.Target;
import edu.belsavel.apt.model.TargetPosition;
import edu.belsavel.apt.model.solarsystem.AngularDiameterWindow;
import edu.belsavel.apt.model.solarsystem.AngularSeparationWindow;
import edu.belsavel.apt.model.solarsystem.AngularVelocityWindow;
import edu.belsavel.apt.model.solarsystem.AsteroidSpecification;
import edu.belsavel.apt.model.solarsystem.CentralMeridianLongitudeWindow;
import edu.belsavel.apt.model.solarsystem.CometSpecification;
import edu.belsavel.apt.model.solarsystem.EclipseWindow;
import edu.belsavel.apt.model.solarsystem.MagnetoOrTorusSpecification;
import edu.belsavel.apt.model.solarsystem.MovingTargetSpecification;
import edu.belsavel.apt.model.solarsystem.ObservingWindowSpec;
import edu.belsavel.apt.model.solarsystem.OccultationWindow;
import edu.belsavel.apt.model.solarsystem.OrbitalLongitudeWindow;
import edu.belsavel.apt.model.solarsystem.PlanetocentricSpecification;
import edu.belsavel.apt.model.solarsystem.PlanetographicSpecification;
import edu.belsavel.apt.model.solarsystem.PositionAngleSpecification;
import edu.belsavel.apt.model.solarsystem.RadialVelocityWindow;
import edu.belsavel.apt.model.solarsystem.RangeWindow;
import edu.belsavel.apt.model.solarsystem.SatelliteSpecification;
import edu.belsavel.apt.model.solarsystem.SolarPhaseWindow;
import edu.belsavel.apt.model.solarsystem.StandardTargetSpecification;
import edu.belsavel.apt.model.solarsystem.TransitWindow;
import edu.belsavel.hst.apt.model.ExposureCopy;
import edu.belsavel.hst.apt.model.ExposureGroup;
import edu.belsavel.hst.apt.model.ExposureRequirements;
import edu.belsavel.hst.apt.model.ExposureSpecification;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.HstFluxInformation;
import edu.belsavel.hst.apt.model.HstPatternSpecification;
import edu.belsavel.hst.apt.model.HstTime;
import edu.belsavel.hst.apt.model.InstrumentParameter;
import edu.belsavel.hst.apt.model.PredefinedTarget;
import edu.belsavel.hst.apt.model.PureParallelOpportunity;
import edu.belsavel.hst.apt.model.Qasistates;
import edu.belsavel.hst.apt.model.Qelogsheet;
import edu.belsavel.hst.apt.model.Qesiparm;
import edu.belsavel.hst.apt.model.SpatialScan;
import edu.belsavel.hst.apt.model.VisitRequirements;
import edu.belsavel.hst.apt.model.VisitSpecification;
import edu.belsavel.hst.apt.model.solarsystem.HstSolarSystemTarget;
import edu.belsavel.tina.TinaConstants;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaExportAction;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.astropos.Ap_AppInit;
import edu.belsavel.util.astropos.J2000Position;
import edu.belsavel.util.coords.Coords;
import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.diagnostics.DiagnosticViews;
import edu.belsavel.util.diagnostics.Severities;
import edu.belsavel.util.diagnostics.Severity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * An export action tied to one proposal. The counters and collected lists are instance fields that
 * exportTDF resets at the start of each run, so one instance handles one export at a time.
 */
public class ExportTDF extends TinaExportAction {

    ////////////
    // fields //
    ////////////

    private static final String EXPORT_TDF = "tdf";
    // The HstProposal to export
    private HSTProposalSpecification fProposal = null;
    /**
     * Open only while exportTDF runs. Outside that window write() does nothing, so calls made
     * before or after an export produce no output and no error.
     */
    private FileWriter fWriter = null;
    /**
     * Numbers the PATTERN set ids. It is pre-incremented before use, so the first pattern group
     * written gets PATTERN001.
     */
    private int fPatternCounter = 0;
    /**
     * One counter shared by every non-pattern set type. A SEQ group followed by a same-alignment
     * group therefore gets SEQ001 and then SAMEAL002, not SAMEAL001.
     */
    private int fSetCounter = 0;
    /**
     * Filled by writeExposure with exposures whose getSamePosAsExpSpec is non-null, and drained by
     * writeExpLinks after all visits are written.
     */
    private Vector<ExposureSpecification> fSamePosExposures = new Vector<ExposureSpecification>();

    /**
     * Filled by writeExposure with exposures that have an after-by start time. writeExpLinks links
     * each one to its previous primary exposure.
     */
    private Vector<ExposureSpecification> fAfterByExposures = new Vector<ExposureSpecification>();
    /**
     * Visits that have an after, before or between requirement, as tested by hasTimingSR. They are
     * queued during writeVisit and consumed by writeExpWindows.
     */
    private Vector<VisitSpecification> fTimingVisits = new Vector<VisitSpecification>();

    ///////////////
    // constants //
    ///////////////

    private static final long UT_MIDDLE_SECONDS = 2208988800L;

    /**
     * typeForTDF returns this exact field for non-interruptible groups, and writeExpSet compares
     * against it with ==. A type string only counts as SEQ when it came from this field.
     */
    protected final String SEQ = "SEQ";
    protected final String PATTERN = "PATTERN";
    protected final String PARALLEL = "PARALLEL";
    /**
     * Set-type codes that typeForTDF substitutes for the same-alignment, same-obset and
     * same-guide-star group type names. They are also used as set-id prefixes.
     */
    protected final String SAMEAL = "SAMEAL";
    protected final String SAMEOB = "SAMEOB";
    protected final String SAMEGS = "SAMEGS";

    /**
     * Severities considered for the :status letter, ordered from lowest to highest rank.
     * diagnosticSeverityLetter ignores any severity not in this list.
     */
    private static final List<Severity> TDF_SEVERITY_LIST = Lists.newArrayList(Severity.INFORMATION, Severity.WARNING, Severity.ERROR, Severity.HEALTHSAFETY);
    /**
     * Ranks severities by their position in TDF_SEVERITY_LIST, so max picks HEALTHSAFETY over
     * ERROR over WARNING over INFORMATION. An explicit ordering rejects values it was not given,
     * which is why callers first retain only listed severities.
     */
    private static final Ordering<Severity> TDF_SEVERITY_ORDERING = Ordering.<Severity>explicit(TDF_SEVERITY_LIST);
    /**
     * Drops diagnostics whose source name equals either planner name tested below. The status
     * letter and every diagnostic count in the TDF are therefore computed without them.
     */
    private static final Predicate<Diagnostic> FILTER_OP_AND_VP_DIAGS = new com.google.common.base.Predicate<Diagnostic>()
    {
        @Override
        public boolean apply(Diagnostic diagnostic)
        {
            // The equals calls are made on the literals, so a diagnostic with a null source name
            // passes the filter and is kept.
            String diagnosticSourceName = DiagnosticViews.getDiagnosticSourceName(diagnostic);
            return !"Orbit Planner".equals(diagnosticSourceName) && !"Visit Planner".equals(diagnosticSourceName);
        }
    };

    ////////////////////
    // initialization //
    ////////////////////

    /**
     * Creates an <code>ExportTDF</code> to export the specified
     * <code>HSTProposalSpecification</code> as a TDF file.
     * 
     * @param proposal The <code>HSTProposalSpecification</code> to be exported.
     */
    public ExportTDF(HSTProposalSpecification proposal) {
        // The default menu label. The second constructor lets a caller supply a different label
        // for the same export.
        super("Export TDF [.tdf]...");
        fProposal = proposal;
    }

    public ExportTDF(HSTProposalSpecification proposal, String label) {
        super(label);
        fProposal = proposal;
    }

    //////////////////////////////
    // TinaExportAction methods //
    //////////////////////////////

    @Override
    protected TinaDocument getDocument() {
        // The proposal is the document this action exports. The same object supplies every value
        // written by the methods below.
        return fProposal;
    }

    /**
     * Returns the written file on success, or null when an IOException stops the export.
     */
    public File exportFile(File file) {
        return exportTDF(file);
    }

    /**
     * The file type identifier, "tdf", reported for this export action.
     */
    public String getType() {
        return EXPORT_TDF;
    }

    //////////////
    // overview //
    //////////////

    protected void reset() {
        // Clears all state carried between runs. Without it, a second export from the same
        // instance would repeat the previous run's link and window forms and continue its set
        // numbering.
        fPatternCounter = 0;
        fSetCounter = 0;
        fSamePosExposures.clear();
        fAfterByExposures.clear();
        fTimingVisits.clear();
    }

    protected File exportTDF(File file) {
        reset();

        try {
            try {
                // FileWriter truncates any existing file and uses the platform default character
                // encoding.
                fWriter = new FileWriter(file);

                // The order here fixes the file layout: header comment, RPS stamp, all proposal
                // forms, then the end marker.
                writeHeader();
                writeRpsStamp(file);

                writeProposal();

                writeEndRpsFile();
            } finally {
                // The finally block closes the writer even when a write throws, then nulls the
                // field so that later write calls do nothing.
                if (fWriter != null) {
                    fWriter.close();
                }
                fWriter = null;
            }
        } catch (IOException ex) {
            // Only IOException is caught. A file that was partly written stays on disk and the
            // caller receives null; runtime exceptions still propagate, after the writer has been
            // closed.
            ex.printStackTrace();
            return null;
        }

        return file;
    }

    protected void writeHeader() throws IOException {
        // The standard header is emitted with ";;;" as its line prefix, which makes it a comment
        // block in Lisp syntax.
        write(AptController.getStandardHeaderString(";;;"));
    }

    protected void writeRpsStamp(File selFile) throws IOException {
        // The stamp form records the proposal id, the run time, the subsystem, the application
        // version and the bare file name without its directory.
        write("\n(RPS-Stamp");

        writeLispKeyword(":proposal", fProposal.getPhase2ID());
        // Milliseconds are divided by 1000 and rounded to the nearest second before the constant
        // is added. For example, 1,500 ms becomes 1.5, rounds to 2, and gives 2 + 2208988800 =
        // 2208988802.
        writeLispKeyword(":absolute-time", Math.round(Calendar.getInstance().getTimeInMillis() / 1000D) + UT_MIDDLE_SECONDS);
        writeLispKeyword(":sub-system", "APT");
        writeLispKeyword(":version", AptController.getApplicationShortVersionString());
        writeLispKeyword(":file-name", selFile.getName());

        write("\n)");
    }

    protected void writeProposal() throws IOException {
        // The proposal form holds header-level values. Each later form is written as a separate
        // top-level form after it closes.
        write("\n\n(define-proposal");
        writeLispKeyword(":id", fProposal.getPhase2ID());
        // Passing false writes the value unquoted, as a bare Lisp token.
        writeLispKeyword(":proposal-version", AptController.getProposalLibraryVersion(), false);
        writeLispKeyword(":title", fProposal.getProposalInformation().getTitle());
        writeLispKeyword(":proposal-type", tdfProposalType());
        writeLispKeyword(":cycle", fProposal.getProposalCycle(), false);
        // Tabs and newlines in the abstract become spaces. Because replaceNull is false, a null
        // abstract stays null and the keyword is left out.
        writeLispKeyword(":abstract", replaceCR(fProposal.getProposalInformation().getAbstract(), false));
        writeLispKeyword(":pp-version", AptController.getApplicationVersionString());
        // Run date and time use the default time zone. The date has a two-digit year, and the time
        // uses a 24-hour clock with no leading zero on the hour, for example 9:05:07.
        writeLispKeyword(":pp-run-date", (new SimpleDateFormat("MM/dd/yy")).format(Calendar.getInstance().getTime()));
        writeLispKeyword(":pp-run-time", (new SimpleDateFormat("H:mm:ss")).format(Calendar.getInstance().getTime()));
        // children is false here, so only diagnostics attached directly to the proposal are
        // counted, not those of its visits or targets.
        writeDiagnostickeywords(fProposal, false);
        
        write("\n)");

        // The forms follow in a fixed order. writeVisits fills fTimingVisits, fSamePosExposures
        // and fAfterByExposures, which writeExpWindows and writeExpLinks then read, so these calls
        // must not be reordered.
        writePrincipalInvestigator(fProposal.getProposalInformation().getPrincipalInvestigator());
        writeTargets();
        writeVisits();
        writeExpWindows();
        writeExpLinks();
        writeGroups();
        writePatterns();
    }

    /**
     * Pure-parallel proposals get "/PAR" appended to their type, so a type X is written as
     * "X/PAR". All other proposals keep the plain type.
     */
    protected String tdfProposalType() {
        if (fProposal.getProposalInformation().getPureParallelProposal()) {
            return fProposal.getProposalType() + "/PAR";
        } else {
            return fProposal.getProposalType();
        }
    }

    protected void writePrincipalInvestigator(PrincipalInvestigator pi) throws IOException {
        // Any name part or institution that is null is left out, because writeLispKeyword skips
        // null values.
        write("\n\n(define-principal-investigator");
        writeLispKeyword(":id", fProposal.getPhase2ID());
        writeLispKeyword(":fname", pi.getFirstName());
        writeLispKeyword(":lname", pi.getLastName());
        writeLispKeyword(":mi", pi.getMiddleInitial());
        writeLispKeyword(":institution", pi.getInstitution());
        write("\n)");
    }

    protected void writeTargets() throws IOException {
        // The list returned by getNumberedTargets is sorted in place by target number before
        // writing, so targets appear in ascending number order.
        List<NumberedTarget> targets = fProposal.getTargets().getNumberedTargets();
        Collections.sort(targets, new Comparator<NumberedTarget>() {
            @Override
            public int compare(NumberedTarget o1, NumberedTarget o2) {
                // Numbers are compared through their own compareTo, so every target must have a
                // non-null number.
                return o1.getNumber().compareTo(o2.getNumber());
            }
        });
        for (NumberedTarget target : targets) {
            writeTarget(target);
        }
    }

    /**
     * Opens define-target and writes the keywords common to all targets. The type-specific writer
     * then appends its keywords and writes the closing parenthesis, and the flux form follows as a
     * separate top-level form.
     */
    protected void writeTarget(NumberedTarget target) throws IOException {
        write("\n\n(define-target");
        writeLispKeyword(":id", fProposal.getPhase2ID());
        writeLispKeyword(":targname", target.getName());
        // The target number gets a fixed ".000" suffix, so target 7 is written as "7.000".
        writeLispKeyword(":number", target.getNumber() + ".000");
        writeLispKeyword(":descrip", formatDescription(target));

        // replaceNull is true, so a missing comment is written as an empty string and the keyword
        // is always present.
        writeLispKeyword(":comments", replaceCR(target.getComment(), true));

        // The flux information is cast to HstFluxInformation. A null fluxes string is written as
        // "" so the keyword always appears.
        String otherFluxes = ((HstFluxInformation) target.getFluxInformation()).getFluxes();
        writeLispKeyword(":other-fluxes", otherFluxes == null ? "" : otherFluxes);

        // children is true, so the status letter and counts include diagnostics from the target's
        // child elements.
        writeDiagnostickeywords(target, true);

        if (target instanceof FixedTarget) {
            writeFixedTarget((FixedTarget) target);
        } else if (target instanceof GenericTarget) {
            writeGenericTarget((GenericTarget) target);
        } else if (target instanceof SolarSystemTarget) {
            writeSolarSystemTarget((HstSolarSystemTarget) target);
        }

        writeTargetFlux(target);
    }

    /**
     * Solar system targets use their keyword and text description joined by "; ". Other targets
     * start with their category and add each description entry after a bare ";" with no space, so
     * category CAT with entries A and B gives "CAT;A;B".
     */
    protected String formatDescription(NumberedTarget target) {
        String description = "";

        if (target instanceof SolarSystemTarget) {
            description = ((SolarSystemTarget) target).getKeyword() + "; " + ((SolarSystemTarget) target).getSSTextDescription();
        } else {
            description = target.getCategory();
            for (Iterator i = target.getDescription().iterator(); i.hasNext();) {
                description += ";" + i.next();
            }
        }
        return description;
    }

    protected void writeFixedTarget(FixedTarget target) throws IOException {
        // Builds a quoted Lisp list of aliases. The first alias is quoted whenever it is non-null,
        // and the second only when notBlank. First alias M1 with a blank second gives '("M1"), and
        // two nulls give '().
        String alias = target.getAlternateName1();
        String aliases = "'(" + (alias == null ? "" : "\"" + alias + "\"");
        if (notBlank(target.getAlternateName2())) {
            aliases += " \"" + target.getAlternateName2() + "\"";
        }
        aliases += ")";
        // false writes the list as a literal form rather than as a quoted string.
        writeLispKeyword(":alias", aliases, false);

        writeLispKeyword(":type", "F");
        // Redshift and radial velocity each write a Y flag and their value only when set. notBlank
        // treats both null and the empty string as unset.
        if (notBlank(target.getRedshift())) {
            writeLispKeyword(":given-z?", "Y");
            writeLispKeyword(":redshift", target.getRedshift());
        }
        if (notBlank(target.getRadialVelocity())) {
            writeLispKeyword(":given-rv?", "Y");
            writeLispKeyword(":rad-vel", target.getRadialVelocity());
        }

        TargetPosition pos = target.getPosition();
        // Resolving fills the RA, DEC, cos_dec and uncertainty fields that writePosition and the
        // later calls read, so it must happen before any of them.
        pos.resolvePosition(null, null);

        writePosition(pos);
        // The equinox is always written as J2000, whatever position type the target has.
        writeLispKeyword(":equinox", "J2000");

        // For an offset position, the reference frame and proper motion come from the parent fixed
        // target's resolved position. The RA and DEC offsets of this target follow.
        if (pos instanceof OffsetPosition) {
            FixedTarget refTarget = ((OffsetPosition) pos).getTarget();
            if (notBlank(refTarget)) {
                TargetPosition refPos = refTarget.getPosition();
                refPos.resolvePosition(null, null);
                writeReferenceFrame(refPos);
                writeProperMotionValues(refTarget, refPos);
                writeLispKeyword(":parent-targ", refTarget.getName());
            }
            // The RA offset is read from the out_ra_off field filled during resolution. The DEC
            // offset comes from its getter in degrees.
            writeLispKeyword(":RA-offset", pos.out_ra_off);
            writeLispKeyword(":DEC-offset", ((OffsetPosition) pos).getDecOffDegrees());
        } else {
            writeReferenceFrame(pos);
            writeProperMotionValues(target, pos);
        }

        // The computed position and region keywords are written last. Only after them does
        // define-target close.
        writeComputedPosition(pos);

        write("\n)");
    }

    /**
     * A frame flagged as other is written as OTHER_SOURCE, with the frame's own name uppercased in
     * :other-source. A named standard frame is uppercased directly. The plate id is written
     * whenever it is non-null, even when no frame is set.
     */
    protected void writeReferenceFrame(TargetPosition pos) throws IOException {
        if (notBlank(pos.getReferenceFrame())) {
            if (pos.isOtherReferenceFrame()) {
                writeLispKeyword(":reference-frame", "OTHER_SOURCE");
                writeLispKeyword(":other-source", pos.getReferenceFrame().toUpperCase());
            } else {
                writeLispKeyword(":reference-frame", pos.getReferenceFrame().toUpperCase());
            }
        }
        writeLispKeyword(":plate-id", pos.getPlateId());
    }

    protected void writeProperMotionValues(FixedTarget target, TargetPosition pos) throws IOException {
        // RA proper motion is multiplied by 15 and by cos_dec, then divided by 3600. For example,
        // 2 with cos_dec 0.5 gives 2*15*0.5/3600 ≈ 0.0041667. The ternary is promoted to double,
        // so a null value is written as 0.0.
        writeLispKeyword(":proper-motion-RA", target.getRAPM() == null ? 0 : target.getRAPM() * 15 * pos.cos_dec / 3600);
        // DEC proper motion is divided by 3600, so 36 becomes 0.01. A null value is written as
        // 0.0.
        writeLispKeyword(":proper-motion-DEC", target.getDecPM() == null ? 0 : target.getDecPM() / 3600);
        // The epoch is prefixed with "J". A null epoch is written as an empty quoted string rather
        // than left out.
        writeLispKeyword(":epoch", target.getEpoch() == null ? "" : "J" + target.getEpoch());
        writeLispKeyword(":parallax ", target.getParallax() == null ? 0d : target.getParallax());
    }

    /**
     * The instanceof tests run in this order, so a position that matches more than one type gets
     * the first matching pair: region A/A, offset P/R, equatorial P/A. Any other type writes
     * neither keyword.
     */
    protected void writePosition(TargetPosition pos) throws IOException {
        if (pos instanceof RegionPosition) {
            writeLispKeyword(":pos-type", "A");
            writeLispKeyword(":pos-ref", "A");
        } else if (pos instanceof OffsetPosition) {
            writeLispKeyword(":pos-type", "P");
            writeLispKeyword(":pos-ref", "R");
        } else if (pos instanceof EquatorialPosition) {
            writeLispKeyword(":pos-type", "P");
            writeLispKeyword(":pos-ref", "A");
        }

        double ra = pos.RA;
        double dec = pos.DEC;
        // The RA uncertainty is scaled by cos_dec, so unc1 of 2 at cos_dec 0.5 gives 1.0. The DEC
        // uncertainty is written as is.
        double ur = pos.unc1 * pos.cos_dec;
        double ud = pos.unc2;
        // Offset positions take both uncertainties from their resolved parent position. Circular
        // regions write 0.0 for both, because their extent goes out separately as :radius.
        if (pos instanceof OffsetPosition) {
            TargetPosition refPos = ((OffsetPosition) pos).getTarget().getPosition();
            refPos.resolvePosition(null, null);
            ur = refPos.unc1 * refPos.cos_dec;
            ud = refPos.unc2;
        } else if (pos instanceof RegionPosition && ((RegionPosition) pos).getRegionType().equals("Circular")) {
            ur = 0.0;
            ud = 0.0;
        }
        writeLispKeyword(":RA", ra);
        writeLispKeyword(":RA-unc", ur);
        writeLispKeyword(":DEC", dec);
        writeLispKeyword(":DEC-unc", ud);
        writeLispKeyword(":cos-DEC", pos.cos_dec);
        // The position is written unquoted as the unit vector from getPositionString, next to the
        // RA and DEC values in degrees.
        writeLispKeyword(":position", getPositionString(pos.RA, pos.DEC), false);
    }

    protected void writeComputedPosition(TargetPosition pos) throws IOException {
        // The position is resolved again, so the computed values reflect the current state even
        // when called on its own. The J2000 keywords are left out when getJ2000Position returns
        // null.
        pos.resolvePosition(null, null);
        J2000Position j2k = pos.getJ2000Position();

        writeLispKeyword(":computed-RA", pos.RA);
        writeLispKeyword(":computed-DEC", pos.DEC);
        writeLispKeyword(":computed-position", getPositionString(pos.RA, pos.DEC), false);

        if (pos instanceof RegionPosition) {
            writeComputedRegion((RegionPosition) pos);
        } else {
            // Non-region positions always write a radius of 0.0. Regions write their radius in
            // writeComputedRegion instead.
            writeLispKeyword(":radius", 0d);
        }

        if (j2k != null) {
            writeLispKeyword(":J2000-computed-RA", j2k.RA_J2000);
            writeLispKeyword(":J2000-computed-DEC", j2k.DEC_J2000);

            // J2000 proper motions are divided by 3600, matching the scaling of
            // :proper-motion-DEC.
            writeLispKeyword(":J2000-proper-motion-RA", j2k.RA_PM_J2000 / 3600.0);
            writeLispKeyword(":J2000-proper-motion-DEC", j2k.DEC_PM_J2000 / 3600.0);
            writeLispKeyword(":J2000-computed-position", getPositionString(j2k.RA_J2000, j2k.DEC_J2000), false);
        }
    }

    /**
     * "Circular" maps to area type C and every other region type to Q. Corner lists are produced
     * only for "Rectangular".
     */
    protected void writeComputedRegion(RegionPosition reg) throws IOException {
        writeLispKeyword(":area-type", reg.getRegionType().equals("Circular") ? "C" : "Q");

        if (reg.getRegionType().equals("Rectangular")) {
            // The four corner offsets are (dx,dy), (dx,-dy), (-dx,-dy) and (-dx,dy). For unc1 0.2,
            // cos_dec 0.5 and unc2 0.3 this gives '((0.1 0.3) (0.1 -0.3) (-0.1 -0.3) (-0.1 0.3)).
            double dx = reg.unc1 * reg.cos_dec;
            double dy = reg.unc2;
            double dx_neg = -1d * dx;
            double dy_neg = -1d * dy;
            writeLispKeyword(":offsets-to-corners",
                    "'((" + dx + " " + dy + ")\n" + "  (" + dx + " " + dy_neg + ")\n" + "  (" + dx_neg + " " + dy_neg + ")\n" + "  (" + dx_neg + " "
                            + dy + "))",
                    false);

            // Each corner offset is applied to the resolved centre with Ap_AppInit.ap_offset. The
            // resulting RA/DEC pairs are written in the same corner order as the offsets.
            J2000Position corner1pos = Ap_AppInit.ap_offset(reg.RA, reg.DEC, dx, dy);
            J2000Position corner2pos = Ap_AppInit.ap_offset(reg.RA, reg.DEC, dx, dy_neg);
            J2000Position corner3pos = Ap_AppInit.ap_offset(reg.RA, reg.DEC, dx_neg, dy_neg);
            J2000Position corner4pos = Ap_AppInit.ap_offset(reg.RA, reg.DEC, dx_neg, dy);

            writeLispKeyword(":positions-of-corners",
                    "'((" + corner1pos.RA_J2000 + " " + corner1pos.DEC_J2000 + ")\n" + "  (" + corner2pos.RA_J2000 + " " + corner2pos.DEC_J2000 + ")\n"
                            + "  (" + corner3pos.RA_J2000 + " " + corner3pos.DEC_J2000 + ")\n" + "  (" + corner4pos.RA_J2000 + " " + corner4pos.DEC_J2000
                            + "))",
                    false);

            // The same offsets are applied around the J2000 centre to produce the J2000 corner
            // positions, again in the same order.
            J2000Position j2k = reg.getJ2000Position();
            J2000Position j2kcorner1pos = Ap_AppInit.ap_offset(j2k.RA_J2000, j2k.DEC_J2000, dx, dy);
            J2000Position j2kcorner2pos = Ap_AppInit.ap_offset(j2k.RA_J2000, j2k.DEC_J2000, dx, dy_neg);
            J2000Position j2kcorner3pos = Ap_AppInit.ap_offset(j2k.RA_J2000, j2k.DEC_J2000, dx_neg, dy_neg);
            J2000Position j2kcorner4pos = Ap_AppInit.ap_offset(j2k.RA_J2000, j2k.DEC_J2000, dx_neg, dy);

            writeLispKeyword(":J2000-positions-of-corners",
                    "'((" + j2kcorner1pos.RA_J2000 + " " + j2kcorner1pos.DEC_J2000 + ")\n" + "  (" + j2kcorner2pos.RA_J2000 + " " + j2kcorner2pos.DEC_J2000
                            + ")\n" + "  (" + j2kcorner3pos.RA_J2000 + " " + j2kcorner3pos.DEC_J2000 + ")\n" + "  (" + j2kcorner4pos.RA_J2000 + " "
                            + j2kcorner4pos.DEC_J2000 + "))",
                    false);
        }

        // A region with no radius angle writes 0.0. Otherwise the angle is converted to degrees.
        Angle radius = reg.getRadius();
        Double radiusDegrees = radius == null ? null : radius.inDegrees();
        writeLispKeyword(":radius", radiusDegrees == null ? 0d : radiusDegrees);
    }

    /**
     * Converts RA and DEC in degrees into a Cartesian unit vector (cos ra·cos dec, sin ra·cos dec,
     * sin dec). RA 90 and DEC 0 give roughly (6.1E-17, 1.0, 0.0), because cos(π/2) is not exactly
     * zero in double arithmetic.
     */
    protected String getPositionString(double ra, double dec) {
        ra = Math.toRadians(ra);
        dec = Math.toRadians(dec);

        return "'( " + Math.cos(ra) * Math.cos(dec) + " " + Math.sin(ra) * Math.cos(dec) + " " + Math.sin(dec) + " )";
    }

    protected void writeGenericTarget(GenericTarget target) throws IOException {
        writeLispKeyword(":type", "G");
        String criteria = target.getPropFileCriteria();
        // A criterion of "None", in any case, is written as an empty string. A null criterion is
        // left out entirely.
        if ("None".equalsIgnoreCase(criteria)) {
            criteria = "";
        }
        writeLispKeyword(":gentar-selection-criteria", criteria);

        // Generic targets have no position keywords, so define-target closes straight after the
        // criterion.
        write("\n)");
    }

    /**
     * Writes the structured level 1 to 3 specifications, then the textual level fields, the
     * uncertainties and the ephemeris centre, and closes define-target. The target's observing
     * windows are written after that as separate forms.
     */
    protected void writeSolarSystemTarget(HstSolarSystemTarget target) throws IOException {
        writeLispKeyword(":type", "S");

        writeLevel1(target.getLevel1Specification());
        writeLevel(2, target.getLevel2Specification());
        writeLevel(3, target.getLevel3Specification());

        writeOldLevelFields(target);

        if (notBlank(target.getEphemerisUncertainty())) {
            writeLispKeyword(":ephemeris-uncertainty", target.getEphemerisUncertainty());
            // Units are written unquoted, for example :seconds. When getTDFUnits returns null, the
            // units keyword is left out but the value is still written.
            writeLispKeyword(":ephemeris-uncertainty-units", getTDFUnits(target.getEphemerisUncertaintyUnits()), false);
        }
        if (notBlank(target.getAcquisitionUncertainty())) {
            writeLispKeyword(":acquisition-uncertainty", target.getAcquisitionUncertainty());
            writeLispKeyword(":acquisition-uncertainty-units", getTDFUnits(target.getAcquisitionUncertaintyUnits()), false);
        }

        writeLispKeyword(":ephemeris-center", target.getEphemCenter());
        write("\n)");

        writeSolarSystemTargetWindows(target);
    }

    /**
     * Comparison uses ==, so a match needs the exact String instance of the literal, such as an
     * interned constant. Any other value, including null, returns null.
     */
    protected String getTDFUnits(String unitsString) {
        if (unitsString == "Secs") {
            return ":seconds";
        } else if (unitsString == "Arcsec") {
            return ":arcsec";
        } else if (unitsString == "Kilometers") {
            return ":kilometers";
        } else {
            return null;
        }
    }

    /**
     * Only standard bodies, comets and asteroids produce level 1 keywords, and any other
     * specification writes nothing. Dates go through toTDFFormatFromDate, so a null date simply
     * drops its keyword.
     */
    protected void writeLevel1(MovingTargetSpecification level) throws IOException {
        if (level instanceof StandardTargetSpecification) {
            writeLispKeyword(":level1-type", "STD");
            writeLispKeyword(":level1-std", ((StandardTargetSpecification) level).getStdBody());
        } else if (level instanceof CometSpecification) {
            writeLispKeyword(":level1-type", "COMET");
            writeLispKeyword(":level1-Q", ((CometSpecification) level).getQ());
            writeLispKeyword(":level1-E", ((CometSpecification) level).getE());
            writeLispKeyword(":level1-I", ((CometSpecification) level).getI());
            writeLispKeyword(":level1-O", ((CometSpecification) level).getO());
            writeLispKeyword(":level1-W", ((CometSpecification) level).getW());
            writeLispKeyword(":level1-T", toTDFFormatFromDate(((CometSpecification) level).getT()));
            writeLispKeyword(":level1-EQUINOX", ((CometSpecification) level).getEquinox());
            writeLispKeyword(":level1-EPOCH", toTDFFormatFromDate(((CometSpecification) level).getEpoch()));
            writeLispKeyword(":level1-A1", ((CometSpecification) level).getA1());
            writeLispKeyword(":level1-A2", ((CometSpecification) level).getA2());
            writeLispKeyword(":level1-A3", ((CometSpecification) level).getA3());
        } else if (level instanceof AsteroidSpecification) {
            writeLispKeyword(":level1-type", "ASTEROID");
            writeLispKeyword(":level1-A", ((AsteroidSpecification) level).getA());
            writeLispKeyword(":level1-E", ((AsteroidSpecification) level).getE());
            writeLispKeyword(":level1-I", ((AsteroidSpecification) level).getI());
            writeLispKeyword(":level1-O", ((AsteroidSpecification) level).getO());
            writeLispKeyword(":level1-W", ((AsteroidSpecification) level).getW());
            writeLispKeyword(":level1-M", ((AsteroidSpecification) level).getM());
            writeLispKeyword(":level1-EPOCH", toTDFFormatFromDate(((AsteroidSpecification) level).getEpoch()));
            writeLispKeyword(":level1-EQUINOX", ((AsteroidSpecification) level).getEquinox());
        }
    }

    /**
     * Keyword names embed the level number, so n = 3 with a planetographic specification writes
     * ":level3-type" "PGRAPHIC". Satellite specifications always write equinox J2000, and add
     * parent RA/DEC in degrees only when parent coordinates exist.
     */
    protected void writeLevel(int n, MovingTargetSpecification level) throws IOException {
        if (level instanceof StandardTargetSpecification) {
            writeLispKeyword(":level" + n + "-type", "STD");
            writeLispKeyword(":level" + n + "-std", ((StandardTargetSpecification) level).getStdBody());
        } else if (level instanceof PlanetographicSpecification) {
            writeLispKeyword(":level" + n + "-type", "PGRAPHIC");
            writeLispKeyword(":level" + n + "-LONG", ((PlanetographicSpecification) level).getLongitude());
            writeLispKeyword(":level" + n + "-LAT", ((PlanetographicSpecification) level).getLatitude());
            writeLispKeyword(":level" + n + "-ALT", ((PlanetographicSpecification) level).getAltitude());
            writeLispKeyword(":level" + n + "-R-LONG", ((PlanetographicSpecification) level).getLongRate());
            writeLispKeyword(":level" + n + "-R-LAT", ((PlanetographicSpecification) level).getLatRate());
            writeLispKeyword(":level" + n + "-R-ALT", ((PlanetographicSpecification) level).getAltitudeRate());
            writeLispKeyword(":level" + n + "-EPOCH", toTDFFormatFromDate(((PlanetographicSpecification) level).getEpoch()));
        } else if (level instanceof PlanetocentricSpecification) {
            writeLispKeyword(":level" + n + "-type", "PCENTRIC");
            writeLispKeyword(":level" + n + "-LONG", ((PlanetocentricSpecification) level).getLongitude());
            writeLispKeyword(":level" + n + "-LAT", ((PlanetocentricSpecification) level).getLatitude());
            writeLispKeyword(":level" + n + "-RAD", ((PlanetocentricSpecification) level).getRadius());
            writeLispKeyword(":level" + n + "-R-LONG", ((PlanetocentricSpecification) level).getLongRate());
            writeLispKeyword(":level" + n + "-R-LAT", ((PlanetocentricSpecification) level).getLatRate());
            writeLispKeyword(":level" + n + "-R-RAD", ((PlanetocentricSpecification) level).getRadiusRate());
            writeLispKeyword(":level" + n + "-EPOCH", toTDFFormatFromDate(((PlanetocentricSpecification) level).getEpoch()));
        } else if (level instanceof PositionAngleSpecification) {
            writeLispKeyword(":level" + n + "-type", "POS_ANGLE");
            writeLispKeyword(":level" + n + "-RAD", ((PositionAngleSpecification) level).getRadius());
            writeLispKeyword(":level" + n + "-ANG", ((PositionAngleSpecification) level).getPosAngle());
            writeLispKeyword(":level" + n + "-REF", ((PositionAngleSpecification) level).getRefAxis());
            writeLispKeyword(":level" + n + "-R-RAD", ((PositionAngleSpecification) level).getRadiusRate());
            writeLispKeyword(":level" + n + "-R-ANG", ((PositionAngleSpecification) level).getPosAngleRate());
            writeLispKeyword(":level" + n + "-EPOCH", toTDFFormatFromDate(((PositionAngleSpecification) level).getEpoch()));
        } else if (level instanceof MagnetoOrTorusSpecification) {
            // Magnetosphere and torus specifications write their TYPENAME field as the type rather
            // than a fixed literal.
            writeLispKeyword(":level" + n + "-type", ((MagnetoOrTorusSpecification) level).TYPENAME);
            writeLispKeyword(":level" + n + "-LONG", ((MagnetoOrTorusSpecification) level).getLongitude());
            writeLispKeyword(":level" + n + "-LAT", ((MagnetoOrTorusSpecification) level).getLatitude());
            writeLispKeyword(":level" + n + "-RAD", ((MagnetoOrTorusSpecification) level).getRadius());
            writeLispKeyword(":level" + n + "-POLE-LAT", ((MagnetoOrTorusSpecification) level).getPoleLatitude());
            writeLispKeyword(":level" + n + "-POLE-LONG", ((MagnetoOrTorusSpecification) level).getPoleLongitude());
            writeLispKeyword(":level" + n + "-O-LAT", ((MagnetoOrTorusSpecification) level).getOriginLatitude());
            writeLispKeyword(":level" + n + "-O-LONG", ((MagnetoOrTorusSpecification) level).getOriginLongitude());
            writeLispKeyword(":level" + n + "-O-RAD", ((MagnetoOrTorusSpecification) level).getOriginRadius());
        } else if (level instanceof SatelliteSpecification) {
            writeLispKeyword(":level" + n + "-type", "SAT");
            writeLispKeyword(":level" + n + "-A", ((SatelliteSpecification) level).getA());
            writeLispKeyword(":level" + n + "-EPOCH", toTDFFormatFromDate(((SatelliteSpecification) level).getEpoch()));
            writeLispKeyword(":level" + n + "-N", ((SatelliteSpecification) level).getN());
            writeLispKeyword(":level" + n + "-L", ((SatelliteSpecification) level).getL());
            writeLispKeyword(":level" + n + "-E", ((SatelliteSpecification) level).getE());
            writeLispKeyword(":level" + n + "-I", ((SatelliteSpecification) level).getI());
            writeLispKeyword(":level" + n + "-O", ((SatelliteSpecification) level).getO());
            writeLispKeyword(":level" + n + "-W", ((SatelliteSpecification) level).getW());
            writeLispKeyword(":level" + n + "-O-Rate", ((SatelliteSpecification) level).getORate());
            writeLispKeyword(":level" + n + "-W-Rate", ((SatelliteSpecification) level).getWRate());
            Coords pos = ((SatelliteSpecification) level).getParentPos();
            if (pos != null) {
                writeLispKeyword(":level" + n + "-RAP", pos.ra().inDegrees());
                writeLispKeyword(":level" + n + "-DECP", pos.dec().inDegrees());
            }
            writeLispKeyword(":level" + n + "-EQUINOX", "J2000");
        }
    }

    /**
     * The textual level and window strings are written between two Lisp comment lines beginning
     * with ";;". Each null string becomes "", so all four keywords are always present.
     */
    public void writeOldLevelFields(HstSolarSystemTarget target) throws IOException {
        String level1 = target.getLevel1(false);
        String level2 = target.getLevel2(false);
        String level3 = target.getLevel3(false);
        String windowList = target.getWindowsString(false);

        write("\n\n   ;; old fields follow");
        writeLispKeyword(":level-1", level1 == null ? "" : level1);
        writeLispKeyword(":level-2", level2 == null ? "" : level2);
        writeLispKeyword(":level-3", level3 == null ? "" : level3);
        writeLispKeyword(":window", windowList == null ? "" : windowList);
        write("\n   ;; end old fields");
    }

    /**
     * Formats through the shared TinaConstants.sDateFormatFull. A null date returns null, which
     * makes writeLispKeyword skip the keyword.
     */
    public String toTDFFormatFromDate(Date date) {
        return (date == null) ? null : TinaConstants.sDateFormatFull.format(date);
    }

    protected void writeSolarSystemTargetWindows(HstSolarSystemTarget target) throws IOException {
        // Each ObservingWindowSpec child becomes its own define-ss-target-window form, written in
        // child order.
        for (ObservingWindowSpec window : target.getObservingWindows().getChildren(ObservingWindowSpec.class)) {
            writeSolarSystemTargetWindow(target, window);
        }
    }

    /**
     * Each window form starts with the proposal id, target name and target number, the number
     * padded with ".000". The window subclass then decides the type code and keywords. Any window
     * type not listed writes only the header and the closing parenthesis.
     */
    protected void writeSolarSystemTargetWindow(SolarSystemTarget target, ObservingWindowSpec window) throws IOException {
        write("\n\n(define-ss-target-window");
        writeLispKeyword(":id", fProposal.getPhase2ID());
        writeLispKeyword(":targname", target.getName());
        writeLispKeyword(":targnum", target.getNumber() + ".000");

        if (window instanceof AngularSeparationWindow) {
            writeLispKeyword(":type", "SEP");
            // When getWithin is false the window is negated with :operator NOT. When it is true no
            // operator keyword is written.
            if (!window.getWithin())
                writeLispKeyword(":operator", "NOT");
            writeLispKeyword(":object1", ((AngularSeparationWindow) window).getObject1(false));
            writeLispKeyword(":object2", ((AngularSeparationWindow) window).getObject2(false));
            writeLispKeyword(":observer", ((AngularSeparationWindow) window).getObserver(false));
            writeLispKeyword(":condition", ((AngularSeparationWindow) window).getCondition());
            Angle angle = ((AngularSeparationWindow) window).getAngle();
            writeLispKeyword(":angle", Angles.getAngle(angle));
            // The units token is built from the angle's HST units string, lowercased and prefixed
            // with a colon, and written unquoted.
            writeLispKeyword(":units", ":" + (angle == null ? null : Angles.getHstUnitsString(angle).toLowerCase()), false);
        } else if (window instanceof RangeWindow) {
            writeLispKeyword(":type", "RANGE");
            if (!window.getWithin())
                writeLispKeyword(":operator", "NOT");
            writeLispKeyword(":object1", ((RangeWindow) window).getObject1(false));
            writeLispKeyword(":object2", ((RangeWindow) window).getObject2(false));
            writeLispKeyword(":condition", ((RangeWindow) window).getCondition());
            writeLispKeyword(":distance", ((RangeWindow) window).getDistance());
        } else if (window instanceof AngularVelocityWindow) {
            writeLispKeyword(":type", "A_VEL");
            if (!window.getWithin())
                writeLispKeyword(":operator", "NOT");
            writeLispKeyword(":object1", ((AngularVelocityWindow) window).getObject1(false));
            writeLispKeyword(":object2", ((AngularVelocityWindow) window).getObject2(false));
            writeLispKeyword(":object3", ((AngularVelocityWindow) window).getObserver(false));
            writeLispKeyword(":condition", ((AngularVelocityWindow) window).getCondition());
            writeLispKeyword(":angle", ((AngularVelocityWindow) window).getAngularVelocity());
            writeLispKeyword(":units", ":arcsec", false);
        } else if (window instanceof RadialVelocityWindow) {
            writeLispKeyword(":type", "R_VEL");
            if (!window.getWithin())
                writeLispKeyword(":operator", "NOT");
            writeLispKeyword(":object1", ((RadialVelocityWindow) window).getObject1(false));
            writeLispKeyword(":object2", ((RadialVelocityWindow) window).getObject2(false));
            writeLispKeyword(":condition", ((RadialVelocityWindow) window).getCondition());
            writeLispKeyword(":velocity", ((RadialVelocityWindow) window).getRadialVelocity());
        } else if (window instanceof AngularDiameterWindow) {
            writeLispKeyword(":type", "SIZE");
            if (!window.getWithin())
                writeLispKeyword(":operator", "NOT");
            writeLispKeyword(":object1", ((AngularDiameterWindow) window).getObject1(false));
            writeLispKeyword(":condition", ((AngularDiameterWindow) window).getCondition());
            writeLispKeyword(":angle", Angles.getAngle(((AngularDiameterWindow) window).getAngle()));
            writeLispKeyword(":units", ":arcsec", false);
        } else if (window instanceof OccultationWindow) {
            writeLispKeyword(":type", "OCC");
            if (!window.getWithin())
                writeLispKeyword(":operator", "NOT");
            writeLispKeyword(":occulted-object", ((OccultationWindow) window).getObject1(false));
            writeLispKeyword(":occulting-object", ((OccultationWindow) window).getObject2(false));
            writeLispKeyword(":observer", ((OccultationWindow) window).getObserver(false));
        } else if (window instanceof TransitWindow) {
            writeLispKeyword(":type", "TRANSIT");
            if (!window.getWithin())
                writeLispKeyword(":operator", "NOT");
            writeLispKeyword(":object1", ((TransitWindow) window).getObject1(false));
            writeLispKeyword(":object2", ((TransitWindow) window).getObject2(false));
            writeLispKeyword(":observer", ((TransitWindow) window).getObserver(false));
        } else if (window instanceof EclipseWindow) {
            writeLispKeyword(":type", "ECL");
            if (!window.getWithin())
                writeLispKeyword(":operator", "NOT");
            String type = ((EclipseWindow) window).getEclType();
            // Only the first character of the eclipse type string is written. A null type leaves
            // the keyword out.
            writeLispKeyword(":eclipse-type", type == null ? null : type.substring(0, 1));
            writeLispKeyword(":eclipsed-object", ((EclipseWindow) window).getObject1(false));
            writeLispKeyword(":eclipsing-object", ((EclipseWindow) window).getObject2(false));
        } else if (window instanceof CentralMeridianLongitudeWindow) {
            writeLispKeyword(":type", "CML");
            if (!window.getWithin())
                writeLispKeyword(":operator", "NOT");
            writeLispKeyword(":object1", ((CentralMeridianLongitudeWindow) window).getObject1(false));
            writeLispKeyword(":observer", ((CentralMeridianLongitudeWindow) window).getObserver(false));
            writeLispKeyword(":angle1", Angles.getAngle(((CentralMeridianLongitudeWindow) window).getAngle1()));
            writeLispKeyword(":units1", ":degrees", false);
            writeLispKeyword(":angle2", Angles.getAngle(((CentralMeridianLongitudeWindow) window).getAngle2()));
            writeLispKeyword(":units2", ":degrees", false);
        } else if (window instanceof OrbitalLongitudeWindow) {
            writeLispKeyword(":type", "OLG");
            if (!window.getWithin())
                writeLispKeyword(":operator", "NOT");
            writeLispKeyword(":object1", ((OrbitalLongitudeWindow) window).getObject1(false));
            writeLispKeyword(":object2", ((OrbitalLongitudeWindow) window).getObserver(false));
            writeLispKeyword(":angle1", Angles.getAngle(((OrbitalLongitudeWindow) window).getAngle1()));
            writeLispKeyword(":units1", ":degrees", false);
            writeLispKeyword(":angle2", Angles.getAngle(((OrbitalLongitudeWindow) window).getAngle2()));
            writeLispKeyword(":units2", ":degrees", false);
        } else if (window instanceof SolarPhaseWindow) {
            writeLispKeyword(":type", "PHASE");
            if (!window.getWithin())
                writeLispKeyword(":operator", "NOT");
            writeLispKeyword(":object1", ((SolarPhaseWindow) window).getObject1(false));
            writeLispKeyword(":observer", ((SolarPhaseWindow) window).getObserver(false));
            writeLispKeyword(":angle1", Angles.getAngle(((SolarPhaseWindow) window).getAngle1()));
            writeLispKeyword(":units1", ":degrees", false);
            writeLispKeyword(":angle2", Angles.getAngle(((SolarPhaseWindow) window).getAngle2()));
            writeLispKeyword(":units2", ":degrees", false);
        }
        write("\n)");
    }

    /**
     * The flux form is written only when a magnitude is present. It always uses flux number 1,
     * type BB and band V, and a missing uncertainty becomes 0.0.
     */
    protected void writeTargetFlux(NumberedTarget target) throws IOException {
        HstFluxInformation fluxInfo = (HstFluxInformation) target.getFluxInformation();
        Double magValue = fluxInfo.getMagnitude();
        Double magUnc = fluxInfo.getMagnitudeUncertainty();

        if (notBlank(magValue)) {
            write("\n\n(define-target-flux");
            writeLispKeyword(":id", fProposal.getPhase2ID());
            writeLispKeyword(":targname", target.getName());
            writeLispKeyword(":fluxnum", 1);
            writeLispKeyword(":type", "BB");
            writeLispKeyword(":d-val", magValue);
            writeLispKeyword(":uncertainty-val", magUnc == null ? 0d : magUnc);
            writeLispKeyword(":bands", "'(\"V\")", false);
            write("\n)\n");
        }
    }

    protected void writeVisits() throws IOException {
        // Visits are sorted in place by number, so visit forms, and the exposure forms that follow
        // each one, appear in ascending visit order.
        List<VisitSpecification> visits = fProposal.getVisits().getChildren(VisitSpecification.class);
        Collections.sort(visits, new Comparator<VisitSpecification>() {
            @Override
            public int compare(VisitSpecification o1, VisitSpecification o2) {
                return o1.getNumber().compareTo(o2.getNumber());
            }
        });
        for (VisitSpecification visit : visits) {
            writeVisit(visit);
        }
    }

    /**
     * Each visit form is closed before its exposures are written. The exposures therefore appear
     * as separate top-level forms right after their visit.
     */
    protected void writeVisit(VisitSpecification visit) throws IOException {
        write("\n\n(define-visit");
        writeLispKeyword(":id", fProposal.getPhase2ID());

        writeLispKeyword(":visit-number", visit.getNumber());
        writeVisitSpecialRequirements(visit);

        PureParallelOpportunity.Visibility visibility = visit.getVisibilityOverride();
        if (visibility != null) {
            // Written only when the visit has a visibility override. The value is the expression
            // duration plus pad.
            writeLispKeyword(":parallel-visibility", visibility.getDuration() + visibility.getPad());
        }

        // Omitted when there is no override or no readouts, because primeReadoutsString then
        // returns null.
        writeLispKeyword(":prime-readouts", primeReadoutsString(visibility), false);

        writeLispKeyword(":on-hold-comments", replaceCR(visit.getOnHoldComments(), true));
        writeLispKeyword(":visit-comments", replaceCR(visit.getComments(), true));
        writeDiagnostickeywords(visit, true);
        
        write("\n)");

        writeExposures(visit);
        
        // Timed visits are queued here and their exp-window forms are written only after all
        // visits, by writeExpWindows.
        if (hasTimingSR(visit)) {
            fTimingVisits.add(visit);
        }
    }
    
    protected void writeVisitSpecialRequirements(VisitSpecification visit) throws IOException {
        // The PCS mode and the gyro mode are reduced to their first character. The CVZ and mosaic
        // flags are written as t only when true.
        if (visit.getPcsMode() != null)
            writeLispKeyword(":pcs-mode", visit.getPcsMode().substring(0, 1));

        if (visit.getCvz())
            writeLispKeyword(":cvz?", visit.getCvz());
        if (visit.getInMosaic())
            writeLispKeyword(":in-mosaic", visit.getInMosaic());
        // Written unquoted as a list of min/max orient pairs. Left out when the visit has no
        // ranges.
        writeLispKeyword(":orient-ranges", orientRangesString(visit.getOrientRanges()), false);
        writeLispKeyword(":sr-no-track", visit.getNoTrack() ? "t" : "nil", false);
        writeLispKeyword(":bright-earth-avoid", visit.getBrightEarthAvoid());
        writeLispKeyword(":gyro-mode", getGyroModeForTDF(visit));
        if (visit.getOrientFromLinkedVisit() != null)
            writeLispKeyword(":orient-from?", "t", false);
        if (visit.getSameOrientLinkedVisit() != null)
            writeLispKeyword(":same-orient?", "t", false);
        if (visit.getOnHold())
            writeLispKeyword(":on-hold", "t", false);
        writeLispKeyword(":schedulability", visit.getSchedulability());
        // The visibility interval is written in seconds with a trailing ".0" removed, so 2400.0
        // becomes 2400.
        if (notBlank(visit.getRequirements().getVisibilityInterval()) && visit.getRequirements().getVisibilityInterval().isSpecified()) {
            writeLispKeyword(":visibility-interval", stripDecimal(visit.getRequirements().getVisibilityInterval().getValueInUnits("Secs").toString()),
                    false);
        }
        // A coronagraphic visit also writes :visibility-interval as the string CORON, plus the
        // slew value from getCoronSlew. The slew is left out when that returns null.
        if (visit.getCoron()) {
            writeLispKeyword(":visibility-interval", "CORON");
            writeLispKeyword(":coron-slew", getCoronSlew(visit));
        }
        if (visit.getDropToGyro())
            writeLispKeyword(":drop-to-gyro", visit.getDropToGyro());
        if (visit.getNoReacq())
            writeLispKeyword(":drop-to-gyro-no-reacq", visit.getNoReacq());
    }

    /**
     * Returns null unless both this visit and its orient-from linked visit are coronagraphic. A
     * missing min or max is taken from the linked visit. If min exceeds max the slew is 180.0;
     * otherwise it is the larger absolute value. Min -10 and max 25 give 25.0, while min 30 and
     * max 20 give 180.0.
     */
    protected Double getCoronSlew(VisitSpecification vs) {
        Double slew = null;
        Double orientFromMin;
        Double orientFromMax;

        VisitSpecification visitLink = vs.getOrientFromLinkedVisit();
        if (vs.getCoron() && visitLink != null && visitLink.getCoron()) {
            orientFromMin = vs.getOrientFromMin();
            orientFromMax = vs.getOrientFromMax();
            if (orientFromMin == null)
                orientFromMin = visitLink.getOrientFromMin();
            if (orientFromMax == null)
                orientFromMax = visitLink.getOrientFromMax();
            if (orientFromMin != null && orientFromMax != null) {
                
                if (orientFromMin > orientFromMax) {
                    slew = 180.0;
                }
                else {
                    slew = Math.max(Math.abs(orientFromMin), Math.abs(orientFromMax));
                }
            }

        }
        return slew;
    }

    /**
     * The mode 3GOBAD maps to T. Any other non-null mode is cut to its first character, so "XYZ"
     * gives "X", and a null mode stays null and is left out.
     */
    protected String getGyroModeForTDF(VisitSpecification vs) {
        String mode = vs.getGyroMode();
        if ("3GOBAD".equals(mode)) {
            mode = "T";
        } else if (mode != null) {
            mode = mode.substring(0, 1);
        }

        return mode;
    }
    
    /**
     * A visit counts as timed when it has an after date, a before date or at least one between
     * interval.
     */
    protected boolean hasTimingSR(VisitSpecification visit) {
        VisitRequirements requirements = visit.getRequirements();
        return requirements.getAfter() != null ||
                requirements.getBefore() != null ||
                !requirements.getBetweens().isEmpty();
    }
        
    /**
     * Returns null for a null or empty list so the keyword is left out. Otherwise each range
     * becomes "(min max)" on its own indented line inside '( ... ).
     */
    protected String orientRangesString(List<OrientRange> ranges) {
        String str;

        if (ranges == null || ranges.isEmpty())
            return null;

        str = "'(";

        for (OrientRange range : ranges) {
            str += ("\n                    (" + range.getMinSpacecraftOrientDegrees() + " " + range.getMaxSpacecraftOrientDegrees() + ")");
        }
        str += ")";

        return str;
    }

    /**
     * Returns null when there is no visibility or no readouts. Otherwise it builds a '( ... ) list
     * of (start end) pairs, one readout per line.
     */
    protected String primeReadoutsString(PureParallelOpportunity.Visibility vis) {
        String str;
        List<PureParallelOpportunity.Readout> readouts;

        if (vis == null)
            return null;

        readouts = vis.getReadouts();

        if (readouts == null || readouts.isEmpty())
            return null;

        str = "'(";
        for (PureParallelOpportunity.Readout read : readouts) {
            str += ("\n                    (" + read.getStartTime() + " " + read.getEndTime() + ")");
        }
        str += ")";

        return str;
    }

    protected void writeExposures(VisitSpecification visit) throws IOException {
        for (ExposureSpecification exposure : visit.getExposures()) {
            writeExposure(visit, exposure);
        }
    }

    /**
     * Writes one define-exposure form. The :exp line carries the "0000" suffix and :line does not,
     * as built by expLine. Both special-requirement overloads are called: the first takes the
     * exposure and the second its requirements object. Link and parallel bookkeeping happens after
     * the form closes.
     */
    protected void writeExposure(VisitSpecification visit, ExposureSpecification exp) throws IOException {
        write("\n\n(define-exposure");
        writeLispKeyword(":id", fProposal.getPhase2ID());
        writeLispKeyword(":visit-number", visit.getNumber());
        writeLispKeyword(":exposure-label", exp.getLabel());
        writeLispKeyword(":exp", expLine(exp, true));
        writeLispKeyword(":line", expLine(exp, false));
        writeLispKeyword(":targname", exp.getTargetName());

        writeTargetType(exp.getTarget());

        writeLispKeyword(":config", exp.getConfig());
        writeLispKeyword(":opmode", exp.getOpmode());

        if (notBlank(exp.getAperture())) {
            // The single aperture is wrapped in a one-element list literal.
            writeLispKeyword(":apertures", "'(\"" + exp.getAperture() + "\")", false);
        }

        if (notBlank(exp.getSpectralElement())) {
            // Builds '("E1" "E2" ) from the first and, when set, second spectral element, with a
            // space before the closing parenthesis.
            String spectralElements = "'(\"" + exp.getSpectralElement() + "\"";
            if (notBlank(exp.getSpectralElement2())) {
                spectralElements += " \"" + exp.getSpectralElement2() + "\"";
            }
            spectralElements += " )";
            writeLispKeyword(":spectral-elements", spectralElements, false);
        }
        // Both :minwave and :maxwave come from the same wavelength value, with a trailing ".0"
        // removed.
        writeLispKeyword(":minwave", stripDecimal(exp.getWavelengthAsDouble() == null ? null : exp.getWavelengthAsDouble().toString()), false);
        writeLispKeyword(":maxwave", stripDecimal(exp.getWavelengthAsDouble() == null ? null : exp.getWavelengthAsDouble().toString()), false);
        writeLispKeyword(":numb-of-exp", exp.getNumberOfIterations());
        // Default exposure time is written as DEF. Otherwise the time in seconds is stripped of
        // ".0", so 300.0 becomes 300 and 12.5 stays 12.5.
        if (exp.isUsingDefaultExpTime()) {
            writeLispKeyword(":exp-time", "DEF");
        } else {
            if (notBlank(exp.getExposureTime()) && exp.getExposureTime().getValueInUnits("Secs") != null)
                writeLispKeyword(":exp-time", stripDecimal(exp.getExposureTime().getValueInUnits("Secs").toString()), false);
        }

        writeExposureSpecialRequirements(exp);
        writePosTargs(exp.getSpecialRequirements());
        writeSpatialScan(exp.getSpecialRequirements());
        writeLispKeyword(":cycle", fProposal.getProposalCycle());

        writeOptionalParameters(visit, exp);
        writeExposureSpecialRequirements(exp.getSpecialRequirements());

        // A null CVZ flag counts as false. Sub-exposures are written only for visits that are
        // neither in a pure-parallel proposal nor CVZ.
        boolean cvz = visit.getCvz() != null && visit.getCvz();
        if (!fProposal.getProposalInformation().getPureParallelProposal() && !cvz) {
            writeSubExposures(exp);
        }

        writeLispKeyword(":comments", replaceCR(exp.getComments(), true));
        writeDiagnostickeywords(exp, true);
        
        write("\n)");

        // The parallel group form is written right after the exposure that is the group's first
        // primary. writeGroups skips Parallel groups for this reason.
        if (exp.isFirstPrimary()) {
            writeParallelWith(exp.getParallelGroup());
        }

        if (exp.getSamePosAsExpSpec() != null) {
            fSamePosExposures.add(exp);
        }

        if (exp.getAfterByStart() != null) {
            fAfterByExposures.add(exp);
        }
    }

    /**
     * Prepends the zero string and keeps the last zeros.length() characters. With "000000", "AB"
     * becomes "0000AB" and "ABCDEFGH" becomes "CDEFGH", so longer input loses characters on the
     * left.
     */
    protected String leftPad(String s, String zeros) {
        s = zeros + s;
        return s.substring(s.length() - zeros.length());
    }

    /**
     * A null target and fixed targets both count as external F. Predefined targets are matched by
     * identity against the PredefinedTarget constants, and all three orbit-pole variants share P.
     * Anything unmatched is internal I.
     */
    protected void writeTargetType(Target target) throws IOException {
        if (target == null) {
            writeLispKeyword(":external-targ", "F");
        } else if (target instanceof FixedTarget) {
            writeLispKeyword(":external-targ", "F");
        } else if (target instanceof GenericTarget) {
            writeLispKeyword(":external-targ", "G");
        } else if (target instanceof SolarSystemTarget) {
            writeLispKeyword(":external-targ", "S");
        } else if (target == PredefinedTarget.EARTHCALIB) {
            writeLispKeyword(":internal-targ", "E");
        } else if (target == PredefinedTarget.DARKEARTHCALIB) {
            writeLispKeyword(":internal-targ", "D");
        } else if (target == PredefinedTarget.ANTISUN) {
            writeLispKeyword(":internal-targ", "A");
        } else if (target == PredefinedTarget.ORBITPOLE || target == PredefinedTarget.ORBITPOLENORTH || target == PredefinedTarget.ORBITPOLESOUTH) {
            writeLispKeyword(":internal-targ", "P");
        } else if (target == PredefinedTarget.ANY) {
            writeLispKeyword(":internal-targ", "B");
        } else {
            writeLispKeyword(":internal-targ", "I");
        }
    }

    /**
     * Only the first orient range of the exposure is written, as an angle plus a range.
     */
    protected void writeOrientRange(ExposureSpecification exp) throws IOException {
        List<OrientRange> orientRanges = exp.getOrientRanges(false);
        OrientRange range;

        if (orientRanges == null || orientRanges.isEmpty())
            return;

        range = orientRanges.get(0);

        writeLispKeyword(":orient-angle", range.getOrientAngle());
        writeLispKeyword(":orient-range", range.getOrientRange());
    }

    protected void writeOptionalParameters(VisitSpecification visit, ExposureSpecification exp) throws IOException {
        // Each optional instrument parameter becomes ":op-" plus its name, with the value written
        // as a quoted string.
        for (InstrumentParameter instParm : exp.getOptionalParameters().getInstrumentParameters()) {
            String key = ":op-" + instParm.getName();
            String value = instParm.getValue();
            writeLispKeyword(key, value);
        }
    }

    protected void writePosTargs(ExposureRequirements specialRequirements) throws IOException {
        // Both POS TARG components are written together, and only when a POS TARG is set.
        if (specialRequirements.getPosTarg() != null) {
            writeLispKeyword(":pos-targ-x", specialRequirements.getPosTarg().getX());
            writeLispKeyword(":pos-targ-y", specialRequirements.getPosTarg().getY());
        }
    }

    protected void writeSpatialScan(ExposureRequirements specialRequirements) throws IOException {
        SpatialScan scan = specialRequirements.getSpatialScan();
        // Scan keywords are written only when spatial scanning is on. The scan width is always
        // attempted, and a missing line count defaults to 1.
        if (scan.isSpatialScan()) {
            if (scan.getRate() != null)
                writeLispKeyword(":spatial-scan-rate", scan.getRate());
            if (scan.getOrient() != null)
                writeLispKeyword(":spatial-scan-orient-degrees", scan.getOrient().inDegrees());
            if (scan.getDirection() != null)
                writeLispKeyword(":spatial-scan-direction", scan.getDirection());
            Integer numLines = scan.getNumLines();
            writeLispKeyword(":scan-width", scan.getScanWidth());
            writeLispKeyword(":scan-number-lines", numLines == null ? 1 : numLines);
        }
    }

    /**
     * Writes exposure-level flags plus phase, period, pointing tolerance and PCS mode. Period and
     * zero phase come from the owning visit, so every exposure in a visit repeats them.
     */
    protected void writeExposureSpecialRequirements(ExposureSpecification exp) throws IOException {
        VisitSpecification visit = exp.getVisit();

        ExposureRequirements srs = exp.getSpecialRequirements();

        if (srs.getShadow())
            writeLispKeyword(":dark-time?", "Y");
        if (exp.isNonInterruptible())
            writeLispKeyword(":non-interruptible?", "Y");
        if (exp.isParallel() || exp.getVisit().isParallelVisit())
            writeLispKeyword(":parallel?", "Y");

        writeOrientRange(exp);

        // The phase keywords are written only when a phase start is set. Start and end are
        // unboxed, so both must then be present.
        if (notBlank(srs.getPhaseStart())) {
            double start = srs.getPhaseStart();
            double end = srs.getPhaseEnd();

            // a range that wraps past 1.0 is centered across the wrap point
            double phase = end > start ? (start + end) / 2 : (start + end + 1) / 2 % 1.0;
            // Start 0.2 and end 0.4 give phase 0.3. Start 0.9 and end 0.1 take the wrap branch:
            // (0.9 + 0.1 + 1) / 2 = 1.0, and 1.0 % 1.0 = 0.0. Equal start and end also take the
            // wrap branch.
            writeLispKeyword(":phase", phase);

            // The uncertainty is half the range width. For 0.2 to 0.4 it is 0.1; for the wrapped
            // 0.9 to 0.1 it is (0.1 - 0.9 + 1) / 2, about 0.1.
            writeLispKeyword(":phase-uncertainty", end > start ? (end - start) / 2 : (end - start + 1.0) / 2.0);
        }

        if (notBlank(visit.getPeriod())) {
            writeLispKeyword(":period", visit.getPeriod().getValueInUnits("Days"));
            writeLispKeyword(":zero-phase", visit.getZeroPhase());
        }

        if (srs.getRequiresUplink()) {
            writeLispKeyword(":rt-uplink?", "Y");
        }

        if (srs.getRealtimeAnalysis()) {
            writeLispKeyword(":rt-analysis?", "Y");
        }

        // The pointing tolerance is written in degrees, and only when Angles.getAngle yields a
        // non-blank value for the visit's guiding tolerance.
        if (notBlank(Angles.getAngle(visit.getGuidingTolerance()))) {
            writeLispKeyword(":pointing-tol", visit.getGuidingTolerance().inDegrees());
        }

        if (notBlank(srs.getExpPCSMode())) {
            writeLispKeyword(":pcs-mode", srs.getExpPCSMode().substring(0, 1));
        }
    }

    /**
     * Writes requirement fields that do not depend on the visit. Durations are given in seconds,
     * and percentages become ratios, so 80 percent is written as 0.8.
     */
    protected void writeExposureSpecialRequirements(ExposureRequirements srs) throws IOException {
        writeLispKeyword(":format", srs.getFormat());
        if (notBlank(srs.getMinDurTime())) {
            writeLispKeyword(":min-duration", srs.getMinDurTime().getValueInUnits("Secs"));
        }
        if (notBlank(srs.getMinDurPercent())) {
            writeLispKeyword(":min-duration-ratio", srs.getMinDurPercent() / 100.0);
        }
        if (notBlank(srs.getMaxDurTime())) {
            writeLispKeyword(":max-duration", srs.getMaxDurTime().getValueInUnits("Secs"));
        }
        if (notBlank(srs.getMaxDurPercent())) {
            writeLispKeyword(":max-duration-ratio", srs.getMaxDurPercent() / 100.0);
        }
        if (srs.getExpand()) {
            writeLispKeyword(":expand?", "t", false);
        }
        if (srs.getSpecCom()) {
            // A special-commanding instruction is written as a quoted string when present.
            // Otherwise the bare flag t is written.
            if (notBlank(srs.getSCInstruct())) {
                writeLispKeyword(":spec-com", srs.getSCInstruct());
            } else {
                writeLispKeyword(":spec-com", "t", false);
            }
        }
        if (notBlank(srs.getUseOffset())) {
            // Offset ids are left-padded to six characters and uppercased by tdfOffsetIDFormat.
            // The save offset is also wrapped in a one-element list.
            writeLispKeyword(":use-offset", tdfOffsetIDFormat(srs.getUseOffset()));
        }
        if (srs.getSaveOffset() != null) {
            writeLispKeyword(":save-offset", "'(\"" + tdfOffsetIDFormat(srs.getSaveOffset()) + "\" )", false);
        }
        if (srs.getRequiresEphemerisCorrection() != null) {
            writeLispKeyword(":requires-ephemeris-correction", tdfOffsetIDFormat(srs.getRequiresEphemerisCorrection().toString()));
        }
        if (srs.getLowSky()) {
            writeLispKeyword(":low-sky", "t", false);
        }
        writeLispKeyword(":saa-contour", srs.getSAAContour());
        if (srs.getNewObset()) {
            writeLispKeyword(":new-obset", "t", false);
        }
        if (srs.getNewObsetFullAcq()) {
            writeLispKeyword(":full-acq", "t", false);
        }
        if (srs.getNewAlignment()) {
            writeLispKeyword(":new-alignment", "t", false);
        }
        if (notBlank(srs.getObsetID())) {
            writeLispKeyword(":obset-id", srs.getObsetID());
        }

        writeLispKeyword(":gs-acq-scenario", srs.getGSAcqScenario());

        writeLispKeyword(":sr-gspair", srs.getGSPair());

        // Each of the three parameter lists is written only when non-empty, as an unquoted list of
        // quoted string tuples.
        if (!srs.getQelogsheet().isEmpty()) {
            writeLispKeyword(":qelogsheet", qelogsheetString(srs.getQelogsheet()), false);
        }

        if (!srs.getQesiparms().isEmpty()) {
            writeLispKeyword(":qesiparm", qesiparmsString(srs.getQesiparms()), false);
        }

        if (!srs.getQasistates().isEmpty()) {
            writeLispKeyword(":qasistates", qasistatesString(srs.getQasistates()), false);
        }
    }

    /**
     * Pads to six characters and uppercases, so "ab1" becomes "000AB1".
     */
    protected String tdfOffsetIDFormat(String offset) {
        return leftPad(offset, "000000").toUpperCase();
    }

    /**
     * Produces '(("param" "value")("param2" "value2")) with no separator between pairs. The result
     * is written unquoted, so the text is inserted as is.
     */
    protected String qelogsheetString(List<Qelogsheet> gQels) {
        StringBuffer str = new StringBuffer("'(");
        for (Qelogsheet v : gQels) {
            str.append("(\"");
            str.append(v.getParam());
            str.append("\" \"");
            str.append(v.getValue());
            str.append("\")");
        }
        str.append(")");

        return str.toString();
    }

    protected String qesiparmsString(List<Qesiparm> gQesiparms) {
        StringBuffer str = new StringBuffer("'(");
        for (Qesiparm v : gQesiparms) {
            str.append("(\"");
            str.append(v.getParam());
            str.append("\" \"");
            str.append(v.getValue());
            str.append("\")");
        }
        str.append(")");

        return str.toString();
    }

    /**
     * Each state becomes a four-string tuple of SI, detector, start and end, in that order.
     */
    protected String qasistatesString(List<Qasistates> gQasistates) {
        StringBuffer str = new StringBuffer("'(");
        for (Qasistates v : gQasistates) {
            str.append("(\"");
            str.append(v.getSI());
            str.append("\" \"");
            str.append(v.getDetector());
            str.append("\" \"");
            str.append(v.getStart());
            str.append("\" \"");
            str.append(v.getEnd());
            str.append("\")");
        }
        str.append(")");

        return str.toString();
    }

    /**
     * Each sub-exposure becomes a set-exposure-properties call. Zero or null positions, copy,
     * split and orbit numbers are written as nil, and a missing actual time gives duration nil;
     * otherwise the duration is in seconds.
     */
    protected void writeSubExposures(ExposureSpecification spec) throws IOException {
        StringBuffer str = new StringBuffer("'( ");
        for (ExposureCopy copy : (List<ExposureCopy>) spec.getSubExposures()) {
            str.append("(set-exposure-properties :exposure-number ");
            str.append(copy.getExposureSpec().getNumber());
            str.append(" :ppos ");
            str.append(zeroAsNil(copy.getPrimaryPatternPosition()));
            str.append(" :cpos ");
            str.append(zeroAsNil(copy.getSecondaryPatternPosition()));
            str.append(" :copy ");
            str.append(zeroAsNil(copy.getCopyNumber()));
            str.append(" :split ");
            str.append(zeroAsNil(copy.getSplitNumber()));
            str.append(" :orbit-number ");
            str.append(zeroAsNil(copy.getOrbitNumber()));
            str.append(" :duration ");
            str.append(copy.getActualTime() == null ? "nil" : copy.getActualTime().getValueInUnits("Secs").toString());
            str.append(") ");
        }
        str.append(")");

        writeLispKeyword(":sub_exposures ", str.toString(), false);
    }

    /**
     * The checks are exclusive. A visit with an after date gets only the after window, before is
     * used only without after, and betweens only when neither is set.
     */
    protected void writeExpWindows() throws IOException {
        for (VisitSpecification visit : fTimingVisits) {
            if (visit.getRequirements().getAfter() != null) {
                writeExpWindow(visit, visit.getRequirements().getAfter(), null);
            } else if (visit.getRequirements().getBefore() != null) {
                writeExpWindow(visit, null, visit.getRequirements().getBefore());
            } else if (!visit.getRequirements().getBetweens().isEmpty()) {
                writeBetweenExpWindows(visit, visit.getRequirements().getBetweens());
            }
        }
    }

    protected void writeBetweenExpWindows(VisitSpecification visit, List<CosiBetween> betweens) throws IOException {
        // Each between interval becomes its own window form, with both a begin and an end.
        for (CosiBetween between : betweens) {
            writeExpWindow(visit, between.getStart(), between.getEnd());
        }
    }

    /**
     * The window is attached to the visit's first exposure, so the visit must have at least one.
     * An open end is written as 100000000, and an open start as 0.
     */
    protected void writeExpWindow(VisitSpecification visit, Date fromDate, Date toDate) throws IOException {
        write("\n\n(define-exp-window");
        writeLispKeyword(":id", fProposal.getPhase2ID());
        writeLispKeyword(":exp", expLine(visit.getExposures().get(0), true));
        if (fromDate != null) {
            writeLispKeyword(":begin", dateToSogsTime(fromDate));
            if (toDate == null) {
                writeLispKeyword(":end", (int) 100e6);
            }
        }
        if (toDate != null) {
            if (fromDate == null) {
                writeLispKeyword(":begin", 0);
            }
            writeLispKeyword(":end", dateToSogsTime(toDate));
        }

        write("\n)");
    }

    /**
     * Converts a date object to SOGS time: the Julian date in days,
     * with the fraction of the day as the fractional part.
     * 
     * @param date the date to convert
     * @return timestamp in SOGS format.
     */
    protected double dateToSogsTime(Date date) {
        // SOGS time as defined above. A date of 0 ms gives 2440587.5, and 86,400,000 ms, one day
        // later, gives 2440588.5.
        double millis = (double) date.getTime();
        double MILLIS_PER_DAY = 86400 * 1000.0;
        double EPOCH_IN_JULIAN_DAYS = 2440587.5;
        return millis / MILLIS_PER_DAY + EPOCH_IN_JULIAN_DAYS;
    }

    /**
     * All same-position links are written first, then all after links, in the order the exposures
     * were collected.
     */
    protected void writeExpLinks() throws IOException {
        for (ExposureSpecification fromSpec : fSamePosExposures) {
            ExposureSpecification toSpec = fromSpec.getSamePosAsExpSpec();
            writeExpSamePosLink(fromSpec, toSpec);
        }

        for (ExposureSpecification fromSpec : fAfterByExposures) {
            ExposureSpecification toSpec = fromSpec.findPreviousPrimaryExposure();
            writeExpAfterLink(fromSpec, toSpec);
        }
    }

    protected void writeExpSamePosLink(ExposureSpecification fromSpec, ExposureSpecification toExp) throws IOException {
        write("\n\n(define-exp-link");
        writeLispKeyword(":id", fProposal.getPhase2ID());
        writeLispKeyword(":exp", expLine(fromSpec, true));
        writeLispKeyword(":link-to", expLine(toExp, true));
        writeLispKeyword(":type", "SAME_POSITION");
        write("\n)");
    }

    /**
     * The offsets are given in days through formatReal. A missing side becomes "0.0", and when
     * both are missing neither offset keyword is written.
     */
    protected void writeExpAfterLink(ExposureSpecification fromSpec, ExposureSpecification toExp) throws IOException {
        write("\n\n(define-exp-link");
        writeLispKeyword(":id", fProposal.getPhase2ID());
        writeLispKeyword(":exp", expLine(fromSpec, true));
        writeLispKeyword(":link-to", expLine(toExp, true));
        writeLispKeyword(":type", "AFTER");
        HstTime afterByStart = fromSpec.getAfterByStart();
        HstTime afterByEnd = fromSpec.getAfterByEnd();

        if (notBlank(afterByStart) || notBlank(afterByEnd)) {
            writeLispKeyword(":end-to-start-offset", notBlank(afterByStart) ? formatReal(afterByStart.getValueInUnits("Days")) : "0.0", false);
            writeLispKeyword(":end-to-end-offset", notBlank(afterByEnd) ? formatReal(afterByEnd.getValueInUnits("Days")) : "0.0", false);
        }
        write("\n)");
    }

    /**
     * Group types are compared with ==, so they match only the exact literal instances. Pattern
     * groups become set-req-usage forms and all other non-parallel groups become exp-set forms.
     */
    protected void writeGroups() throws IOException {
        for (ExposureGroup group : fProposal.getChildren(ExposureGroup.class)) {
            if (group.getType() == "Pattern") {
                writeSetReqUsage(group);
            } else if (group.getType() == "Parallel") {
                // parallel groups are written along with their first primary exposure
            } else {
                writeExpSet(group);
            }
        }
    }

    protected void writeSetReqUsage(ExposureGroup group) throws IOException {
        write("\n\n(define-set-req-usage");
        writeLispKeyword(":id", fProposal.getPhase2ID());
        // The %0,3d format zero-pads to width 3 with grouping, giving PATTERN001, PATTERN012, and
        // for a thousandth pattern PATTERN1,000.
        writeLispKeyword(":set-id", String.format("PATTERN%0,3d", ++fPatternCounter));
        writeLispKeyword(":set-type", "PATTERN");
        writeLispKeyword(":pattern-id", group.getPatternNumber(), false);
        // Members are listed one per line as quoted exposure lines without the "0000" suffix.
        writeLispKeyword(":set-members", memberList(group.getChildren(ExposureSpecification.class), true), false);
        write("\n)");
    }

    /**
     * Lists the primary and parallel exposure lines of the group, keyed by its visit number and
     * its primary parallel exposure.
     */
    protected void writeParallelWith(ExposureGroup group) throws IOException {
        write("\n\n(define-parallel-with");
        writeLispKeyword(":id", fProposal.getPhase2ID());
        writeLispKeyword(":visit-number", group.getVisit().getNumber());
        writeLispKeyword(":line", expLine(group.getPrimaryParallelExposure(), false));
        writeLispKeyword(":primary-lines", memberList(group.getPrimaryParallelExposures(), false), false);
        writeLispKeyword(":parallel-lines", memberList(group.getParallelParallelExposures(), false), false);
        write("\n)");
    }

    protected void writeExpSet(ExposureGroup group) throws IOException {
        String type = typeForTDF(group);
        // The set id joins the type code and the shared counter. A third non-pattern group of type
        // SAMEAL gets SAMEAL003.
        String setId = String.format("%s%0,3d", type, ++fSetCounter);
        write("\n\n(define-exp-set");
        writeLispKeyword(":id", fProposal.getPhase2ID());
        writeLispKeyword(":set-id", setId);
        writeLispKeyword(":set-type", type);
        // Identity holds only when typeForTDF returned the SEQ field itself. Only then is the
        // non-interrupt flag written.
        if (type == SEQ) {
            writeLispKeyword(":non-interrupt?", "Y");
        }

        write("\n)");

        // Each member gets its own define-exp-set-member form after the set form closes, carrying
        // the shared set id.
        for (ExposureSpecification spec : group.getChildren(ExposureSpecification.class)) {
            writeExpSetMember(spec, setId);
        }
    }

    /**
     * Unmapped group types are returned unchanged and are then used directly as both the set type
     * and the set-id prefix.
     */
    protected String typeForTDF(ExposureGroup group) {
        String type = group.getType();
        if (type == "Non-Interruptible Sequence") {
            type = SEQ;
        } else if (type == "Same Alignment") {
            type = SAMEAL;
        } else if (type == "Same Obset") {
            type = SAMEOB;
        } else if (type == "Same Guide Stars") {
            type = SAMEGS;
        }
        return type;
    }

    protected void writeExpSetMember(ExposureSpecification spec, String setId) throws IOException {
        write("\n\n(define-exp-set-member");
        writeLispKeyword(":id", fProposal.getPhase2ID());
        writeLispKeyword(":set-id", setId);
        writeLispKeyword(":exp", expLine(spec, true));
        write("\n)");
    }

    /**
     * Wraps each member's expLine in quotes. With addReturn, a newline and indent come before each
     * entry; without it, a space follows each entry, giving '("12.001" "12.002" ).
     */
    protected String memberList(List members, boolean addReturn) {
        StringBuffer members_str = new StringBuffer("'(");

        for (Iterator it = members.iterator(); it.hasNext();) {
            if (addReturn) {
                members_str.append("\n                   ");
            }
            members_str.append("\"");
            members_str.append(expLine((ExposureSpecification) it.next(), false));
            members_str.append("\"");
            if (!addReturn) {
                members_str.append(" ");
            }
        }

        members_str.append(")");
        return members_str.toString();
    }

    protected void writePatterns() throws IOException {
        // Patterns are written in child order, each as its own define-pattern-data form.
        for (Iterator it = fProposal.getPatterns().getChildren(HstPatternSpecification.class).iterator(); it.hasNext();) {
            HstPatternSpecification spec = (HstPatternSpecification) it.next();
            writePattern(spec);
        }
    }

    protected void writePattern(HstPatternSpecification spec) throws IOException {
        write("\n\n(define-pattern-data");
        writeLispKeyword(":id", fProposal.getPhase2ID());
        writeLispKeyword(":pattern-id", spec.getNumber());
        writeLispKeyword(":primary-pattern-type", spec.getPatternType());
        writeLispKeyword(":primary-pattern-shape", spec.getShape());
        writeLispKeyword(":primary-pattern-purpose", spec.getPurpose());
        writeLispKeyword(":primary-number-points", spec.getNumberOfPoints());
        writeLispKeyword(":primary-point-spacing", spec.getPointSpacing());
        writeLispKeyword(":primary-line-spacing", spec.getLineSpacing());
        writeLispKeyword(":primary-angle-between-sides", spec.getSidesAngle());
        writeLispKeyword(":primary-coordinate-frame", spec.getCoordinateFrame());
        writeLispKeyword(":primary-pattern-orient", spec.getOrient());
        writeLispKeyword(":primary-center-pattern", spec.getCenterPattern() ? "YES" : "NO");
        // The secondary pattern keywords are written only when the pattern has a subpattern.
        if (spec.getHasSubpattern()) {
            writeLispKeyword(":secondary-pattern-type", spec.getSecondaryPatternType());
            writeLispKeyword(":secondary-pattern-shape", spec.getSecondaryShape());
            writeLispKeyword(":secondary-pattern-purpose", spec.getSecondaryPurpose());
            writeLispKeyword(":secondary-number-points", spec.getSecondaryNumberOfPoints());
            writeLispKeyword(":secondary-point-spacing", spec.getSecondaryPointSpacing());
            writeLispKeyword(":secondary-line-spacing", spec.getSecondaryLineSpacing());
            writeLispKeyword(":secondary-angle-between-sides", spec.getSecondarySidesAngle());
            writeLispKeyword(":secondary-coordinate-frame", spec.getSecondaryCoordinateFrame());
            writeLispKeyword(":secondary-pattern-orient", spec.getSecondaryOrient());
            writeLispKeyword(":secondary-center-pattern", spec.getSecondaryCenterPattern() ? "YES" : "NO");
        }
        // A null comment is left out by writeLispKeyword.
        writeLispKeyword(":pattern-comment", spec.getComments() != "" ? spec.getComments() : null);
        write("\n)");
    }

    protected void writeEndRpsFile() throws IOException {
        // The end marker always carries a checksum of 0.
        write("\n\n\n(End-RPS-File\n   :checksum 0\n)\n");
    }

    /**
     * Formats the visit number, a dot, and the exposure number parsed as an int and zero-padded to
     * three digits with grouping, then "0000" when dotThree is true. Visit "01" with exposure "5"
     * gives "01.005" or "01.0050000". A non-numeric exposure number makes parseInt throw.
     */
    protected String expLine(ExposureSpecification exposure, boolean dotThree) {
        if (exposure == null) {
            return null;
        } else {
            return String.format("%s.%0,3d%s", exposure.getVisitNumber(), new Integer(Integer.parseInt(exposure.getNumber())), dotThree ? "0000"
                    : "");
        }
    }

    /**
     * Writes the highest-severity letter plus counts of health-and-safety, error and warning
     * diagnostics. All are computed after the planner-source filter.
     */
    protected void writeDiagnostickeywords(AbstractTinaDocumentElement element, boolean children) throws IOException {
        writeLispKeyword(":status", diagnosticSeverityLetter(Severities.getDisplayedSeverities(getDiags(element, children))));
        writeLispKeyword(":number-of-health-and-safety", numberOfDiagnosticsOfSeverity(Diagnostic.HEALTHSAFETY, element, children));
        writeLispKeyword(":number-of-errors", numberOfDiagnosticsOfSeverity(Diagnostic.ERROR, element, children));
        writeLispKeyword(":number-of-warnings", numberOfDiagnosticsOfSeverity(Diagnostic.WARNING, element, children));
    }

    private Collection<Diagnostic> getDiags(TinaDocumentElement element, boolean children)
    {
        // children chooses between the element's own diagnostics and those including its
        // descendants. Collections2.filter returns a live filtered view rather than a copy.
        Collection<Diagnostic> includeChildren = children ? element.getDiagnosticsIncludingChildren() : element.getDiagnostics();
        return Collections2.filter(includeChildren, FILTER_OP_AND_VP_DIAGS);
    }
    private int numberOfDiagnosticsOfSeverity(final Severity severity, TinaDocumentElement element, boolean children)
    {
        // The count is the size of the filtered diagnostics after keeping only the requested
        // severity.
        Collection<Diagnostic> toCollectionRetainingSeverities = DiagnosticViews.toCollectionRetainingSeverities(getDiags(element, children), severity);
        return toCollectionRetainingSeverities.size();
    }

    /**
     * Removes a trailing ".0" by keeping the text before the first dot, so "300.0" becomes "300".
     * "300.5" and null come back unchanged.
     */
    protected String stripDecimal(String str) {
        if (str == null || !str.endsWith(".0")) {
            return str;
        }
        String[] ls = str.split("\\.");
        return ls[0];
    }

    /**
     * Tabs and newlines become spaces, then one pass replaces each double space with a single one.
     * "a\n\nb" becomes "a b", but a run of four spaces only shrinks to two.
     */
    protected String replaceCR(String str, boolean replaceNull) {
        if (str != null) {
            str = str.replace("\t", " ");
            str = str.replace("\n", " ");
            str = str.replace("  ", " ");
        } else if (replaceNull) {
            str = "";
        }
        return str;
    }

    /**
     * Backslashes are escaped before quotes. If the order were reversed, the backslash added in
     * front of a quote would be doubled again. a"b becomes a\"b.
     */
    protected String cleanString(String s) {
        s = s.replace("\\", "\\\\");
        s = s.replace("\"", "\\\"");
        return s;
    }

    /**
     * Blank means null, or equal to the empty string. For non-String values only the null test can
     * apply.
     */
    protected boolean notBlank(Object s) {
        return (s != null && !"".equals(s));
    }

    /**
     * Both null and 0 become nil, and any other value becomes its decimal text, so 3 gives "3".
     */
    protected String zeroAsNil(Integer i) {
        return (i == null || i == 0) ? "nil" : i.toString();
    }

    protected String diagnosticSeverityLetter(Set<Severity> severities) {
        // Copies the severities into an EnumSet and keeps only the listed ones, so the explicit
        // ordering never sees a value it was not given.
        Set<Severity> severitiesToConsider = Sets.newEnumSet(severities, Severity.class);
        severitiesToConsider.retainAll(TDF_SEVERITY_LIST);

        // An empty set, or one with no listed severity, gives "N". Otherwise the highest ranked
        // wins, so {WARNING, ERROR} gives "E".
        if (severitiesToConsider.isEmpty()) {
            return "N";
        } else {
            Severity highestSeverity = TDF_SEVERITY_ORDERING.max(severitiesToConsider);
            switch (highestSeverity) {
                case INFORMATION:
                    return "I";
                case WARNING:
                    return "W";
                case ERROR:
                    return "E";
                case HEALTHSAFETY:
                    return "H";
                default:
                    return "N";
            }
        }
    }

    /**
     * Values below 1e-4, which includes zero and all negatives, use scientific notation: 0.00005
     * gives "5E-5" and 0 gives "0E0". Others use plain notation with trailing zeros dropped, so
     * 2.0 gives "2". The US locale fixes the decimal separator as a dot.
     */
    protected String formatReal(double val) {
        String fmt = null;

        if (val < 1e-4)
            fmt = "0.################E0";
        else
            fmt = "0.####################";

        return new DecimalFormat(fmt, DecimalFormatSymbols.getInstance(Locale.US)).format(val);
    }

    /**
     * The default path treats String values as quoted strings.
     */
    protected void writeLispKeyword(String s, Object o) throws IOException {
        writeLispKeyword(s, o, true);
    }

    /**
     * A null value writes nothing, not even the keyword name. Strings are quoted and escaped only
     * when isString is true; Booleans become t or nil; everything else uses toString. With a title
     * of a"b the output is a new line, three spaces, then :title "a\"b".
     */
    protected void writeLispKeyword(String s, Object o, boolean isString) throws IOException {
        if (o != null) {
            write("\n   " + s + " ");
            if (isString && o instanceof String) {
                write("\"" + cleanString((String) o) + "\"");
            } else if (o instanceof Boolean) {
                write(((Boolean) o).booleanValue() ? "t" : "nil");
            } else {
                write(o.toString());
            }
        }
    }

    /**
     * Output goes only to the writer opened by exportTDF. When no export is running, writes are
     * silently dropped.
     */
    protected void write(String str) throws IOException {
        if (fWriter != null) {
            fWriter.write(str);
        }
    }
}
