/*
 * Writes an HST proposal as a paginated, fixed-width text listing. exportFile opens a FileWriter
 * and runs exportListproFile. That method writes the proposal information, then a section for each
 * non-empty group of fixed, solar-system and generic targets and patterns, then every visit, then
 * a summary. Every block goes through write, which counts line ends and starts a new page, with
 * its header and the current subheader, when a 55-line page would overflow. While visits are
 * written, addToListproSummary collects sorted, unique apertures, configurations and other items
 * into fSummaryMap, and writeListproSummary prints them last. The writer, the page and line
 * counters, the subheader and the summary map are instance state shared by these calls, so write
 * needs fListproWriter opened by exportFile first.
 */
package edu.belsavel.hst.apt.io;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.hst.apt.model.ExposureCopy;
import edu.belsavel.hst.apt.model.ExposureGroup;
import edu.belsavel.hst.apt.model.ExposureSpecification;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.HstFixedTarget;
import edu.belsavel.hst.apt.model.HstGenericTarget;
import edu.belsavel.hst.apt.model.HstPatternSpecification;
import edu.belsavel.hst.apt.model.Patterns;
import edu.belsavel.hst.apt.model.VisitSpecification;
import edu.belsavel.hst.apt.model.Visits;
import edu.belsavel.hst.apt.model.solarsystem.HstSolarSystemTarget;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaExportAction;
import edu.belsavel.util.StringUtils;
import edu.belsavel.util.view.TinaOptionPane;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Export action for the formatted listing; model objects are handed this instance so they can
 * write their own rows through write and setCurrentSubheader.
 */
public class ExportListpro extends TinaExportAction {
    /**
     * Type key returned by getType.
     */
    public static final String EXPORT_LISTPRO = "pro";
    private HSTProposalSpecification fProposal = null;
    /**
     * Decides whether visits get a sub-exposure table, whether actionPerformed asks for
     * confirmation, and which global setting canExport accepts.
     */
    private boolean fWriteSubExposures = true;
    /**
     * Open only while exportFile runs; write fails if called outside it.
     */
    private FileWriter fListproWriter;
    private final static String DEFAULT_ACTION_STRING = "Export Formatted Listing [.pro]...";
    /**
     * Ends in a single newline, so each write(DIVIDER) counts as exactly one line on the page.
     */
    private static final String DIVIDER = "------------------------------------------------------------------------------------------------------------------------------------\n";

    public ExportListpro(HSTProposalSpecification proposal) {
        // Default form writes sub-exposures and passes the default action label to the superclass.
        this(proposal, true, DEFAULT_ACTION_STRING);
    }

    public ExportListpro(HSTProposalSpecification proposal, boolean writeSubExposures, String ext) {
        super(ext);
        // pass the Proposal to the export filter.
        fAttribsMap.put(SummaryAttribs.APERTURES, "Apertures");
        // Labels printed in the summary. fAttribsMap is an EnumMap, so the summary rows follow the
        // SummaryAttribs declaration order whatever order these puts use.
        fAttribsMap.put(SummaryAttribs.CONFIGS, "Configurations");
        fAttribsMap.put(SummaryAttribs.MODES, "Opmodes");
        fAttribsMap.put(SummaryAttribs.OPS, "Optional Parameters");
        fAttribsMap.put(SummaryAttribs.SRS, "Special Requirements");
        fAttribsMap.put(SummaryAttribs.SES, "Spectral Elements");
        fAttribsMap.put(SummaryAttribs.TARGS, "Target  Names");
        // Filled by addToListproSummary while visits are written, and read by writeListproSummary.
        fSummaryMap = new HashMap<SummaryAttribs, TreeSet<String>>();

        fProposal = proposal;
        fWriteSubExposures = writeSubExposures;
    }

    @Override
    protected TinaDocument getDocument() {
        return fProposal;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only prompt for confirmation if we are not writing exposure data.
        if (fWriteSubExposures || okToNotWriteSubExposures()) {
            super.actionPerformed(e);
        }
    }

