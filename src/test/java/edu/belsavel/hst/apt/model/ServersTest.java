/*
 * Checks the proposal model against a local HST server process. Before each test it writes a
 * pipe-separated data file to a temporary folder, starts HstServersStandIn on it at a free port,
 * publishes that port as apt.status.port and switches the status setting on; after each test it
 * stops the server and clears both. The tests then cover the allocation and visit-status lookups
 * for proposal 12345, the messages given when nothing answers on the port, and fetching, exporting
 * and importing pure-parallel opportunities for a cycle.
 */
package edu.belsavel.hst.apt.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.view.ElementActions;
import edu.belsavel.hst.apt.io.OpportunityIO;
import edu.belsavel.hst.apt.model.Phase2ProposalInformation.Phase2ProposalSize;
import edu.belsavel.tina.model.TinaDocument.ProposalPhase;
import standin.HstServersStandIn;

/**
 * The status server and the pure-parallel opportunities, answered by the servers'
 * stand-in started in process on a free local port.
 */
public class ServersTest {

    /**
     * Each test gets a fresh folder for the data file and the files it saves.
     */
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    private HstServersStandIn fServer;

    @Before
    public void startServer() throws Exception {
        // Every line the server is given refers to proposal 12345 or cycle 21, the numbers the
        // tests query. The third opportunity line has empty fields and is left out of the export
        // the third test expects.
        File data = fFolder.newFile("servers.txt");
        Files.write(data.toPath(), Arrays.asList(
                "proposal|12345|80|2|3|80|0|4",
                "visit|12345|01|Scheduled|BASELINED|1000000|200|",
                "opportunity|21|1234_1|NGC 1234|10.5|-20.25|1:2400;2:2300|100-200 300-400;|120",
                "opportunity|21|1234_2|M 31|10.7|41.3|3:2000|50-60|100",
                "opportunity|21|999_1|Internal|0|0|||0",
                "assigned|12345|1234_2"));
        fServer = new HstServersStandIn(data);
        // The port is chosen only after the server object exists, and start must come before the
        // property is set, so that any lookup made with the property already answers.
        int port = freePort();
        fServer.start(port);
        // The model finds the server through this property and the status setting, so both must be
        // set before any proposal is built.
        System.setProperty("apt.status.port", String.valueOf(port));
        AptController.setSetting("status", "true");
    }

    @After
    public void stopServer() throws Exception {
        // Clearing the property and the setting keeps a later test class from reaching a port that
        // nothing listens on any more.
        fServer.stop();
        System.clearProperty("apt.status.port");
        AptController.setSetting("status", null);
    }

    /**
     * Binding port 0 lets the operating system pick an unused port; the socket is closed before
     * the number is returned so the server can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Finds an action on the visits container by its display name and fires it with no event;
     * throwing when no name matches makes a renamed action fail the test instead of silently doing
     * nothing.
     */
    private static void perform(Visits visits, String name) {
        for (Action action : ElementActions.actionsFor(visits)) {
            if (name.equals(action.getValue(Action.NAME))) {
                action.actionPerformed(null);
                return;
            }
        }
        throw new AssertionError("no action " + name);
    }

    /**
     * The Phase 2 ID matches the proposal, visit and assigned lines in the data file. The second
     * test shows the allocation lookup already happens while this proposal is built.
     */
    private static HSTProposalSpecification phase2Proposal() {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        proposal.getProposalInformation().setPhase2ID(12345);
        proposal.getProposalInformation().setProposalPhase(ProposalPhase.PHASE2MODE);
        return proposal;
    }

