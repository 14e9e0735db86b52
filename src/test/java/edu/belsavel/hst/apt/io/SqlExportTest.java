/*
 * Checks the database load script (.sql) written for a proposal. `proposal()` builds a proposal
 * with cover-page text, and the tests fill in targets, patterns and visits through the same
 * creation actions the editor uses. They then export either through the command line
 * (`exportFromCommandLine`) or through the Export menu action (`exportFromMenu`) and search the
 * script text for exact DELETE and INSERT fragments. The checks cover the order of the DELETE
 * blocks, the rows written for Phase 1 and Phase 2, the refusal when there is no Phase II ID, and
 * how timing values are converted into row units under a non-English locale.
 */
package edu.belsavel.hst.apt.io;

import static edu.belsavel.hst.apt.model.ProposalDocumentTest.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.hst.apt.model.ExposureGroup;
import edu.belsavel.hst.apt.model.ExposureSpecification;
import edu.belsavel.hst.apt.model.HSTProposalInformation;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.HstFixedTarget;
import edu.belsavel.hst.apt.model.ProposalDocumentTest;
import edu.belsavel.hst.apt.model.VisitSpecification;
import edu.belsavel.tina.model.TinaDocument.ProposalPhase;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaExportAction;

/**
 * The database load script (.sql) of a proposal, written from the command line or the
 * Export menu.
 */
