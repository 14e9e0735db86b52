/*
 * Each integration test builds two revisions of proposal 12345 with revisions() and runs
 * AptController.changeCheck on a parsed command line. It then reads what that run produced: the
 * "-changes.txt" report, database rows, mail files and the posted proposal. Servers and the
 * database are reached through system properties, and options are held as AptController settings.
 * clearSettings resets every name in PROPERTIES and OPTIONS after each test, so one test's ports,
 * file paths or dbupdate flag never reach the next. The last two tests call HstChangeChecker and
 * HstDBUpdater directly.
 */
package edu.belsavel.hst.apt.io;

import static edu.belsavel.hst.apt.model.ProposalDocumentTest.create;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.hst.StatusServer.Su_Status;
import edu.belsavel.hst.apt.io.HstChangeChecker.ChangeAllowance;
import edu.belsavel.hst.apt.model.ExposureSpecification;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.VisitSpecification;
import edu.belsavel.tina.model.TinaDocument.ProposalPhase;
import standin.AssistStandInDriver;
import standin.HstServersStandIn;
import standin.ProPerStandIn;
import standin.SmtpStandIn;

/**
 * The change check of a proposal revision from the command line (-changecheck),
 * with visit statuses from the status server or the visit-status file, and its database update
 * (-dbupdate) on the database stand-in, with the notices going to the SMTP stand-in and the
 * proposal to the ProPer stand-in.
 */
public class ChangeCheckTest {