    /**
     * Returns the file on success, or null when file is null or any IOException occurs.
     */
    public File exportFile(File file) {
        // A null file returns null without creating a writer.
        if (file == null) {
            return null;
        }

        try {
            // Opening the FileWriter creates or truncates the file; an IOException here or during
            // the export is caught below and turns into a null result.
            fListproWriter = new FileWriter(file);
            try {
                exportListproFile();
            } finally {
                // The finally block closes the writer even when the export throws; a failure in
                // close is also caught below.
                fListproWriter.close();
            }

            return file;
        }
        catch (IOException iox) {
            return null;
        }
    }

    /**
     * Page length in lines; write compares the running count against it before each block.
     */
    static final int sLISTPRO_LINES_PER_PAGE = 55;
    /**
     * Lines written since the last page header, header included.
     */
    private int fCurrentLineNumber = 0;
    private String fCurrentSubheader = "";
    /**
     * Number printed in the next page header; each header post-increments it.
     */
    private int fCurrentPageNumber = 1;

    /**
     * Every text block passes through here so the page counter stays accurate. Line count is the
     * number of line ends, so trailing blank lines count too: "a\n" counts 1, "a\n\n" counts 2,
     * and "" counts 0.
     */
    public void write(String string) throws IOException {
        // A split limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of "\n" characters.
        int lineCount = string.split("\n", -1).length - 1;

        if ((fCurrentLineNumber + lineCount) > sLISTPRO_LINES_PER_PAGE) {
            writeListproNewPageHeader();
        }

        fListproWriter.write(string);
        fCurrentLineNumber += lineCount;
    }

    public void setCurrentSubheader(String subheader) {
        // Only stored; it is written by the next page header or by an explicit
        // writeListproSubheader call.
        fCurrentSubheader = subheader;
    }

    public void writeListproSubheader() throws IOException {
        // Goes through write so the subheader's lines count toward the page.
        write(fCurrentSubheader);
    }

    public void writeListproNewPageHeader() throws IOException {
        Integer phase2id = ((HSTProposalSpecification) getDocument()).getPhase2ID();
        String version = AptController.getProposalLibraryVersion();
        String date = AptController.getProposalCheckinDate();
        String header = "";

        // Every page after the first begins with a form-feed character; the first page has none.
        if (fCurrentPageNumber > 1) {
            // Fifty blank columns, the id right-aligned in 5, the version padded to 3, the date
            // and the page number in 3, then two line breaks; the post-increment prints the
            // current page number and then advances it.
            header =
                   String.format("%c%50s%5d(%3s) - %s - [%3d]%n%n", (char) 0x0C, "", phase2id, version, date, fCurrentPageNumber++);
        }
        else {
            header = String.format("%50s%5d(%3s) - %s - [%3d]%n%n", "", phase2id, version, date, fCurrentPageNumber++);
        }

        // Resetting before writing means the header's own write can't trigger another page break,
        // and the new page's count starts with the header's two lines.
        fCurrentLineNumber = 0;
        write(header);
        writeListproSubheader();
    }

    public void resetPageNumbers() {
        // Returns the counters and subheader to the state of a fresh listing.
        fCurrentPageNumber = 1;
        fCurrentLineNumber = 0;
        fCurrentSubheader = "";
    }