public class SqlExportTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    /** Sets the element's fields of these names from the texts that follow them; returns the element. */
    private static TinaDocumentElement set(TinaDocumentElement element, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            ProposalDocumentTest.set(element, namesAndValues[i], namesAndValues[i + 1]);
        }
        return element;
    }

    /** A proposal in that phase, with that Phase II ID, a title, abstract and observing description. */
    private static HSTProposalSpecification proposal(ProposalPhase phase, Integer id) {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        HSTProposalInformation info = proposal.getProposalInformation();
        info.setProposalPhase(phase);
        info.setPhase2ID(id);
        set(info, "Title", "Disks around young stars", "Abstract", "Dust (and gas).", HSTProposalInformation.CATEGORY, "GO");
        set(info.getQuestions(), "Observing Description", "Two visits.");
        return proposal;
    }

    /** Saves the proposal, writes p.sql from it on the command line and returns the script. */
    private String exportFromCommandLine(HSTProposalSpecification proposal) throws Exception {
        // Fixed names in a per-test folder mean this can run only once per test, since newFile and
        // newFolder fail on a name that already exists.
        File xml = fFolder.newFile("proposal.xml");
        proposal.save(xml);
        File out = fFolder.newFolder("out");
        // The command-line settings are cleared in finally even when the export fails, so the next
        // test starts without an export list or an output folder.
        List<String> files = AptController.parseCommandLine(new String[] {"-export", "p.sql", "-output", out.getPath(), xml.getPath()});
        try {
            assertEquals(0, AptController.export(files));
        } finally {
            AptController.setSetting("export", null);
            AptController.setSetting("output", null);
        }
        return new String(Files.readAllBytes(new File(out, "p.sql").toPath()), Charset.defaultCharset());
    }

    @Test
    public void scriptDeletesAndInsertsTheRowsOfAPhase2Proposal() throws Exception {
        HSTProposalSpecification proposal = proposal(ProposalPhase.PHASE2MODE, 12345);
        // Targets are numbered in creation order: this fixed target is 1, the solar-system target
        // 2 and the generic target 3. Those numbers appear in the expected target rows.
        HstFixedTarget fixed = (HstFixedTarget) set(create(proposal.getTargets(), "New Fixed Target"), "Name", "NGC-104");
        set(fixed.getPosition(), "RA", "10 0 0", "Dec", "+20 0 0");
        set(fixed.getFluxInformation(), "V Magnitude", "12.5");
        set(create(proposal.getTargets(), "New Solar System Target"), "Name", "IO-SPOT", "Level 1", "STD=JUPITER");
        set(create(proposal.getTargets(), "New Generic Target"), "Name", "ANY-GALAXY", "Criteria", "galaxy in field");
        set(create(proposal.getPatterns(), "New Pattern"), "Pattern Type", "LINE", "Number of Points", "3", "Point Spacing", "0.5");
        VisitSpecification first = create(proposal.getVisits(), "New Visit");
        set(first, "After", "01-Jan-2020 00:00:00", "CVZ", "true");
        ExposureSpecification exposure = first.getExposures().get(0);
        set(exposure, "Target", "NGC-104", "Config", "WFC3/UVIS", "Mode", "ACCUM", "Exposure Time", "100", "Comments", "check (this)",
                "Optional Parameters", "CR-SPLIT=2", "Wavelength", "6563 A");
        set(exposure.getSpecialRequirements(), "Shadow", "true", "POS TARG", "1.5,-2");
        // A Pattern group using pattern 1 makes its exposure 01.002 carry PATTERN with "PAT001".
        ExposureGroup group = (ExposureGroup) set(create(first, "New Exposure Group"), "Type", ExposureGroup.PATTERN, "Pattern Number", "1");
        set(create(group, "New Exposure"), "Target", "ANY-GALAXY");
        VisitSpecification second = create(proposal.getVisits(), "New Visit");
        set(second, "Orient From", "01", "Orient From Min", "10", "Orient From Max", "20");
        set(second.getExposures().get(0), "Target", "IO-SPOT");

        String sql = exportFromCommandLine(proposal);
        // Starts at -1, so a DELETE that is missing (indexOf gives -1) fails the first comparison.
        // Each later table must appear after the one before it, which fixes the alphabetical order
        // of the list.
        int last = -1;
        for (String table : new String[] {"abstract", "apt_diagnostics", "circ_fixed_targets", "coverpage", "description_text", "exp_opparm",
                "exposure", "exposure_comment", "exposure_special_reqs", "fixed_targets", "generic_targets", "link_set", "moving_targets",
                "parallel_proposal", "pattern_data", "quad_fixed_targets", "sub_exposure", "tar_fixedpos_j2000", "target_flux", "targets",
                "visit_comment", "visit_special_reqs"}) {
            int delete = sql.indexOf("DELETE from " + table + " WHERE prop_id = 12345\ngo\n");
            assertTrue(table, delete > last);
            last = delete;
        }
        // All DELETE blocks must come before the first INSERT.
        assertTrue(last < sql.indexOf("INSERT INTO"));
        // Some worked values: RA "10 0 0" is 10 hours, written as 150.0 degrees (10 × 15); Dec
        // "+20 0 0" is 20.0. "Dust (and gas)." becomes "Dust {and gas}." because parentheses are
        // written as braces. Visit 1 of proposal 12345 has the key "1234501".
        for (String row : new String[] {"INSERT INTO coverpage (prop_id, title, type)\nVALUES (12345, \"Disks around young stars\", \"GO\")",
                "INSERT INTO abstract (prop_id, abstract)\nVALUES (12345, \"Dust {and gas}.\")", "VALUES (12345, \"Two visits.\", \"\", \"\")",
                "VALUES (12345, \"NGC-104\", \"F\", 1,", "VALUES (12345, \"IO-SPOT\", \"S\", 2,", "VALUES (12345, \"ANY-GALAXY\", \"G\", 3,",
                "VALUES (12345, \"NGC-104\", \"\", \"P\", \"A\", 0.0, 0.0, 150.0, 0.0, -1, -1, 20.0,",
                "VALUES (12345, \"NGC-104\", 0.0, 0.0, 1.500000000000000e+02, 2.000000000000000e+01)",
                "VALUES (12345, \"ANY-GALAXY\", \"GALAXY IN FIELD\")", "VALUES (12345, \"IO-SPOT\", \"STD=JUPITER\", \"\", \"\", \"\", \"EARTH\")",
                "VALUES (12345, \"NGC-104\", 1, \"BB\", \"V\", -1, 0.0, 12.5, \"\")",
                "VALUES (12345, \"01\", \"\", 001, \"01.001\", \"NGC-104\", \"\", \"F\", \"WFC3/UVIS\", \"ACCUM\", \"\", \"\", -1, -1, 1, 100, 100, -1)",
                "VALUES (12345, \"02\", \"\", 001, \"02.001\", \"IO-SPOT\", \"\", \"S\",", "VALUES (12345, \"01\", 001, \"01.001\", \"check {this}\")",
                "VALUES (12345, \"01\", 001, \"01.001\", \"CR-SPLIT\", \"2\")",
                "001, \"01.001\", \"SHADOW\", \"\")", "001, \"01.001\", \"POS TARG\", \"\", \"1.5\", \"-2\")",
                "002, \"01.002\", \"PATTERN\", \"PAT001\", \"1\")", "VALUES (12345, \"01\", \"1234501\", \"CVZ\", \"\")",
                "VALUES (12345, \"01\", \"1234501\", \"AFTER\", \"\", \"2458849.5\")",
                "VALUES (12345, \"02\", \"1234502\", \"ORIENT FROM\", \"\", \"10.0\", \"20.0\", \"01\")",
                "VALUES (12345, 1, \"LINE\", \"\", \"\", 3, 0.5, -1,", "VALUES (\"01\", 12345, \"01\")", "VALUES (\"01\", 12345, \"02\")",
                "VALUES (12345, \"\", 0, \"\", \"Last Name is required.\", \"\", \"ERROR\")"}) {
            assertTrue(row + " in\n" + sql, sql.contains(row));
        }
        // A diagnostic of a target whose number was cleared goes to target 0.
        set(fixed, "Number", "", "RA PM", "fast");
        // This export goes through the menu because exportFromCommandLine has already used its
        // fixed file names in this test.
        sql = new String(Files.readAllBytes(exportFromMenu(proposal).toPath()), Charset.defaultCharset());
        assertTrue(sql, sql.contains("VALUES (12345, \"\", 0, \"\", \"Illegal value for RA PM: fast\", \"\", \"ERROR\")"));
    }

    /** Writes p.sql with the proposal's Export menu entry; returns the file written, or null. */
    private File exportFromMenu(HSTProposalSpecification proposal) throws Exception {
        for (TinaExportAction action : proposal.getExportActions()) {
            // Returns null without writing a file when the action declines to export, as it does
            // for a proposal with no Phase II ID.
            if (action.getValue(javax.swing.Action.NAME).equals("Export Database Load Script [.sql]...")) {
                assertTrue(action.canExport("p.sql"));
                return action.exportFile(new File(fFolder.getRoot(), "p.sql"));
            }
        }
        throw new AssertionError("no SQL export");
    }

    @Test
    public void phase1ProposalGetsOnlyItsCoverpageAbstractAndDescription() throws Exception {
        HSTProposalSpecification proposal = proposal(ProposalPhase.PHASE1MODE, 12345);
        set(create(proposal.getTargets(), "New Fixed Target"), "Name", "NGC-104");
        String sql = new String(Files.readAllBytes(exportFromMenu(proposal).toPath()), Charset.defaultCharset());
        // split gives one more piece than there are separators, so three INSERTs make four pieces.
        // The text after the last INSERT is never empty, so no trailing piece is dropped.
        assertEquals(3, sql.split("INSERT INTO ").length - 1);
        assertTrue(sql.contains("INSERT INTO coverpage") && sql.contains("INSERT INTO abstract") && sql.contains("INSERT INTO description_text"));
    }

    @Test
    public void proposalWithoutPhase2IdGetsTheMessageAndNoFile() throws Exception {
        // System.err is swapped for a buffer so the refusal message can be read, and the original
        // stream is restored in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertNull(exportFromMenu(proposal(ProposalPhase.PHASE2MODE, null)));
        } finally {
            System.setErr(err);
        }
        // Beyond the null return, no p.sql may be left in the folder.
        assertFalse(new File(fFolder.getRoot(), "p.sql").exists());
        assertTrue(log.toString().contains("Unable to export SQL without a Phase 2 proposal ID."));
    }

    @Test
    public void visitTimingRequirementsAreWrittenInTheUnitsOfTheRows() throws Exception {
        HSTProposalSpecification proposal = proposal(ProposalPhase.PHASE2MODE, 12345);
        set(create(proposal.getVisits(), "New Visit"), "Between", "01-Jan-2020 00:00:00 AND 02-Jan-2020 12:00:00", "Guiding Tolerance", "2",
                "Period", "2.5 Days", "Zero Phase", "0.25", "Orient", "10D TO 20D", "Group Within", "01, 02 WITHIN 3 Days", "Same Orient As", "02");
        set(create(proposal.getVisits(), "New Visit"), "After Visit", "01", "After Visit By", "1 Days", "After Visit To", "48 Hours");
        create(proposal.getVisits(), "New Visit");
        set(create(proposal.getVisits(), "New Visit"), "After Visit", "03", "Group Within", "04, 05 WITHIN 1 Days");
        create(proposal.getVisits(), "New Visit");
        // The numbers are written with points whatever the default locale.
        Locale locale = Locale.getDefault();
        // The German locale uses a decimal comma, so an export that formatted through the default
        // locale would write "2,5" and fail the row checks. The default is restored in finally.
        Locale.setDefault(Locale.GERMANY);
        String sql;
        try {
            sql = exportFromCommandLine(proposal);
        } finally {
            Locale.setDefault(locale);
        }
        for (String row : new String[] {"\"02\", \"1234502\", \"AFTER BY\", \"\", \"01\", \"86400\", \"172800\")",
                "\"01\", \"1234501\", \"BETWEEN\", \"\", \"2458849.5\", \"2458851.0\")",
                "\"01\", \"1234501\", \"GUID TOL\", \"\", \"5.555555555555556e-04\")",
                "\"01\", \"1234501\", \"PERIOD AND ZERO PHASE\", \"\", \"2.5\", \"0.25\")",
                "\"01\", \"1234501\", \"ORIENT\", \"\", \"10.0\", \"20.0\")", "\"01\", \"1234501\", \"GROUP WITHIN\", \"1\", \"259200\")",
                "\"02\", \"1234502\", \"GROUP WITHIN\", \"1\", \"259200\")", "\"01\", \"1234501\", \"SAME ORIENT\", \"1\")",
                "\"02\", \"1234502\", \"SAME ORIENT\", \"1\")", "VALUES (\"03\", 12345, \"04\")", "VALUES (\"03\", 12345, \"05\")"}) {
            assertTrue(row + " in\n" + sql, sql.contains(row));
        }
    }
}
