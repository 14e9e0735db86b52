/*
 * Covers start-up and the document the main window edits: command-line parsing, the default
 * proposal tree, delete and undo, save and load giving the same XML, proposal information that
 * changes with the phase, and targets with their diagnostics and forms. Its static helpers
 * `field`, `set`, `create` and `hasDiagnostic` are imported by the other model and export tests.
 * They find fields and creation actions by their display names, so a renamed field or menu entry
 * fails with an AssertionError that names it.
 */
package edu.belsavel.hst.apt.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;

import org.jdom2.output.XMLOutputter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.model.CoInvestigator;
import edu.belsavel.apt.view.AptMainWindow;
import edu.belsavel.hst.apt.model.solarsystem.HstSolarSystemTarget;
import edu.belsavel.tina.form.FormFactory;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaDocument.ProposalPhase;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.undo.TinaUndoManager;
import edu.belsavel.util.diagnostics.Diagnostic;

/**
 * The start, saving and opening, proposal information and targets, through the document
 * as the main window drives it.
 */
public class ProposalDocumentTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    /** The element's field of this name, as the form finds it. */
    public static TinaField field(TinaDocumentElement element, String name) {
        // Searches getAllFields, not just getProperties, so fields hidden in the current phase can
        // still be found and set. The cast assumes the element is an AbstractTinaDocumentElement.
        for (TinaField f : ((AbstractTinaDocumentElement) element).getAllFields()) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new AssertionError("no field " + name + " on " + element);
    }

    /** Sets the element's field of this name from the text. */
    public static void set(TinaDocumentElement element, String name, String value) {
        field(element, name).setValueFromString(value);
    }

    /** Creates a new child with the container's creation action of this name; returns it. */
    @SuppressWarnings("unchecked")
    public static <T> T create(TinaDocumentElement container, String actionName) {
        for (CreationAction action : container.getCreationActions()) {
            if (action.getValue(javax.swing.Action.NAME).equals(actionName)) {
                // The cast to T is unchecked, so a wrong target type shows up as a
                // ClassCastException at the caller's assignment.
                return (T) action.create();
            }
        }
        throw new AssertionError("no action " + actionName + " on " + container);
    }

    /** Whether the element or one of its children has a diagnostic whose text holds this. */
    public static boolean hasDiagnostic(TinaDocumentElement element, String text) {
        // Matching is by substring, so a short text such as "legal" matches any diagnostic that
        // contains it.
        for (Diagnostic d : element.getDiagnosticsIncludingChildren()) {
            if (d.getText().contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startReadsTheCommandLineAndMakesANewProposal() {
        // "-P name=value" sets a system property, "-visits" takes a comma list and
        // "-nosubexposures" is a flag. parseCommandLine returns only the remaining argument. The
        // settings are cleared in finally so they do not carry into other tests.
        List<String> rest = AptController.parseCommandLine(new String[] {"-P", "apt.test.setting=on", "-visits", "01,A2", "-nosubexposures", "proposal.xml"});
        try {
            assertEquals(Arrays.asList("proposal.xml"), rest);
            assertEquals("on", System.getProperty("apt.test.setting"));
            assertTrue(AptController.isNoSubExposures());
            assertEquals(Arrays.asList("01", "A2"), Arrays.asList(AptController.getVisitsToProcess()));
        } finally {
            AptController.setSetting("visits", null);
            AptController.setSetting("nosubexposures", null);
        }
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        List<?> tree = proposal.getChildren();
        // Only the first four children are compared, so any further children do not affect this
        // check.
        assertEquals(Arrays.asList(proposal.getProposalInformation(), proposal.getTargets(), proposal.getPatterns(), proposal.getVisits()), tree.subList(0, 4));
        // A new proposal has no title, so it starts with that diagnostic.
        assertTrue(hasDiagnostic(proposal, "Title is required"));
    }

    @Test
    public void aSavedProposalOpensAgainUnchanged() throws Exception {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        HSTProposalInformation info = proposal.getProposalInformation();
        info.setNamedProperty(field(info, "Title"), "Disks around young stars");
        info.setNamedProperty(field(info, "Abstract"), "We look at disks.");
        CoInvestigator coi = create(info, "New Co-I");
        coi.setNamedProperty(field(coi, "Last Name"), "Smith");
        create(proposal.getTargets(), "New Fixed Target");
        create(proposal.getTargets(), "New Solar System Target");
        create(proposal.getVisits(), "New Visit");
        // Three deletes: the PI, numbered target 1 (the solar-system target) and the only visit.
        // The assertion after them checks that the PI still has info as its parent, that one
        // target is left and that no visits are left.
        AptMainWindow.delete(info, info.getPrincipalInvestigator());
        AptMainWindow.delete(proposal.getTargets(), proposal.getTargets().getNumberedTargets().get(1));
        AptMainWindow.delete(proposal.getVisits(), proposal.getVisits().getVisits().get(0));
        assertEquals(Arrays.asList(info, 1, 0), Arrays.asList(info.getPrincipalInvestigator().getParent(),
                proposal.getTargets().getNumberedTargets().size(), proposal.getVisits().getVisits().size()));
        // Two undos reverse the last two deletes, the visit and then the target. That is why the
        // reloaded proposal has 2 targets and 1 visit.
        TinaUndoManager.getInstance().undo();
        TinaUndoManager.getInstance().undo();
        info.setProposalPhase(ProposalPhase.PHASE2MODE);
        info.setPhase2ID(12345);

        File file = fFolder.newFile("proposal.xml");
        proposal.save(file);
        HSTProposalSpecification loaded = HSTProposalSpecification.load(file);

        XMLOutputter out = new XMLOutputter();
        // Comparing the serialized XML of both documents checks the whole tree at once, not only
        // the fields asserted below.
        assertEquals(out.outputString(proposal.getDomElement()), out.outputString(loaded.getDomElement()));
        assertEquals(ProposalPhase.PHASE2MODE, loaded.getProposalPhase());
        assertEquals(Integer.valueOf(12345), loaded.getPhase2ID());
        assertEquals("Smith", loaded.getProposalInformation().getCoInvestigators().get(0).getLastName());
        assertEquals(2, loaded.getTargets().getNumberedTargets().size());
        assertEquals(1, loaded.getVisits().getVisits().size());
        // A proposal just loaded must not be marked as changed.
        assertFalse(loaded.isDirty());
    }

    @Test
    public void proposalInformationFollowsThePhase() {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        HSTProposalInformation info = proposal.getProposalInformation();
        List<TinaField> phase1 = Arrays.asList(info.getProperties());
        // In Phase 1 the Phase II ID field exists but is not among the shown properties.
        assertFalse(phase1.contains(field(info, HSTProposalInformation.PHASE2ID)));

        info.setProposalPhase(ProposalPhase.PHASE2MODE);
        assertTrue(Arrays.asList(info.getProperties()).contains(field(info, HSTProposalInformation.PHASE2ID)));
        info.setNamedProperty(field(info, HSTProposalInformation.PHASE2ID), "20001");
        // "20001" set through the field is flagged, while 1234 set through setPhase2ID clears the
        // flag.
        assertTrue(hasDiagnostic(info, "Phase II ID"));
        info.setPhase2ID(1234);
        assertFalse(hasDiagnostic(info, "Phase II ID"));

        info.setProposalPhase(ProposalPhase.PHASE1MODE);
        // 1701 characters is one over the 1700 limit; the limit is checked back in Phase 1.
        char[] text = new char[1701];
        Arrays.fill(text, 'x');
        info.setNamedProperty(field(info, "Abstract"), new String(text));
        assertTrue(hasDiagnostic(info, "Abstract is limited to 1700 characters"));
        info.setNamedProperty(field(info, "Abstract"), "short");
        assertFalse(hasDiagnostic(info, "Abstract is limited to 1700 characters"));
    }

    @Test
    public void targetsAreCreatedAndEdited() {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        HstTargets targets = proposal.getTargets();
        HstFixedTarget fixed = create(targets, "New Fixed Target");
        HstSolarSystemTarget solar = create(targets, "New Solar System Target");
        HstSolarSystemTarget other = create(targets, "New Solar System Target");
        create(targets, "New Generic Target");
        assertEquals(Arrays.asList(fixed), targets.getFixedTargets());
        assertEquals(4, targets.getNumberedTargets().size());
        // The validater shared by all solar-system targets keeps each target's own diagnostic.
        solar.setEphemerisUncertainty(1.0);
        other.setEphemerisUncertainty(2.0);
        solar.setEphemerisUncertaintyUnits("Arcsec");
        assertFalse(hasDiagnostic(solar, "both an Uncertainty Value and the Uncertainty Units"));
        assertTrue(hasDiagnostic(other, "both an Uncertainty Value and the Uncertainty Units"));

        fixed.setNamedProperty(field(fixed, "Name"), "NGC-104");
        assertEquals("NGC-104", fixed.getName());
        // A bad value's error reaches the window at once, and goes when the old value is typed again.
        List<String> events = new ArrayList<String>();
        proposal.addDocumentListener(event -> events.add(event.getPropertyName()));
        TinaField magnitude = field(fixed.getFluxInformation(), "V Magnitude");
        magnitude.setValueFromString("12.5");
        // Going from a valid 12.5 to "abc" must send a "Diagnostics" event to listeners right
        // away, and typing 12.5 again must clear the error.
        magnitude.setValueFromString("abc");
        assertTrue(events.contains("Diagnostics"));
        magnitude.setValueFromString("12.5");
        assertFalse(hasDiagnostic(fixed, "Illegal value"));

        List<TinaField> phase1 = Arrays.asList(fixed.getProperties());
        proposal.getProposalInformation().setProposalPhase(ProposalPhase.PHASE2MODE);
        // Switching to Phase 2 changes the fixed target's list of shown properties.
        assertFalse(phase1.equals(Arrays.asList(fixed.getProperties())));
        HstSolarSystemTarget added = create(targets, "New Solar System Target");
        // A solar-system target created in Phase 2 offers Ephemeris Center.
        assertTrue(Arrays.asList(added.getProperties()).contains(field(added, "Ephemeris Center")));
        List<Component> form = new ArrayList<Component>();
        // Builds the fixed-target form and flattens it with ExposureFormTest.collect to look for
        // the "Other Fluxes:" label.
        ExposureFormTest.collect(FormFactory.getFormBuilder(HstFixedTarget.class).buildForm(fixed), form);
        boolean fluxes = false;
        for (Component c : form) {
            fluxes |= c instanceof JLabel && "Other Fluxes:".equals(((JLabel) c).getText());
        }
        assertTrue(fluxes);
    }
}
