/*
 * Covers the tools that work on a proposal's targets. A catalog file named by apt.catalog.file
 * feeds the target selector, which turns names into fixed targets through the undo manager.
 * Targets are exported to CSV, imported into another proposal and exported again. Region export
 * and templates are written, and a solar-system target writes its MOSS ephemeris file.
 */
package edu.belsavel.hst.apt.model;

import static edu.belsavel.hst.apt.model.ProposalDocumentTest.create;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.apt.view.targetselector.AptTargetSelectorModule;
import edu.belsavel.hst.apt.io.HstTargetImporterExporter;
import edu.belsavel.hst.apt.model.solarsystem.HstSolarSystemTarget;
import edu.belsavel.tina.TinaConstants;
import edu.belsavel.tina.model.TinaDocument.ProposalPhase;
import edu.belsavel.tina.undo.TinaUndoManager;
import edu.belsavel.util.coords.Coords;

/**
 * The target selector, target export and import, and MOSS products, through the
 * proposal's targets.
 */
public class TargetToolsTest {

    /**
     * Each test gets a fresh folder for the catalog, the CSV files and the MOSS output.
     */
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    /**
     * Keeps comment lines when comments is true and data lines otherwise, so headers and target
     * rows can be compared on their own.
     */
    private static List<String> lines(File file, boolean comments) throws IOException {
        List<String> result = new ArrayList<String>();
        for (String line : Files.readAllLines(file.toPath(), Charset.defaultCharset())) {
            if (comments == line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Phase 2 mode matches the mode the importer and exporter below are built with.
     */
    private static HSTProposalSpecification phase2Proposal() {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        proposal.getProposalInformation().setProposalPhase(ProposalPhase.PHASE2MODE);
        return proposal;
    }

    @Test
    public void catalogNameBecomesAFixedTargetInOneUndoableStep() throws Exception {
        File catalog = fFolder.newFile("catalog.txt");
        // Each catalog line gives a name, RA and Dec in degrees, and a magnitude.
        Files.write(catalog.toPath(), "M31, 10.6847, 41.2690, 3.44\nFAINT-1, 150.0, 2.0, 27.5\n".getBytes("UTF-8"));
        System.setProperty("apt.catalog.file", catalog.getPath());
        HstTargets targets = new HSTProposalSpecification().getTargets();
        AptTargetSelectorModule selector = ((TargetResolverAction) targets.fTargetSelectorAction).createModule();

        // The lower-case name still resolves to the M31 line, and the target is added to the
        // proposal as part of resolving.
        FixedTarget m31 = selector.resolve("m31", "SIMBAD");
        assertEquals(Arrays.asList(m31), targets.getFixedTargets());
        assertEquals(3.44, ((HstFixedTarget) m31).getMagnitude(), 0);
        assertEquals(10.6847, m31.getCoordinates().ra().inDegrees(), 1e-9);
        // One undo removes the resolved target, so resolving and adding make a single undoable
        // step.
        TinaUndoManager.getInstance().undo();
        assertTrue(targets.getFixedTargets().isEmpty());

        // Resolving through NED gives no magnitude, even though this catalog line has one.
        assertNull(((HstFixedTarget) selector.resolve("FAINT-1", "NED")).getMagnitude());
        try {
            selector.resolve("NGC 9999", "NED");
            fail("an unknown name was resolved");
        } catch (IOException expected) {
            // A name missing from the catalog throws and adds nothing, leaving only FAINT-1 after
            // the earlier undo.
            assertEquals(1, targets.getFixedTargets().size());
        }
    }

    @Test
    public void exportedTargetsImportBackAndTemplatesAreWritten() throws Exception {
        HstTargets targets = phase2Proposal().getTargets();
        HstFixedTarget target = create(targets, "New Fixed Target");
        // The fields include quotes in the comment and brackets in the description, to test how
        // they are written to CSV and read back.
        target.setName("HD76932");
        target.setCoordinates(Coords.parse("08 58 43.93 -16 07 57.9"));
        target.setMagnitude("5.86");
        target.setFluxes("F(2090)=3e-12, B-V=0.5");
        field(target, "Category").setValueFromString("STAR");
        field(target, "Description").setValueFromString("[HALO, F0-F2]");
        field(target, "RA PM").setValueFromString("3.4");
        field(target, "Comments").setValueFromString("a \"quoted\" note");
        File exported = fFolder.newFile("targets.csv");
        new HstTargetImporterExporter(ProposalPhase.PHASE2MODE).exportTargets(exported, targets.getFixedTargets(), true);

        HstTargets copy = phase2Proposal().getTargets();
        // The import adds the targets to the new proposal as well as returning them, which is why
        // the two lists are equal.
        List<HstFixedTarget> imported = copy.getColumnarDataImporter().importTargets(exported);
        assertEquals(copy.getFixedTargets(), imported);
        // The bracketed description comes back split into its two items.
        assertEquals(Arrays.asList("HALO", "F0-F2"), imported.get(0).getDescription());
        File again = fFolder.newFile("again.csv");
        new HstTargetImporterExporter(ProposalPhase.PHASE2MODE).exportTargets(again, imported, true);
        // Only data lines are compared, so a second export of the imported targets must reproduce
        // every row exactly.
        assertEquals(lines(exported, false), lines(again, false));
        File region = fFolder.newFile("region-targets.csv");
        new HstTargetImporterExporter(ProposalPhase.PHASE2MODE, true).exportTargets(region, targets.getFixedTargets(), false);
        // The region exporter writes the position in sexagesimal with extra digits and leaves a
        // trailing empty field after DEC.
        assertEquals(Arrays.asList("HD76932,08 58 43.930,-16 07 57.90,"), lines(region, false));

        File template = fFolder.newFile("region.csv");
        new HstTargetImporterExporter(ProposalPhase.PHASE2MODE, true).exportTemplate(template, true, true);
        assertTrue(lines(template, true).contains("# Target Name, RA, DEC, Radius, Category, Description, Reference Frame"));
        // Importing the template yields at least four targets, and the fourth has a REGION
        // position type.
        assertEquals(FixedTarget.REGION, copy.getColumnarDataImporter().importTargets(template).get(3).getPositionType());
    }

    @Test
    public void mossFilesAreWrittenForASolarSystemTarget() throws Exception {
        HstSolarSystemTarget jupiter = create(new HSTProposalSpecification().getTargets(), "New Solar System Target");
        jupiter.setName("JUPITER");
        field(jupiter, "Level 1").setValueFromString("STD=JUPITER");
        // The planning interval spans 14 days.
        jupiter.setMossPlanningStart(TinaConstants.sDateFormat.parse("01-Jan-2026"));
        jupiter.setMossPlanningEnd(TinaConstants.sDateFormat.parse("15-Jan-2026"));
        File directory = fFolder.newFolder();
        jupiter.writeMossFiles(directory, "jupiter");
        File ephemeris = new File(directory, "jupiter.ephem");
        assertTrue(lines(ephemeris, true).contains("# LEVEL_1: STD=JUPITER"));
        // Three times from 01 to 15 January show a seven-day step with the end time included.
        assertEquals(Arrays.asList("01-Jan-2026 00:00:00", "08-Jan-2026 00:00:00", "15-Jan-2026 00:00:00"), lines(ephemeris, false));
    }
}
