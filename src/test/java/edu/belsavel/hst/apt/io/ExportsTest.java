/*
 * Checks each Export menu report, the listing, text proposal, implementation report and
 * available-fields report, against a single saved-and-reopened proposal, and then runs the same
 * exports through the command-line entry point. `proposal()` builds and reloads the fixture.
 * `export()` finds a menu action by its label, writes the file into the temporary folder and
 * returns its text. Tests that switch on the "nosubexposures" or "export" settings clear them in
 * `finally`, so a failed assertion does not leave the static setting in place for later tests.
 */
package edu.belsavel.hst.apt.io;

import static edu.belsavel.hst.apt.model.ProposalDocumentTest.create;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.hst.apt.model.ExposureCopy;
import edu.belsavel.hst.apt.model.ExposureGroup;
import edu.belsavel.hst.apt.model.ExposureSpecification;
import edu.belsavel.hst.apt.model.HSTProposalInformation;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.VisitSpecification;
import edu.belsavel.tina.model.TinaDocument.ProposalPhase;
import edu.belsavel.tina.model.TinaExportAction;

/**
 * The Export menu's listing, text proposal, implementation report and
 * available-fields report, and the same exports from the command line.
 */
public class ExportsTest {

    /**
     * Gives each test a fresh folder, so the fixed names such as proposal.xml, p.pro and out never
     * collide between tests.
     */
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    /**
     * A Phase 2 proposal (ID 12345) with target NGC-104 and visit 1 (ORIENT 20D TO 40D): exposure 1 (NEW OBSET, one
     * sub-exposure in orbit 7) and a Same Alignment group holding exposure 2; saved and opened again.
     */
    private HSTProposalSpecification proposal() throws Exception {
        // The fixture has to be in Phase 2 with ID 12345 because the listing header, Proposal_ID
        // and the command-line checks all look for that number.
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        HSTProposalInformation info = proposal.getProposalInformation();
        info.setProposalPhase(ProposalPhase.PHASE2MODE);
        info.setPhase2ID(12345);
        set(info, "Title", "Disks around young stars");
        set(create(proposal.getTargets(), "New Fixed Target"), "Name", "NGC-104");
        VisitSpecification visit = create(proposal.getVisits(), "New Visit");
        set(visit, "Orient", "20D TO 40D");
        ExposureSpecification exposure = visit.getExposures().get(0);
        set(exposure, "Target", "NGC-104");
        set(exposure, "Config", "WFC3/UVIS");
        set(exposure, "Mode", "ACCUM");
        set(exposure, "Exposure Time", "100");
        set(exposure.getSpecialRequirements(), "New Obset", "true");
        // The copy has no parent of its own and is attached below. Its Orbit Number 7 is what
        // shows up as "Sub_Exposure: Orbit 7" in the text proposal.
        ExposureCopy copy = new ExposureCopy(null);
        set(copy, "Orbit Number", "7");
        exposure.add(copy, true);
        // The group's exposure becomes exposure 2 of visit 1, which is why the exports read "SAME
        // ALIGNMENT 2" and the available-fields path reads "Exposure 2".
        ExposureGroup group = create(visit, "New Exposure Group");
        set(group, "Type", ExposureGroup.SAME_ALIGNMENT);
        set(create(group, "New Exposure"), "Config", "ACS/WFC");
        // Saving and loading again makes every export run on the proposal as read back from XML,
        // not on the objects built in memory.
        File file = fFolder.newFile("proposal.xml");
        proposal.save(file);
        return HSTProposalSpecification.load(file);
    }

    /** Writes the file with the proposal's Export menu action of that label; returns its text. */
    private String export(HSTProposalSpecification proposal, String label, String name) throws Exception {
        // Actions are matched on their display name, so a changed menu label ends in the
        // AssertionError below rather than in a silent skip.
        for (TinaExportAction action : proposal.getExportActions()) {
            if (action.getValue(javax.swing.Action.NAME).equals(label)) {
                // canExport is asserted first, so a file name the action refuses fails here,
                // before anything is written.
                assertTrue(action.canExport(name));
                File file = action.export(new File(fFolder.getRoot(), name));
                // Reads with the platform default charset; the expected strings are plain ASCII,
                // so the charset does not change the result.
                return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
            }
        }
        throw new AssertionError("no export " + label);
    }

    @Test
    public void listingWithAndWithoutSubExposures() throws Exception {
        HSTProposalSpecification proposal = proposal();
        String listing = export(proposal, "Export Formatted Listing [.pro]...", "p.pro");
        assertTrue(listing.contains("HUBBLE SPACE TELESCOPE OBSERVING PROGRAM 12345"));
        assertTrue(listing.contains("Disks around young stars"));
        assertTrue(listing.contains("NGC-104"));
        assertTrue(listing.contains("SAME ALIGNMENT 2"));
        assertTrue(listing.contains("Visit Requirements:  ORIENT 20.0D TO 40.0D"));
        assertTrue(listing.contains("Sub Exposures"));
        // The "without Sub-Exposures" entry reads the shared nosubexposures setting. The setting
        // is switched on only around that export, and the finally block clears it even if the
        // export throws.
        AptController.setSetting("nosubexposures", "true");
        try {
            listing = export(proposal, "Export Formatted Listing without Sub-Exposures [.pro]...", "n.pro");
        } finally {
            AptController.setSetting("nosubexposures", null);
        }
        // After the sub-exposures are dropped, the exposure's own Config and NEW OBSET requirement
        // must still be listed; only the "Sub Exposures" section goes.
        assertTrue(listing.contains("WFC3/UVIS"));
        assertTrue(listing.contains("NEW OBSET"));
        assertFalse(listing.contains("Sub Exposures"));
    }