    public void exportListproFile() throws IOException {

        Patterns patterns = fProposal.getPatterns();
        Visits visits = fProposal.getVisits();

        //  For iterating over children
        List pats = patterns.getChildren(HstPatternSpecification.class);
        List targets = fProposal.getTargets().getFixedTargets();
        List solar_targs = fProposal.getTargets().getChildren(HstSolarSystemTarget.class);
        List generics = fProposal.getTargets().getChildren(HstGenericTarget.class);
        List vis = visits.getSortedVisitList();
        String divider = DIVIDER;
        //
        //  Write each group. At the beginning of each group, reset
        //  the current page/line number and subheader.
        //
        fProposal.getProposalInformation().listproFileWriter(this);

        // Each section is written only when its list is non-empty. It sets its column heading as
        // the subheader and then forces a new page, so the section starts on its own page and its
        // heading repeats on every overflow page.
        if (targets != null && targets.size() > 0) {
            // Set current subheader. This will be written with
            //  a page header if a new page is begun, or explicitly
            //  when the first item is written to the file
            setCurrentSubheader(
                                "TARGET LIST    Fixed Targets\n"
                                        + divider
                                        + "Tar|   Target   |         Target        |            Target              |Coord   | Radial |"
                                        + "             Flux data\nNo |    Name    |       Description     |           Position             |Eqnx    |"
                                        + "  Vel.  |\n"
                                        + divider);
            writeListproNewPageHeader();

            // The raw List is iterated as HstFixedTarget without a check; a different element type
            // would fail with a ClassCastException here.
            Iterator<HstFixedTarget> targList = targets.iterator();
            while (targList.hasNext()) {
                HstFixedTarget targ = targList.next();
                targ.listproFileWriter(this);
                write(divider);
            }
        }
        if (solar_targs != null && solar_targs.size() > 0) {
            setCurrentSubheader("TARGET LIST    Solar System Targets\n"
                    + divider);
            writeListproNewPageHeader();

            Iterator<HstSolarSystemTarget> sstargList = solar_targs.iterator();
            while (sstargList.hasNext()) {
                HstSolarSystemTarget sstarg = sstargList.next();
                writeSolarSystemTarget(sstarg);
                // A blank line separates each solar-system target block from its divider.
                write("\n");
                write(divider);
            }
        }
        if (generics != null && generics.size() > 0) {
            setCurrentSubheader(
                                "TARGET LIST    Generic Targets\n"
                                        + divider
                                        + "Tar|   Target   |         Target        |        Selection Criteria        |                  Flux data\nNo |    Name    |       Description     |                                  |"
                                        + "\n" + divider);
            writeListproNewPageHeader();

            Iterator<HstGenericTarget> genList = generics.iterator();
            while (genList.hasNext()) {
                HstGenericTarget gen = genList.next();
                writeGenericTarget(gen);
                write(divider);

            }

        }
        if (pats != null && pats.size() > 0) {
            setCurrentSubheader("Patterns\n" + divider);
            writeListproNewPageHeader();

            Iterator<HstPatternSpecification> patList = pats.iterator();
            while (patList.hasNext()) {
                HstPatternSpecification pat = (patList.next());
                pat.listproFileWriter(this);
                write(divider);
            }
        }

        // Each visit starts on a new page.
        Iterator<VisitSpecification> visitList = vis.iterator();
        while (visitList.hasNext()) {
            // Clearing is needed because the previous visit left its exposure or sub-exposure
            // heading as the subheader, which would otherwise print on this visit's first page.
            setCurrentSubheader("");
            writeListproNewPageHeader();

            VisitSpecification visit = visitList.next();
            listproFileWriter(visit, fWriteSubExposures);
        }

        // The summary comes after all visits because writing the visits is what fills the summary
        // map.
        writeListproSummary();
        write("\n");
    }

