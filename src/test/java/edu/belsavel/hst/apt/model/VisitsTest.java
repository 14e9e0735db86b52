/*
 * Builds visits, an exposure group, a second exposure, patterns and a mosaic only through the
 * creation actions, then saves and loads the proposal. After loading, group type, parent, Same Pos
 * As and Orient From must point at the loaded objects. The second test checks the diagnostics for
 * duplicate visit numbers and for Orient From references that loop.
 */
package edu.belsavel.hst.apt.model;

import static edu.belsavel.hst.apt.model.ProposalDocumentTest.create;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.field;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.hasDiagnostic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.Action;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.belsavel.apt.view.ElementActions;
import edu.belsavel.hst.apt.model.pattern.HstQuadPattern;

/**
 * Visits, exposures, groups, links and patterns made through the creation actions, saved
 * and opened again; and the visit validations.
 */
public class VisitsTest {

    /**
     * Each test gets a fresh folder for the saved proposal.
     */
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @Test
    public void visitsMadeThroughTheActionsRoundTrip() throws Exception {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        VisitSpecification visit = create(proposal.getVisits(), "New Visit");
        ExposureGroup group = create(visit, "New Exposure Group");
        field(group, "Type").setValueFromString(ExposureGroup.SAME_ALIGNMENT);
        ExposureSpecification second = create(group, "New Exposure");
        // A new visit already has an exposure, so the first one made in the group is numbered 2;
        // numbering counts across the visit, not within the group.
        assertEquals("2", second.getNumber());
        field(second.getSpecialRequirements(), "Same Pos As").setValueFromString("1");
        VisitSpecification linked = create(proposal.getVisits(), "New Visit");
        // The link uses the first visit's number, so it has to be resolved again after loading.
        field(linked, "Orient From").setValueFromString(visit.getNumber());
        create(proposal.getPatterns(), "New Pattern");
        // The mosaic holds its own visit, which is why three visits are listed after loading.
        create((HstQuadPattern) create(proposal.getVisits(), "New Mosaic"), "New Visit");

        File file = fFolder.newFile("visits.xml");
        proposal.save(file);
        HSTProposalSpecification loaded = HSTProposalSpecification.load(file);
        List<VisitSpecification> visits = loaded.getVisits().getSortedVisitList();
        assertEquals(3, visits.size());
        ExposureGroup loadedGroup = visits.get(0).getChildren(ExposureGroup.class).get(0);
        // assertSame shows that loading gives back the type constant itself, not an equal string.
        assertSame(ExposureGroup.SAME_ALIGNMENT, loadedGroup.getType());
        ExposureSpecification loadedSecond = visits.get(0).getExposures().get(1);
        assertSame(loadedGroup, loadedSecond.getParent());
        // Same Pos As "1" resolves to the loaded first exposure, not to a copy.
        assertSame(visits.get(0).getExposures().get(0), loadedSecond.getSpecialRequirements().getSamePosAs());
        assertSame(visits.get(0), visits.get(1).getOrientFrom());
        assertEquals(1, loaded.getVisits().getOrientFromLinks().size());
        assertEquals(1, loaded.getPatterns().getChildren(HstPatternSpecification.class).size());
        assertEquals(1, loaded.getVisits().getChildren(HstQuadPattern.class).get(0).getChildren(VisitSpecification.class).size());

        // Switching on pure parallel adds New Observation to the container's actions; the OR keeps
        // the flag set once found while the loop scans the rest.
        loaded.getProposalInformation().setPureParallelProposal(true);
        boolean offered = false;
        for (Action action : ElementActions.actionsFor(loaded.getVisits())) {
            offered |= "New Observation".equals(action.getValue(Action.NAME));
        }
        assertTrue(offered);
    }

    @Test
    public void visitNumbersMustBeUniqueAndOrientLinksMustNotLoop() {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        VisitSpecification a = create(proposal.getVisits(), "New Visit");
        VisitSpecification b = create(proposal.getVisits(), "New Visit");
        // Giving b the same number as a is flagged on b.
        b.setNumber(a.getNumber());
        assertTrue(hasDiagnostic(b, "Visit numbers must be unique"));
        b.setNumber("09");
        // After b is renumbered, the check runs over the whole proposal, so no visit keeps the
        // diagnostic.
        assertFalse(hasDiagnostic(proposal, "Visit numbers must be unique"));
        field(a, "Orient From").setValueFromString("09");
        // a takes its orient from b (09) and b from a, which closes a loop reported on a.
        field(b, "Orient From").setValueFromString(a.getNumber());
        assertTrue(hasDiagnostic(a, "Unresolvable ORIENT references"));
    }
}