    @Test
    public void theStatusServerGivesSizeAllocationAndVisitStatus() throws Exception {
        HSTProposalSpecification proposal = phase2Proposal();
        // Only the first visit created matches the data file's visit line, so the second one
        // serves as the visit that gets no status.
        VisitSpecification known = ProposalDocumentTest.create(proposal.getVisits(), "New Visit");
        VisitSpecification unknown = ProposalDocumentTest.create(proposal.getVisits(), "New Visit");
        Phase2ProposalInformation phase2 = proposal.getProposalInformation().getPhase2Information();
        assertEquals(Phase2ProposalSize.LARGE_CYCLE21, phase2.getPhase2ProposalSize());
        assertEquals(Integer.valueOf(5), phase2.getOrbitsAllocated());
        // A save and load shows the allocated orbits survive the XML round trip and are not just
        // held in memory.
        File file = fFolder.newFile("proposal.xml");
        proposal.save(file);
        assertEquals(Integer.valueOf(5), HSTProposalSpecification.load(file).getProposalInformation().getPhase2Information().getOrbitsAllocated());

        perform(proposal.getVisits(), "Update Visit Status");
        assertEquals("Scheduled", known.getStatus());
        assertNull(unknown.getStatus());
        // A status from the server locks the visit's first field; resetting the status unlocks it
        // again.
        assertFalse(known.getAllFields().get(0).isEditable());

        perform(proposal.getVisits(), "Reset Visit Status");
        assertNull(known.getStatus());
        assertTrue(known.getAllFields().get(0).isEditable());
    }

    @Test
    public void withoutAServerTheCallersReportTheFailure() throws Exception {
        // This overrides the port set in startServer with a port that nothing listens on, while
        // the server started before the test keeps running on its own port.
        System.setProperty("apt.status.port", String.valueOf(freePort()));
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Standard error is captured only around building the proposal and restored in the finally
        // block, so a failure there cannot leave it redirected.
        System.setErr(new PrintStream(err, true));
        HSTProposalSpecification proposal;
        try {
            proposal = phase2Proposal();
        } finally {
            System.setErr(stderr);
        }
        assertTrue(err.toString().contains("Failed looking up TAC Allocation for 12345"));
        // When the lookup fails, the size falls back to UNKNOWN instead of the cycle-21 size the
        // server would give.
        assertEquals(Phase2ProposalSize.UNKNOWN, proposal.getProposalInformation().getPhase2Information().getPhase2ProposalSize());

        ProposalDocumentTest.field(proposal.getProposalInformation(), HSTProposalInformation.CYCLE).setValueFromString("20");
        // With cycle 20 set, the first pure-parallel creation action still returns an observation,
        // carrying a network-settings diagnostic instead of throwing.
        PureParallelObservation observation = (PureParallelObservation) proposal.getVisits().getPureParallelCreationActions().get(0).create();
        assertTrue(ProposalDocumentTest.hasDiagnostic(observation, "Please check your network settings"));
    }

    @Test
    public void opportunitiesAreFetchedExportedAndImported() throws Exception {
        List<PureParallelOpportunity> fetched = OpportunityIO.getOpportunities(21);
        File file = fFolder.newFile("opportunities.txt");
        // The export writes a comment header and then one line per opportunity, with fields in the
        // same order as the server's data lines.
        OpportunityIO.exportOpportunities(file, 21);
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(Arrays.asList("# Opportunity ID, Target Description, RA (degrees), Dec (degrees), Visibilities, Readouts, Pad",
                "1234_1,NGC 1234,10.5,-20.25,1:2400;2:2300,100-200 300-400;,120",
                "1234_2,M 31,10.7,41.3,3:2000,50-60,100"), lines);

        // Importing the file into cycle 22 gives that cycle the same opportunities; the second one
        // exports to exactly the third line of the file.
        OpportunityIO.importOpportunities(file, 22);
        assertEquals(lines.get(2), OpportunityIO.getOpportunities(22).get(1).exportToString());
        OpportunityIO.importOpportunities(file, 21);
        // Importing into cycle 21 again leaves the first element the very object fetched before,
        // not a replacement.
        assertSame(fetched.get(0), OpportunityIO.getOpportunities(21).get(0));

        // The new observation takes opportunity 1234_2 from the server's assigned line for
        // proposal 12345.
        PureParallelObservation observation = (PureParallelObservation) phase2Proposal().getVisits().getPureParallelCreationActions().get(0).create();
        assertEquals("1234_2", observation.getOpportunity().getID());
    }
}