    public void listproFileWriter(VisitSpecification visit, boolean writeSubExposures) throws IOException {
        String divider = DIVIDER;
        // An empty label is used when the visit has no number.
        String visitnum = visit.getNumber() != null && visit.getNumber().toString() != "null" ? visit.getNumber() : "";
        write("Visit: " + visitnum + "\n");
        // Every visit-level requirement string also goes into the Special Requirements summary.
        Iterator<String> it = visit.getRequirements().getRequirementsAsStrings().iterator();
        while (it.hasNext()) {
            String thisReq = it.next();
            addToListproSummary(SummaryAttribs.SRS, thisReq);
        }

        String requi =
                       (visit.getRequirements() != null && !("".equals(visit.getRequirements().getRequirementsString()))) ? visit
                                                                                                                                     .getRequirements()
                                                                                                                                     .getRequirementsString()
                                                                                                                         : "<none>";

        String[] vreq = { "", "Visit Requirements:", requi };
        // Three columns: a 4-wide indent, a 20-wide label and a 91-wide value; the same widths are
        // reused for the on-hold and additional-comment rows.
        int[] vreqw = { 4, 20, 91 };
        write((StringUtils.getColumnatedStrings(vreq, vreqw)).toString());
        String ohc =
                     (visit.getOnHoldComments() != null && !("".equals(visit.getOnHoldComments().toString()))) ? visit
                                                                                                                           .getOnHoldComments()
                                                                                                                           .toString()
                                                                                                               : "<none>";

        String[] on_hold = { "", "On Hold Comments:", ohc };
        write((StringUtils.getColumnatedStrings(on_hold, vreqw)).toString());

        String add_coms =
                          (visit.getComments() != null && !("".equals(visit.getComments().toString()))) ? visit
                                                                                                                            .getComments()
                                                                                                                            .toString()
                                                                                                              : "<none>";
        String[] adds = { "", "Additional Comments:", add_coms };
        write((StringUtils.getColumnatedStrings(adds, vreqw)).toString());

        List childs = visit.getChildren();
        List exposures = null;
        String targetname = null;
        String apertureStr = null;
        String configStr = null;
        String modeStr = null;
        String config = null;
        String aperture = null;
        String opmode = null;
        if (childs != null) {
            //  Map the first exposure of each group to the SR comments
            //  of the groups that begin with it.
            Hashtable srTable = new Hashtable();
            Iterator<TinaDocumentElement> it2 = childs.iterator();
            while (it2.hasNext()) {
                TinaDocumentElement sibling = it2.next();
                if (sibling instanceof ExposureGroup) {
                    ExposureGroup expGroup = (ExposureGroup) sibling;
                    // The top-level group's SR text is keyed by its first exposure. Each group
                    // returned by getExposureGroups whose first exposure is already a key adds its
                    // SR to that list, and any other starts a new list. Example: group A starts at
                    // exposure 1 and its subgroup B also starts there, so exposure 1 maps to [SR
                    // of A, SR of B].
                    ExposureSpecification firstExp = expGroup.getFirstExposureInGroup();
                    List tempList = null;
                    if (firstExp != null) {
                        tempList = new Vector();
                        tempList.add(expGroup.getPropFileSR());
                        // put replaces any list already stored for this exposure.
                        srTable.put(firstExp, tempList);
                        Iterator<ExposureGroup> expGroupIt = expGroup.getExposureGroups().iterator();
                        while (expGroupIt.hasNext()) {
                            ExposureGroup tmpExpGroup = expGroupIt.next();
                            ExposureSpecification tmpExpSpec = tmpExpGroup.getFirstExposureInGroup();
                            if (tmpExpSpec != null) {
                                Object obj = srTable.get(tmpExpSpec);
                                if (obj != null) {
                                    List templist = (List) obj;
                                    templist.add(tmpExpGroup.getPropFileSR());
                                }
                                else {
                                    tempList = new Vector();
                                    tempList.add(tmpExpGroup.getPropFileSR());
                                    srTable.put(tmpExpSpec, tempList);
                                }
                            }
                        }
                    }
                }
            }
            exposures = visit.getExposures();
            if (exposures != null) {
                // Add subheading for exposures
                setCurrentSubheader(
                                    "\n\nExposures\n"
                                            + divider
                                            + "Exp |   Target  | Instr  | Oper. | Aper    |Spectral|Central|           Optional           |Num|   Time   |       Special\n"
                                            + "Num |    Name   | Config | Mode  | or FOV  |Element |Waveln.|          Parameters          |Exp|  (Total) |     Requirements\n"
                                            + divider);
                // Written explicitly because the visit's page is already started; it stays set so
                // overflow pages repeat it.
                writeListproSubheader();

                Iterator<ExposureSpecification> expList = exposures.iterator();
                while (expList.hasNext()) {
                    ExposureSpecification e = expList.next();
                    List tmpList = null;
                    // tmpList stays null for an exposure that begins no group.
                    if (srTable.get(e) != null) {
                        tmpList = (List) srTable.get(e);
                    }
                    // The exposure writes its own row and receives the SR texts of the groups it
                    // begins.
                    e.listproFileWriter(this, tmpList);
                    write(divider);
                    aperture = e.getAperture();
                    if (aperture != null) {
                        addToListproSummary(SummaryAttribs.APERTURES, aperture);
                    }

                    config = e.getConfig();
                    if (config != null) {
                        addToListproSummary(SummaryAttribs.CONFIGS, config);
                    }

                    opmode = e.getOpmode();
                    if (opmode != null) {
                        addToListproSummary(SummaryAttribs.MODES, opmode);
                    }

                    // A split limit of 0 drops trailing empty strings, and the parts are not
                    // trimmed: "A=1, B=2" gives "A=1" and " B=2". An empty parameter string gives
                    // [""], which addToListproSummary does not add.
                    String ops_split[] = (e.getInstrumentUsage().getOptionalParameters().getInstrumentParametersAsString()).split(",", 0);
                    // Split the comma-separated parameters and add each one to the summary.
                    for (int i = 0; i < ops_split.length; i++) {
                        String op = ops_split[i];
                        addToListproSummary(SummaryAttribs.OPS, op);
                    }

                    // The exposure's special requirements are listed together with the group SR
                    // texts found above, and they go into the same summary as the visit
                    // requirements.
                    List<String> srs = e.getSpecialRequirements().getRequirementsAsStrings(tmpList);

                    it = srs.iterator();
                    while (it.hasNext()) {
                        String thisReq = it.next();
                        addToListproSummary(SummaryAttribs.SRS, thisReq);
                    }

                    String se = e.getSpectralElement();
                    if (se != null) {
                        addToListproSummary(SummaryAttribs.SES, se);
                    }

                    // A second spectral element is summarized under the same category as the
                    // first.
                    se = e.getSpectralElement2();
                    if (se != null) {
                        addToListproSummary(SummaryAttribs.SES, se);
                    }

                    String ta = e.getTargetName();
                    if (ta != null) {
                        addToListproSummary(SummaryAttribs.TARGS, ta);
                    }
                }
                //	Write the Sub-Exposures only if the boolean is true.
                if (writeSubExposures) {
                    setCurrentSubheader(
                                        "\nSub Exposures\n"
                                                + divider
                                                + "Target             | Exp |Instr   | Oper. |  Aper  |Spectral|Cent.|Primary     |Secondary   |Iteration |CR-SPLIT  |Orbit  |Duration\n"
                                                + "Name               | Num |Config  | Mode  | or FOV |Element |Wave.|Pattern Pos |Pattern Pos |Num       |Num       |Number |\n"
                                                + divider);
                    writeListproSubheader();

                    // A second pass over the same exposures, so every sub-exposure row comes after
                    // all exposure rows; each exposure writes one row per copy.
                    expList = exposures.iterator();
                    while (expList.hasNext()) {
                        ExposureSpecification aExp = expList.next();
                        Iterator<ExposureCopy> copyIt = aExp.getExposureCopies().iterator();
                        while (copyIt.hasNext()) {
                            ExposureCopy nextCopy = copyIt.next();
                            nextCopy.listproFileWriter(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the category's set on first use. An empty item is not added, but it still creates
     * the set, so the category then appears in the summary with a blank item list. The item must
     * not be null, since TreeSet throws NullPointerException on a null element.
     */
    public void addToListproSummary(SummaryAttribs attrib, String item) {
        TreeSet<String> thisList = fSummaryMap.get(attrib);
        if (thisList == null) {
            thisList = new TreeSet<String>();
        }
        if (!("".equals(item))) {
            thisList.add(item);
        }
        // Needed only when the set was just created; for an existing set it stores the same object
        // again.
        fSummaryMap.put(attrib, thisList);
    }

    /**
     * The items collected for the attribute, or null when none was.
     */
    public TreeSet<String> getListproSummary(SummaryAttribs attrib) {
        return fSummaryMap.get(attrib);
    }

    //
    //  Write the bottom of the *.pro file. This is just a listing
    //  of all the unique items for various categories like
    //  configurations, apertures, etc. The maps should have
    //  accumulated this information as we wrote the file.
    //
    public void writeListproSummary() throws IOException {
        Integer phase2id = fProposal.getPhase2ID();
        String divider = DIVIDER;

        setCurrentSubheader("");
        // The summary starts on its own page with no subheader.
        writeListproNewPageHeader();
        // The id is right-aligned in 6 columns; a null id prints as "null".
        write(String.format("            Summary Form for Proposal %6d%n%n", phase2id));
        write(String.format("%1s %-28s %-99s%n", "", "Item", "Used in this proposal"));
        write(divider);

        Iterator<Map.Entry<SummaryAttribs, String>> it = fAttribsMap.entrySet().iterator();
        TreeSet<String> s;
        String key, items;

        while (it.hasNext()) {
            Map.Entry<SummaryAttribs, String> pairs = it.next();
            // Same value as pairs.getValue(): the label for this category.
            key = fAttribsMap.get(pairs.getKey());
            s = fSummaryMap.get(pairs.getKey());
            // Categories that never received an item are left out of the summary.
            if (s != null) {
                items = "";
                Iterator<String> jt = s.iterator();

                while (jt.hasNext()) {
                    String s1 = jt.next();
                    items += s1 + ", ";
                }

                // Removes the final ", ". Example: {"A", "B"} builds "A, B, " and becomes "A, B".
                // An empty set leaves "", which the length check protects from substring.
                if (items.length() >= 2) {
                    items = items.substring(0, items.length() - 2);
                }

                String[] summary = { "", key, items };
                // A 1-wide indent, a 28-wide label and a 99-wide item list, matching the heading
                // line above.
                int[] summaryw = { 1, 28, 99 };
                write((StringUtils.getColumnatedStrings(summary, summaryw)).toString());
                write(divider);
            }
        }
    }

    //
    //  Solar-system target writer
    //
    public void writeSolarSystemTarget(HstSolarSystemTarget sstarg) throws IOException {
        StringBuffer outBuffer;
        // The whole target block is built in a buffer and written once, so the page-break check
        // moves the block as a unit and never splits it.
        outBuffer = new StringBuffer();
        String divider = DIVIDER;
        final String ls = "\n";
        String num, name, keyword, desc, data, comments, mag, fluxes;
        String lev1, lev2, lev3, win_str;
        num = sstarg.getNumber() != null ? sstarg.getNumber().toString() : "";
        name = sstarg.getName() != null ? sstarg.getName() : "";
        keyword = sstarg.getKeyword() != null ? sstarg.getKeyword() : "";
        desc = sstarg.getSSTextDescription() != null ? sstarg.getSSTextDescription() : "";

        if (keyword != "") {
            // The keyword is put in front of the description, separated by a space.
            desc = keyword + " " + desc;
        }

        lev1 = sstarg.getLevel1() != null ? sstarg.getLevel1() : "";
        lev2 = sstarg.getLevel2() != null ? sstarg.getLevel2() : "";
        lev3 = sstarg.getLevel3() != null ? sstarg.getLevel3() : "";
        win_str = sstarg.getWindowsString(true) != null ? sstarg.getWindowsString(true) : "";
        mag = sstarg.getPropFileMagnitude() != null ? sstarg.getPropFileMagnitude() : "";
        fluxes = sstarg.getPropFileFluxes() != null ? sstarg.getPropFileFluxes() : "";

        if (mag != "") {
            // The magnitude goes on its own line above the fluxes.
            fluxes = mag + "\n" + fluxes;
        }

        // The data text ends in a newline, and each optional line below begins with one, so every
        // present item lands on its own line.
        data = fluxes + ls;

        if (sstarg.getEphemCenter() != null) {
            data += "\nEphemeris Center: " + sstarg.getEphemCenter();
        }
        if (sstarg.getEphemerisUncertainty() != null) {
            data += "\nEphemeris Uncertainty:   " + sstarg.getEphemerisUncertaintyString();
            if (sstarg.getEphemerisUncertaintyUnits() != null) {
                data += " " + sstarg.getOutputAbbreviationUnits(sstarg.getEphemerisUncertaintyUnits());
            }
        }

        if (sstarg.getAcquisitionUncertainty() != null) {
            data += "\nAcquisition Uncertainty: " + sstarg.getAcquisitionUncertaintyString();
            if (sstarg.getAcquisitionUncertaintyUnits() != null) {
                data += " " + sstarg.getOutputAbbreviationUnits(sstarg.getAcquisitionUncertaintyUnits());
            }
        }

        if (sstarg.getMossPlanningBeginDate() != null) {
            data += "\nMOSS Planning Start: " + sstarg.getMossPlanningBeginDate();
        }
        if (sstarg.getMossPlanningEndDate() != null) {
            data += "\nMOSS Planning End: " + sstarg.getMossPlanningEndDate();
        }

        if (sstarg.getMossShowWindowsFlag()) {
            data += "\nMOSS Show Windows: " + sstarg.getMossShowWindows();
        }
        comments = sstarg.getComment() != null ? sstarg.getComment() : "";

        // Target number and name on one line: the number is cut or padded to 4 characters, and the
        // name is left-aligned in at least 12.
        outBuffer.append(String.format("%-14s %4.4s         %-12s %-12s%n", "TARGET NUMBER:", num, "TARGET NAME:", name));
        outBuffer.append(divider);
        String[] target_descr = { "TARGET DESCRIPTION:", desc };
        int[] tdw = { 19, 42 };
        outBuffer.append((StringUtils.getColumnatedStrings(target_descr, tdw)).toString());
        outBuffer.append(divider);
        outBuffer.append(String.format("%34s                                         %-34s%n", "TARGET POSITION LEVEL 1",
                "TARGET POSITION LEVEL 2"));
        outBuffer.append(ls);
        String[] ssres = { "", lev1, " ", "", lev2 };
        // Two 57-wide value columns, each after a 3-wide indent and split by a 1-wide gap; the
        // level, windows and data/comment rows all reuse these widths.
        int[] widths = { 3, 57, 1, 3, 57 };
        outBuffer.append((StringUtils.getColumnatedStrings(ssres, widths)).toString());
        outBuffer.append(ls);
        outBuffer.append(divider);
        outBuffer.append(String.format("%34s                                         %-34s%n", "TARGET POSITION LEVEL 3", "WINDOWS"));
        outBuffer.append(ls);
        String[] ssres2 = { "", lev3, " ", "", win_str };
        outBuffer.append((StringUtils.getColumnatedStrings(ssres2, widths)).toString());
        outBuffer.append(ls);
        outBuffer.append(divider);
        outBuffer.append(String.format("%-34s                                         %-34s%n", "DATA", "COMMENTS"));
        outBuffer.append(ls);
        String[] ssres3 = { "", data, " ", "", comments };
        outBuffer.append((StringUtils.getColumnatedStrings(ssres3, widths)).toString());
        outBuffer.append("\n");
        write(outBuffer.toString());
    }

    //
    //  Function to write generic targs.
    //
    public void writeGenericTarget(HstGenericTarget gen) throws IOException {
        String num, name, desc, data, crit, mag, fluxes;
        boolean firstOne = true;
        num = gen.getNumber() != null ? gen.getNumber().toString() : "";
        name = gen.getName() != null ? gen.getName() : "";

        desc = "";

        // With a category, every description item follows ", ". Without one, every item but the
        // first does. For example, a, b, c gives "a, b, c".
        if (gen.getCategory() != null) {
            desc = gen.getCategory();
            firstOne = false;
        }
        if (gen.getDescription() != null) {
            Iterator<String> it = gen.getDescription().iterator();
            while (it.hasNext()) {
                if (!firstOne) {
                    desc += ", ";
                }
                desc += it.next();
                firstOne = false;
            }
        }

        // Selection criteria are printed in upper case.
        crit = gen.getPropFileCriteria() != null ? gen.getPropFileCriteria().toUpperCase() : "";

        mag = gen.getPropFileMagnitude() != null ? gen.getPropFileMagnitude() : "";

        fluxes = gen.getPropFileFluxes() != null ? " " + gen.getPropFileFluxes() : ""; //Leading space needed for formatting
        data = mag + fluxes;

        String[] generr = { num, name, desc, crit, data };
        // Widths match the generic-target column heading: number, name, description, selection
        // criteria, flux data.
        int[] widths = { 3, 12, 23, 34, 56 };
        StringBuffer target_columns = StringUtils.getColumnatedStrings(generr, widths);

        // A comments row is added only when the comment is non-empty. It goes into the same
        // buffer, so the single write below keeps it on the same page as the target row.
        if (gen.getComment() != null && gen.getComment().length() > 0) {
            target_columns.append("\n");
            String[] comments = { "", "Comments:", gen.getComment() };
            int[] cwidths = { 3, 9, 59 };
            target_columns.append(StringUtils.getColumnatedStrings(comments, cwidths));
        }
        write((target_columns.toString()));
    }

    public String getType() {
        return EXPORT_LISTPRO;
    }

    @Override
    public boolean canExport(String filename) {
        // True only when the superclass accepts the file and the global no-sub-exposures setting
        // differs from this instance's flag. Example: with isNoSubExposures() true, only an
        // instance built with writeSubExposures false accepts.
        if (super.canExport(filename)) {
            boolean noSubExposures = AptController.isNoSubExposures();
            return (noSubExposures != fWriteSubExposures);
        }
        return false;
    }

    /**
     * True only when the user picks OK in the warning dialog.
     */
    private boolean okToNotWriteSubExposures() {
        final String ok = "OK";
        final String cancel = "CANCEL";
        final String[] options = { ok, cancel };
        final String message =
                             "When you export without the sub-exposure information, you lose all\n"
                                     + "knowledge of your Orbit Planner processing.  This means that all orbit\n"
                                     + "numbers and actual durations are lost.  This is particularly important\n"
                                     + "if you used the Auto-Adjust feature, since the results from the\n"
                                     + "adjustments are stored in the actual duration fields.\n\n"
                                     + "Click on OK to proceed";

        // A null parent and options[0] as the initial choice, so OK is the default button.
        final int result =
                         TinaOptionPane.showOptionDialog(null, message, "Don't Write SubExposures Confirmation?",
                                                         JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        // A dialog closed without a choice returns CLOSED_OPTION (-1), which cancels like CANCEL.
        return (result != JOptionPane.CLOSED_OPTION && ok.equals(options[result]));
    }

    /**
     * Summary categories; their declaration order sets the order of the summary rows.
     */
    public static enum SummaryAttribs {
        APERTURES,
        CONFIGS,
        MODES,
        OPS,
        SRS,
        SES,
        TARGS
    };

    /**
     * Category labels printed in the summary, filled in the constructor.
     */
    public EnumMap<SummaryAttribs, String> fAttribsMap = new EnumMap<SummaryAttribs, String>(SummaryAttribs.class);
    private HashMap<SummaryAttribs, TreeSet<String>> fSummaryMap;

}
