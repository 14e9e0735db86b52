/*
 * Checks Phase 1 observations through their Aladin requirements: the orient that follows from the
 * detector, the mosaic tiles kept as exposure copies, and the duplicate-parallel diagnostic.
 * `reload` saves to a new temporary file and loads it again, so each check can be repeated on the
 * document as read back from disk.
 */
package edu.belsavel.hst.apt.model;

import static edu.belsavel.hst.apt.model.ProposalDocumentTest.create;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.field;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.hasDiagnostic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Phase 1 observations with their Aladin mosaic tiles and coordinated parallels.
 */
public class AladinPhase1Test {

    /**
     * Part of the diagnostic text, matched as a substring by hasDiagnostic.
     */
    private static final String DUPLICATE = "already in parallel with another Observation";

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    /**
     * Takes the first Observations child; a new proposal is expected to have one.
     */
    private static Observations observations(HSTProposalSpecification doc) {
        return doc.getChildren(Observations.class).get(0);
    }

    private HSTProposalSpecification reload(HSTProposalSpecification doc) throws Exception {
        File file = fFolder.newFile();
        doc.save(file);
        return HSTProposalSpecification.load(file);
    }

    @Test
    public void mosaicMakesItsTilesAndKeepsThemThroughSaveAndLoad() throws Exception {
        HSTProposalSpecification doc = new HSTProposalSpecification();
        Phase1Observation obs = create(observations(doc), "New Observation");
        AladinPhase1Requirements aladin = obs.getAladinPhase1Requirements();
        // Without a detector there is no aperture, hence no orient.
        assertNull(aladin.getOrient());
        field(aladin, "Detector").setValueFromString("ACS/WFC");
        // Once a detector is chosen an aperture exists, so the orient is no longer null.
        assertEquals(4.02, aladin.getOrient(), 1e-9);
        field(aladin, "Mosaic Width").setValueFromString("3");
        field(aladin, "Mosaic Height").setValueFromString("2");
        // Width 3 by height 2 gives 3 × 2 = 6 tiles, each kept as an exposure copy.
        assertEquals(6, aladin.getExposureCopies().size());

        aladin = observations(reload(doc)).getChildren(Phase1Observation.class).get(0).getAladinPhase1Requirements();
        assertEquals(6, aladin.getExposureCopies().size());
        field(aladin, "Mosaic Width").setValueFromString("2");
        // After the reload, narrowing the width to 2 brings the tiles down to 2 × 2 = 4, so the
        // copies are rebuilt from the reloaded values.
        assertEquals(4, aladin.getExposureCopies().size());
    }

    @Test
    public void twoObservationsChoosingTheSameParallelRaiseTheDuplicateError() throws Exception {
        HSTProposalSpecification doc = new HSTProposalSpecification();
        Phase1Observation first = create(observations(doc), "New Observation");
        Phase1Observation second = create(observations(doc), "New Observation");
        // A third observation is needed as the shared parallel target, named "Observation 3".
        create(observations(doc), "New Observation");
        field(first.getAladinPhase1Requirements(), "Parallel Observation 1").setValueFromString("Observation 3");
        // One observation naming Observation 3 is allowed; the error appears only when a second
        // observation, through a different parallel slot, names the same one.
        assertFalse(hasDiagnostic(doc, DUPLICATE));
        field(second.getAladinPhase1Requirements(), "Parallel Observation 2").setValueFromString("Observation 3");
        assertTrue(hasDiagnostic(doc, DUPLICATE));
        // The duplicate is found again after save and load.
        assertTrue(hasDiagnostic(reload(doc), DUPLICATE));
    }
}
