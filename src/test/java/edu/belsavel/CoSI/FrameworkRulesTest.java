package edu.belsavel.CoSI;

import static edu.belsavel.hst.apt.model.ProposalDocumentTest.create;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.hasDiagnostic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.solarsystem.HstSolarSystemTarget;
import edu.belsavel.tina.model.TinaDocument.ProposalPhase;
import edu.belsavel.tina.model.fields.CosiConstrainedSelection;

/**
 * The rules the model rests on: constraint order and re-runs, enum selections saved by name, and
 * validaters that keep each element's diagnostic.
 */
public class FrameworkRulesTest {

    /** Two constraints over one value; the later priority reads what the earlier one wrote. */
    static class Pair {
        final CosiInt fInput = CosiInt.make("input", 1);
        final CosiInt fDoubled = CosiInt.make("doubled", 0);
        final List<String> fRuns = new ArrayList<String>();
        int fSeen;

        @CosiConstraint(priority = 40)
        private void report() {
            fRuns.add("report");
            fSeen = fDoubled.get();
        }

        @CosiConstraint(priority = 20)
        private void doubleIt() {
            fRuns.add("double");
            fDoubled.set(2 * fInput.get());
        }
    }

    @Test
    public void constraintsRunInPriorityOrderAndAgainWhenWhatTheyReadChanges() {
        Pair pair = new Pair();
        Cosi.completeInitialization(pair, Pair.class);
        Cosi.completeInitialization(pair, Pair.class);
        assertEquals(Arrays.asList("double", "report"), pair.fRuns);
        assertEquals(2, pair.fSeen);
        pair.fInput.set(5);
        assertEquals(10, pair.fSeen);
        assertEquals(Arrays.asList("double", "report", "double", "report"), pair.fRuns);
    }

    @Test
    public void enumSelectionsAreSavedByNameAndReadBackFromNameOrText() {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        CosiConstrainedSelection<ProposalPhase> phase = CosiConstrainedSelection.builder(proposal, "Phase", true)
                .setLegalValues(ProposalPhase.values()).setInitialValue(ProposalPhase.PHASE2MODE).build();
        assertEquals("PHASE2MODE", phase.getValueAsSerializationString());
        phase.setValueFromSerializationString("PHASE1MODE");
        assertEquals(ProposalPhase.PHASE1MODE, phase.getValue());
        phase.setValueFromSerializationString("PHASE3MODE");
        assertTrue(phase.isBrokenLink());
    }

    @Test
    public void aValidaterSharedByAllTargetsKeepsEachTargetsDiagnostic() {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        HstSolarSystemTarget first = create(proposal.getTargets(), "New Solar System Target");
        HstSolarSystemTarget second = create(proposal.getTargets(), "New Solar System Target");
        first.setEphemerisUncertainty(1.0);
        second.setEphemerisUncertainty(2.0);
        assertTrue(hasDiagnostic(first, "both an Uncertainty Value and the Uncertainty Units"));
        assertTrue(hasDiagnostic(second, "both an Uncertainty Value and the Uncertainty Units"));
        first.setEphemerisUncertaintyUnits("Arcsec");
        assertFalse(hasDiagnostic(first, "both an Uncertainty Value and the Uncertainty Units"));
        assertTrue(hasDiagnostic(second, "both an Uncertainty Value and the Uncertainty Units"));
    }
}
