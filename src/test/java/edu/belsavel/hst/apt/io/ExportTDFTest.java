/*
 * Builds a phase 2 proposal with one fixed target, one solar-system target and one visit whose
 * second exposure sits in a same-alignment group. It exports the proposal to a TDF file in the
 * temporary folder and checks that the text holds each expected fragment, in any order.
 */
package edu.belsavel.hst.apt.io;

import static edu.belsavel.hst.apt.model.ProposalDocumentTest.create;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.set;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.belsavel.hst.apt.model.ExposureGroup;
import edu.belsavel.hst.apt.model.ExposureSpecification;
import edu.belsavel.hst.apt.model.HSTProposalInformation;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.HstFixedTarget;
import edu.belsavel.hst.apt.model.VisitSpecification;
import edu.belsavel.tina.model.TinaDocument.ProposalPhase;
import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * The TDF export of a proposal.
 */
public class ExportTDFTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @Test
    public void tdfHoldsTheProposal() throws Exception {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        HSTProposalInformation info = proposal.getProposalInformation();
        info.setProposalPhase(ProposalPhase.PHASE2MODE);
        info.setPhase2ID(12345);
        set(info, "Title", "Disks around young stars");
        // RA "10 0 0" is read in hours, so 10 × 15 gives 150.0 degrees, and Dec "+20 0 0" gives
        // 20.0; the J2000-computed RA repeats 150.0.
        HstFixedTarget fixed = create(proposal.getTargets(), "New Fixed Target");
        set(fixed, "Name", "NGC-104");
        set(fixed.getPosition(), "RA", "10 0 0");
        set(fixed.getPosition(), "Dec", "+20 0 0");
        // The level strings are split into keywords: STD=JUPITER becomes :level1-std "JUPITER",
        // and TYPE, RAD and R_RAD become :level2-type, :level2-RAD and :level2-R-RAD.
        TinaDocumentElement solar = create(proposal.getTargets(), "New Solar System Target");
        set(solar, "Name", "IO-SPOT");
        set(solar, "Level 1", "STD=JUPITER");
        set(solar, "Level 2", "TYPE=PCENTRIC, LONG=10, LAT=20, RAD=3.5, R_RAD=0.25");
        VisitSpecification visit = create(proposal.getVisits(), "New Visit");
        // The visit's built-in exposure is exported as 01.0010000.
        ExposureSpecification exposure = visit.getExposures().get(0);
        set(exposure, "Target", "NGC-104");
        set(exposure, "Config", "WFC3/UVIS");
        set(exposure, "Exposure Time", "100");
        // SAME_ALIGNMENT is exported as set type SAMEAL, and the group's set ID SAMEAL001 names
        // its member exposure 01.0020000, which is the visit's second exposure.
        ExposureGroup group = create(visit, "New Exposure Group");
        set(group, "Type", ExposureGroup.SAME_ALIGNMENT);
        set(create(group, "New Exposure"), "Target", "IO-SPOT");

        File file = new ExportTDF(proposal).exportFile(new File(fFolder.getRoot(), "p.tdf"));
        String tdf = new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
        for (String expected : new String[] {"(define-proposal\n   :id 12345", ":title \"Disks around young stars\"",
                ":targname \"NGC-104\"", ":RA 150.0", ":DEC 20.0", ":J2000-computed-RA 150.0", ":level1-std \"JUPITER\"",
                ":level2-type \"PCENTRIC\"", ":level2-RAD 3.5", ":level2-R-RAD 0.25", ":visit-number \"01\"",
                ":exp \"01.0010000\"", ":config \"WFC3/UVIS\"", ":exp-time 100", ":external-targ \"S\"", ":set-type \"SAMEAL\"",
                "(define-exp-set-member\n   :id 12345\n   :set-id \"SAMEAL001\"\n   :exp \"01.0020000\"", "(End-RPS-File"}) {
            // On failure the message shows the missing fragment and the whole file.
            assertTrue(expected + " in\n" + tdf, tdf.contains(expected));
        }
    }
}