    @Test
    public void textProposalWithAndWithoutSubExposures() throws Exception {
        HSTProposalSpecification proposal = proposal();
        String prop = export(proposal, "Export Text proposal [.prop]...", "p.prop");
        assertTrue(prop.contains("Title: Disks around young stars"));
        assertTrue(prop.contains("Proposal_ID: 12345"));
        assertTrue(prop.contains("Target_Name: NGC-104"));
        assertTrue(prop.contains("Visit_Number: 01"));
        assertTrue(prop.contains("Config: WFC3/UVIS"));
        assertTrue(prop.contains("Special_Requirements: SAME ALIGNMENT 2"));
        assertTrue(prop.contains("Visit_Requirements: ORIENT 20.0D TO 40.0D"));
        assertTrue(prop.contains("Sub_Exposure: Orbit 7"));
        AptController.setSetting("nosubexposures", "true");
        try {
            prop = export(proposal, "Export Text proposal without Sub-Exposures [.prop]...", "n.prop");
        } finally {
            AptController.setSetting("nosubexposures", null);
        }
        // With no sub-exposures, the exposure time is written as the plain 100 seconds set on
        // exposure 1.
        assertTrue(prop.contains("Time_Per_Exposure: 100 S"));
        assertTrue(prop.contains("Special_Requirements: NEW OBSET"));
        assertFalse(prop.contains("Sub_Exposure:"));
    }

    @Test
    public void implementationReport() throws Exception {
        String report = export(proposal(), "Export Implementation Report [.implementation]...", "p.implementation");
        assertTrue(report.contains("Implementation-only report for Proposal"));
        assertTrue(report.contains("Visit 01:"));
        assertTrue(report.contains("Groups: Same Alignment"));
        assertTrue(report.contains("Exposure 01.1: New Obset"));
    }

    @Test
    public void availableFieldsReport() throws Exception {
        HSTProposalSpecification proposal = proposal();
        // Index 1 of the visit's exposure list is the exposure inside the Same Alignment group,
        // whose Config was set to ACS/WFC in the fixture.
        ExposureSpecification scanned = proposal.getVisits().getSortedVisitList().get(0).getExposures().get(1);
        set(scanned, "Mode", "ACCUM");
        set(scanned.getSpecialRequirements(), "Spatial Scan", "true");
        String label = "Export Available Fields Report [.available]...";
        File file = new File(fFolder.getRoot(), "p.available");
        // Only an AVAILABLE proposal has the report.
        for (TinaExportAction action : proposal.getExportActions()) {
            if (action.getValue(javax.swing.Action.NAME).equals(label)) {
                assertNull(action.exportFile(file));
            }
        }
        proposal.getProposalInformation().getPhase2Information().setActualAvailability("AVAILABLE");
        String report = export(proposal, label, "p.available");
        // The message names ACS/WFC ACCUM because the group's exposure has that config and the
        // mode set above. The assertFalse after it shows no scan-rate error is given for an
        // unsupported scan.
        assertTrue(report.contains("Visit 01 / Same Alignment / Exposure 2 / Special Requirements / Spatial Scan: Spatial Scans are Available but Unsupported for this configuration and mode (ACS/WFC ACCUM)"));
        assertFalse(report.contains("Scan rate is required"));
        // Writing the report must leave the availability value as it was set.
        assertEquals("AVAILABLE", proposal.getProposalInformation().getPhase2Information().getActualAvailability());
    }

    @Test
    public void exportsFromTheCommandLine() throws Exception {
        // Called only to write proposal.xml into the temporary folder root, where the command line
        // below reads it; the returned proposal is not used.
        proposal();
        File out = fFolder.newFolder("out");
        // Two -export options are given, and all four files are expected, so both lists are used.
        // parseCommandLine returns the leftover argument, the proposal path, as the list of files
        // to export.
        List<String> files = AptController.parseCommandLine(new String[] {"-export", "p.prop,p.pro", "-export", "p.implementation,p.tdf", "-output",
                out.getPath(), new File(fFolder.getRoot(), "proposal.xml").getPath()});
        try {
            assertEquals(0, AptController.export(files));
            // Pairs of file name and a text that file must hold; the loop steps by two to read
            // each pair.
            String[] expected = {"p.prop", "Proposal_ID: 12345", "p.pro", "HUBBLE SPACE TELESCOPE OBSERVING PROGRAM 12345",
                "p.implementation", "Exposure 01.1: New Obset", "p.tdf", ":title \"Disks around young stars\""};
            for (int i = 0; i < expected.length; i += 2) {
                assertTrue(expected[i], new String(Files.readAllBytes(new File(out, expected[i]).toPath()), Charset.defaultCharset()).contains(expected[i + 1]));
            }
            // An extension with no matching export makes export() return 1 instead of 0.
            AptController.setSetting("export", "p.unknown");
            assertEquals(1, AptController.export(files));
        } finally {
            AptController.setSetting("export", null);
            AptController.setSetting("output", null);
        }
    }
}