    /**
     * Every system property a test sets must be listed here, or it outlives the test.
     */
    private static final String[] PROPERTIES = { "apt.status.port", "apt.christine.sustatus", "apt.hst.visitstatus", "apt.db.driver",
        "apt.db.url", "apt.db.user", "apt.db", "apt.smtp.host", "apt.smtp.port", "apt.proper.url" };
    /**
     * Setting names without the leading dash; dbupdate matters most, because it changes what
     * canChangeVisit answers.
     */
    private static final String[] OPTIONS = { "changecheck", "output", "dbupdate", "libraryversion", "checkindate" };

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @After
    public void clearSettings() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        for (String option : OPTIONS) {
            AptController.setSetting(option, null);
        }
    }

    private File save(HSTProposalSpecification proposal, String name) throws Exception {
        // The file is written to the temporary folder, which the rule deletes after each test.
        File file = new File(fFolder.getRoot(), name);
        proposal.save(file);
        return file;
    }

    /**
     * Saves revision 1 of proposal 12345 (target 1 NGC-104; visits 01-03 looking at it, 01 and 02 in
     * a group) and revision 2 (visit 02 changed, 03 removed, 04 added AFTER 02 with Special
     * Commanding, the target renamed);
     * returns the empty, first and second revision files.
     */
    private File[] revisions() throws Exception {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        proposal.getProposalInformation().setProposalPhase(ProposalPhase.PHASE2MODE);
        proposal.getProposalInformation().setPhase2ID(12345);
        // Exposures refer to the target by its name; after the later change to the target's
        // comments, the report lists "changed target" for visits 01 and 02.
        field(create(proposal.getTargets(), "New Fixed Target"), "Name").setValueFromString("NGC-104");
        for (int i = 0; i < 3; i++) {
            // Each new visit comes with one exposure, taken at index 0; the visits are numbered 01
            // to 03 in creation order.
            ExposureSpecification exposure = ((VisitSpecification) create(proposal.getVisits(), "New Visit")).getExposures().get(0);
            field(exposure, "Target").setValueFromString("NGC-104");
            field(exposure, "Config").setValueFromString("WFC3/UVIS");
        }
        List<VisitSpecification> visits = proposal.getVisits().getChildren(VisitSpecification.class);
        // Grouping 01 and 02 creates the link set that the report later lists as changed.
        field(visits.get(1), "Group Within").setValueFromString("01, 02 WITHIN 5 Days");
        // Revision 1 is saved here; the same proposal object is then edited and saved again as
        // revision 2.
        File first = save(proposal, "rev1.xml");
        field(visits.get(1), "Comments").setValueFromString("moved to spring");
        ExposureSpecification added = ((VisitSpecification) create(proposal.getVisits(), "New Visit")).getExposures().get(0);
        // After Visit 02 joins the new visit to that link set, so the changed set holds visits 01,
        // 02 and 04.
        field(added.getVisit(), "After Visit").setValueFromString("02");
        // Visit 03 is removed only after the new visit exists; the report and the database expect
        // the new visit as 04 and 03 as deleted.
        proposal.getVisits().remove(visits.get(2));
        // Special Commanding on visit 04 is what makes the database update send exactly one notice
        // mail.
        field(added.getSpecialRequirements(), "Spec Com").setValueFromString("true");
        // The target comment marks the target as changed and must reach the posted proposal.
        field(proposal.getTargets().getNumberedTargets().get(0), "Comments").setValueFromString("the brighter core");
        // The empty proposal, files[0], serves as the previous revision for the first database
        // load.
        return new File[] { save(new HSTProposalSpecification(), "empty.xml"), first, save(proposal, "rev2.xml") };
    }

    /** Runs the command line's change check; returns the exit code. */
    private int changeCheck(File previous, File next, String... options) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        // Options come first, then -changecheck with the previous file, -output with the temporary
        // folder, and the new revision last.
        args.addAll(Arrays.asList("-changecheck", previous.getPath(), "-output", fFolder.getRoot().getPath(), next.getPath()));
        return AptController.changeCheck(AptController.parseCommandLine(args.toArray(new String[args.size()])));
    }

    private String report(File proposal) throws Exception {
        // The report is named after the new revision: rev2.xml gives rev2-changes.txt in the
        // output folder.
        File file = new File(fFolder.getRoot(), proposal.getName().replace(".xml", "-changes.txt"));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket closes on return so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void theChangeReportListsTheChangesWithTheStatusServersAllowances() throws Exception {
        File[] files = revisions();
        File data = fFolder.newFile("servers.txt");
        // One line per visit of proposal 12345. The report expects LATE_CHANGE_NODB for
        // flight-ready visit 02, since no -dbupdate is given, and NOT_ROUTINE for deleted visit
        // 03.
        Files.write(data.toPath(), Arrays.asList("visit|12345|01|Implementation|IN_PREPARATION|||", "visit|12345|02|Scheduling|FLIGHT_READY|||",
                "visit|12345|03|Scheduled|RESERVED|||"));
        HstServersStandIn server = new HstServersStandIn(data);
        int port = freePort();
        server.start(port);
        // The checker finds the status server through this port.
        System.setProperty("apt.status.port", String.valueOf(port));
        try {
            assertEquals(0, changeCheck(files[1], files[2]));
        } finally {
            // Stopped in finally so that a failing check does not leave the server holding the
            // port.
            server.stop();
        }
        String report = report(files[2]);
        assertTrue(report.startsWith("Change checking information for 12345"));
        // Visit 01 ends with a blank line and no allowance text, because IN_PREPARATION maps to
        // OK.
        assertTrue(report.contains("Changed Visit\n  Visit ID: 01\n  Reason: changed target NGC-104\n\n"));
        assertTrue(report.contains("Changed Visit\n  Visit ID: 02\n  Reason: changed target NGC-104\n          changed visit level information"
                + ChangeAllowance.LATE_CHANGE_NODB.getMessage()));
        assertTrue(report.contains("Deleted Visit\n  Visit ID: 03" + ChangeAllowance.NOT_ROUTINE.getMessage()));
        assertTrue(report.contains("New Visit\n  Visit ID: 04"));
        assertTrue(report.contains("Changed Link Set\n  Linked [Visit 01, Visit 02, Visit 04]"));
        assertTrue(report.contains("Changed Target\n  Target Number: 1\n  Target Name: NGC-104"));
        // Without -dbupdate no update is attempted, so no failure can appear.
        assertFalse(report.contains("DB update failed"));
    }

    private static int count(Connection db, String query) throws Exception {
        // Each query is a count(*), so the first column of the single row holds the answer.
        ResultSet result = db.prepareStatement(query).executeQuery();
        result.next();
        return result.getInt(1);
    }

    @Test
    public void theDatabaseUpdateWritesCommitsAndRollsBackRefusedChanges() throws Exception {
        File[] files = revisions();
        File statuses = fFolder.newFile("statuses.txt");
        // In this test the visit statuses come from this file, which is rewritten before each
        // later run.
        System.setProperty("apt.christine.sustatus", "true");
        System.setProperty("apt.hst.visitstatus", statuses.getPath());
        // The same URL serves both the checker and the test's own connection, so both see the same
        // rows.
        String url = "jdbc:assist-standin:mem:changecheck;DB_CLOSE_DELAY=-1";
        String[] settings = { "apt.db.driver", AssistStandInDriver.class.getName(), "apt.db.url", url, "apt.db.user", "tester", "apt.db", "assist" };
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        File mailbox = fFolder.newFolder("mail");
        // Each mail sent to this port is expected to appear as a file in the mailbox folder, which
        // the test counts later.
        SmtpStandIn smtp = new SmtpStandIn(mailbox, 0, 60);
        System.setProperty("apt.smtp.host", "localhost");
        System.setProperty("apt.smtp.port", String.valueOf(smtp.getPort()));
        File posted = fFolder.newFolder("proper");
        ProPerStandIn proper = new ProPerStandIn(posted, 0, 60);
        System.setProperty("apt.proper.url", "http://localhost:" + proper.getPort() + "/");
        try {
            // Revision 1 enters the empty database; revision 2 then updates its rows.
            assertEquals(0, changeCheck(files[0], files[1], "-dbupdate", "-libraryversion", "1"));
            Connection db = DriverManager.getConnection(url, "tester", "");
            // The catalog matches the apt.db setting.
            db.setCatalog("assist");
            // With -dbupdate a flight-ready visit gets LATE_CHANGE, which is allowed, so this run
            // also exits with 0.
            Files.write(statuses.toPath(), Arrays.asList("12345 01 in preparation", "12345 02 flight ready", "12345 03 in preparation"));
            assertEquals(0, changeCheck(files[1], files[2], "-dbupdate", "-libraryversion", "2"));
            // There are four visit rows: 03 remains but is flagged deleted, and 04 is new.
            assertEquals(4, count(db, "select count(*) from proposals_processing where entity_type = 'V'"));
            assertEquals(1, count(db, "select count(*) from proposals_processing where visit_id = '02' and prop_rev_modified = 2"));
            assertEquals(1, count(db, "select count(*) from proposals_processing where visit_id = '03' and entity_deleted = 'Y'"));
            // Unit IDs are 12345 followed by the visit ID, as getSUId builds them.
            assertEquals(3, count(db, "select count(*) from su_track where sunit_id in ('1234501', '1234502', '1234504')"));
            assertEquals(1, count(db, "select count(*) from target_track where targ_num = 1 and targ_name = 'NGC-104'"));
            assertEquals(1, count(db, "select count(*) from spec_com_approval where visit_id = '04'"));
            assertEquals(1, count(db, "select count(*) from proposals_processing where entity_type = 'L' and prop_rev_modified = 2"));
            assertEquals(2, count(db, "select count(*) from sci_review where si = 'WFC3'"));
            File[] mail = mailbox.listFiles();
            // Only visit 04 asks for Special Commanding, so exactly one notice is sent.
            assertEquals(1, mail.length);
            String text = new String(Files.readAllBytes(mail[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(text.contains("Subject: Special Commanding Requested for 12345") && text.contains("Visit ID: 04"));
            // The proposal posted by the second run carries the target comment from revision 2.
            String sent = new String(Files.readAllBytes(new File(posted, "proposal-2.xml").toPath()), StandardCharsets.UTF_8);
            assertTrue(sent.contains("12345") && sent.contains("the brighter core"));

            // Once visit 02 is baselined its change is refused and the whole update rolled back.
            Files.write(statuses.toPath(), Arrays.asList("12345 02 baselined"));
            // Exit code 100 marks the refused update, and after the rollback no row with revision
            // 3 remains.
            assertEquals(100, changeCheck(files[1], files[2], "-dbupdate", "-libraryversion", "3"));
            assertEquals(0, count(db, "select count(*) from proposals_processing where prop_rev_modified = 3"));
            String report = report(files[2]);
            assertTrue(report.contains("ERROR - DB update failed.") && report.contains("The transaction was rolled back."));
            // In the rolled-back run the report also flags the target as not changeable.
            assertTrue(report.contains("Changed Target\n  Target Number: 1\n  Target Name: NGC-104\n  ** Not allowed to change this target."));
        } finally {
            // Both servers are closed even when an assertion fails.
            smtp.close();
            proper.close();
        }
    }

    @Test
    public void visitStatusesDecideWhetherAVisitMayChange() {
        // Baselined and executed visits are refused, whichever allowance they map to.
        assertFalse(HstChangeChecker.canChangeVisit(Su_Status.BASELINED).isAllowed());
        assertFalse(HstChangeChecker.canChangeVisit(Su_Status.EXECUTED).isAllowed());
        assertEquals(ChangeAllowance.NOT_ROUTINE, HstChangeChecker.canChangeVisit(Su_Status.WITHDRAWN));
        assertEquals(ChangeAllowance.OK, HstChangeChecker.canChangeVisit(Su_Status.IN_PREPARATION));
        assertEquals(ChangeAllowance.LATE_CHANGE_NODB, HstChangeChecker.canChangeVisit(Su_Status.FLIGHT_READY));
        assertEquals(ChangeAllowance.UNKNOWN_NODB, HstChangeChecker.canChangeVisit(null));
        // With dbupdate on, flight-ready becomes LATE_CHANGE and an unknown status is allowed;
        // clearSettings turns the setting off again.
        AptController.setSetting("dbupdate", "true");
        assertEquals(ChangeAllowance.LATE_CHANGE, HstChangeChecker.canChangeVisit(Su_Status.FLIGHT_READY));
        assertTrue(HstChangeChecker.canChangeVisit(null).isAllowed());
    }

    @Test
    public void sUnitIdsArePaddedProposalAndVisitIds() {
        // The proposal ID is zero-padded to five digits and the visit ID space-padded to two; a
        // six-digit ID is kept whole.
        assertEquals("01234A3", HstDBUpdater.getSUId(1234, "A3"));
        assertEquals("01234 1", HstDBUpdater.getSUId(1234, "1"));
        assertEquals("123456A3", HstDBUpdater.getSUId(123456, "A3"));
    }
}
