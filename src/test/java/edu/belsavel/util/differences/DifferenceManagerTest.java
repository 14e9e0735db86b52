package edu.belsavel.util.differences;

import static edu.belsavel.hst.apt.model.ProposalDocumentTest.create;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.belsavel.apt.model.NumberedTarget;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.VisitSpecification;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 20: the change check compares a proposal revision with the previous one.
 */
public class DifferenceManagerTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @Test
    public void revisionsAreMatchedAndTheirChangesFlagged() throws Exception {
        HSTProposalSpecification previous = new HSTProposalSpecification();
        set(create(previous.getTargets(), "New Fixed Target"), "Name", "NGC-104");
        for (int i = 0; i < 3; i++) {
            create(previous.getVisits(), "New Visit");
        }
        File file = fFolder.newFile("previous.xml");
        previous.save(file);
        HSTProposalSpecification next = HSTProposalSpecification.load(file);
        List<VisitSpecification> nextVisits = next.getVisits().getChildren(VisitSpecification.class);
        set(nextVisits.get(1), "Comments", "moved to spring");
        VisitSpecification added = create(next.getVisits(), "New Visit");
        next.getVisits().remove(nextVisits.get(2));
        NumberedTarget target = next.getTargets().getNumberedTargets().get(0);
        set(target, "Name", "NGC-362");

        DifferenceManager.diffDocuments(next, previous);

        List<VisitSpecification> previousVisits = previous.getVisits().getChildren(VisitSpecification.class);
        assertSame(previousVisits.get(0), DifferenceManager.getMatchedObject(nextVisits.get(0)));
        assertSame(nextVisits.get(0), DifferenceManager.getMatchedObject(previousVisits.get(0)));
        assertFalse(nextVisits.get(0).hasDifferences(true));
        assertTrue(nextVisits.get(1).hasDifferences(false));
        assertTrue(DifferenceManager.wasChanged(previousVisits.get(1)));
        assertEquals("04", added.getNumber());
        assertTrue(DifferenceManager.wasAdded(added));
        assertNull(DifferenceManager.getMatchedObject(added));
        assertTrue(DifferenceManager.wasRemoved(previousVisits.get(2)));
        assertFalse(DifferenceManager.wasRemoved(previousVisits.get(1)));
        assertSame(previous.getTargets().getNumberedTargets().get(0), DifferenceManager.getMatchedObject(target));
        assertTrue(DifferenceManager.wasChanged(target));
        assertSame(previous.getProposalInformation(), DifferenceManager.getMatchedObject(next.getProposalInformation()));
        assertFalse(next.getProposalInformation().hasDifferences(true));
        assertTrue(next.getVisits().hasDifferences(true));
    }
}
