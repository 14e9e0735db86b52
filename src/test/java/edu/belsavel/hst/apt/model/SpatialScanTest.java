/*
 * Drives the spatial-scan special requirements of one WFC3/UVIS exposure. It switches scanning on
 * and checks the diagnostics that appear and clear as rate, PCS mode and scan geometry are filled
 * in. It then checks the scan lines and width that SpatialScan computes, then the lines it uses
 * once planner parameters are set. Last come the diagnostics for Reverse with several lines and
 * for a configuration that cannot scan.
 */
package edu.belsavel.hst.apt.model;

import static edu.belsavel.hst.apt.model.ProposalDocumentTest.create;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.field;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.hasDiagnostic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import edu.belsavel.apt.model.ScanLine;
import edu.belsavel.util.coords.Coords;

/**
 * The spatial-scan fields of an exposure's special requirements, their diagnostics and the
 * scan-line geometry.
 */
public class SpatialScanTest {

    /**
     * Flat distance in arcseconds from the RA and Dec differences, with no cosine-of-declination
     * factor; the expected lengths below are measured with this same formula.
     */
    private static double distance(Coords a, Coords b) {
        return Math.hypot(a.ra().inArcsecs() - b.ra().inArcsecs(), a.dec().inArcsecs() - b.dec().inArcsecs());
    }

    @Test
    public void scanFieldsRaiseTheirDiagnosticsAndGiveTheScanLines() {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        VisitSpecification visit = create(proposal.getVisits(), "New Visit");
        ExposureSpecification exposure = visit.getExposures().get(0);
        ExposureRequirements requirements = exposure.getSpecialRequirements();
        field(exposure, "Config").setValueFromString("WFC3/UVIS");
        field(exposure, "Mode").setValueFromString("ACCUM");
        field(exposure, "Exposure Time").setValueFromString("100");
        field(requirements, "Spatial Scan").setValueFromString("true");
        // Turning scanning on without a rate raises a diagnostic at once, before any other scan
        // field is set.
        assertTrue(hasDiagnostic(exposure, "Scan rate is required"));
        field(requirements, "Scan rate").setValueFromString("6");
        // Under the default PCS mode a rate of 6 is over the limit; choosing Gyro removes that
        // diagnostic, so the limit depends on the mode.
        assertTrue(hasDiagnostic(exposure, "Scan rate may be at most"));
        field(requirements, "PCS Mode").setValueFromString("Gyro");
        assertFalse(hasDiagnostic(exposure, "Scan rate may be at most"));

        field(requirements, "Scan rate").setValueFromString("0.5");
        field(requirements, "Scan orient").setValueFromString("90");
        field(requirements, "Scan direction").setValueFromString("Forward");
        field(requirements, "Scan number of lines").setValueFromString("3");
        field(requirements, "Scan line separation").setValueFromString("2");
        // The diagnostics themselves are the failure message, so a failing run names the leftover
        // problem.
        assertTrue(exposure.getDiagnosticsIncludingChildren().toString(), exposure.getDiagnosticsIncludingChildren().isEmpty());
        // Complete and free of errors, with the exposure time pushed in, the scan can be timed again.
        assertNotNull(requirements.getSpatialScan().fScanCache.get());

        // 100 s less two 15 s slews between lines, at 0.5 arcsec/s, over 3 lines: 11.67 arcsec each.
        SpatialScan scan = requirements.getSpatialScan();
        List<ScanLine> lines = new ArrayList<ScanLine>(scan.getSpatialScanLines(SpatialScan.Config.WFC3_UVIS, SpatialScan.Control.GYRO, 100, 0));
        assertEquals(3, lines.size());
        // The length reported here comes from the call just above, so it has to be read after
        // getSpatialScanLines.
        assertEquals(70 * 0.5 / 3, scan.getRecentScanLineLength(), 1e-9);
        for (ScanLine line : lines) {
            assertEquals(70 * 0.5 / 3, distance(line.getStart(), line.getEnd()), 1e-9);
        }
        // Each line starts where the one before ended, one line separation across.
        assertEquals(2, distance(lines.get(0).getEnd(), lines.get(1).getStart()), 1e-9);
        assertEquals(2, distance(lines.get(0).getStart(), lines.get(1).getEnd()), 1e-9);
        assertEquals(4, scan.getScanWidth(), 1e-9);

        // Lines supplied by the orbit planner (10 arcsec long, 2 arcsec apart) take the place of the computed ones.
        scan.setSpatialScanParameters(1, 0, 0, 0, 2, 10);
        lines = new ArrayList<ScanLine>(scan.getSpatialScanLines(SpatialScan.Config.WFC3_UVIS, SpatialScan.Control.GYRO, 100, 0));
        // The number of lines still comes from the requirement's field (3); only the length and
        // spacing come from the planner's values.
        assertEquals(3, lines.size());
        assertEquals(10, distance(lines.get(2).getStart(), lines.get(2).getEnd()), 1e-9);
        assertEquals(2, distance(lines.get(0).getEnd(), lines.get(1).getStart()), 1e-9);

        field(requirements, "Scan direction").setValueFromString("Reverse");
        // Reverse is only rejected because the scan has more than one line.
        assertTrue(hasDiagnostic(exposure, "Reverse is not allowed for multiline scans"));
        field(exposure, "Config").setValueFromString("ACS/SBC");
        // Switching the configuration to ACS/SBC with the mode still ACCUM is enough to reject the
        // whole scan.
        assertTrue(hasDiagnostic(exposure, "Spatial Scans are not allowed for this configuration and mode (ACS/SBC ACCUM)"));
    }
}
