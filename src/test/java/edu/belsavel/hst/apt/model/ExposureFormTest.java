/*
 * Checks how instrument data and the visits' "Check Visits" action turn into diagnostics, and that
 * the generated exposure form shows the current values. Config and Mode legality is flagged as
 * soon as a field changes. Optional-parameter findings come from Check Visits and are also sent to
 * document listeners. `collect` flattens a Swing form so its editors can be searched;
 * ProposalDocumentTest uses it too.
 */
package edu.belsavel.hst.apt.model;

import static edu.belsavel.hst.apt.model.ProposalDocumentTest.create;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.field;
import static edu.belsavel.hst.apt.model.ProposalDocumentTest.hasDiagnostic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.junit.Test;

import edu.belsavel.apt.view.ElementActions;
import edu.belsavel.tina.form.FormFactory;

/**
 * Legal values from the instrument data, "Check Visits", and the exposure form.
 */
public class ExposureFormTest {

    @Test
    public void instrumentDataGivesLegalValuesAndCheckVisitsFlagsOptionalParameters() {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        VisitSpecification visit = create(proposal.getVisits(), "New Visit");
        ExposureSpecification exposure = visit.getExposures().get(0);
        // WFC3/UVIS with ACCUM and CR-SPLIT=2 is the legal baseline; both searches below must find
        // nothing.
        field(exposure, "Config").setValueFromString("WFC3/UVIS");
        field(exposure, "Mode").setValueFromString("ACCUM");
        field(exposure, "Optional Parameters").setValueFromString("CR-SPLIT=2");
        checkVisits(proposal);
        assertFalse(hasDiagnostic(proposal, "legal"));
        assertFalse(hasDiagnostic(proposal, "optional parameter"));

        // Switching to WFC3/IR makes ACCUM illegal at once, without running Check Visits.
        field(exposure, "Config").setValueFromString("WFC3/IR");
        assertTrue(hasDiagnostic(exposure, "Mode: ACCUM is not a legal value"));
        List<Object> findings = new ArrayList<Object>();
        // The listener keeps each event's new value, so the next assertion can show the finding
        // was announced to listeners and not only stored on the exposure.
        proposal.addDocumentListener(event -> findings.add(event.getNewValue()));
        checkVisits(proposal);
        // CR-SPLIT, legal for UVIS, is reported for IR only after Check Visits runs.
        assertTrue(hasDiagnostic(exposure, "CR-SPLIT is not an optional parameter of WFC3/IR"));
        assertTrue(findings.toString().contains("CR-SPLIT is not an optional parameter"));

        // MULTIACCUM with NSAMP=10 is a legal IR pair, and after a new check both kinds of
        // diagnostic are gone.
        field(exposure, "Mode").setValueFromString("MULTIACCUM");
        field(exposure, "Optional Parameters").setValueFromString("NSAMP=10");
        checkVisits(proposal);
        assertFalse(hasDiagnostic(proposal, "legal"));
        assertFalse(hasDiagnostic(proposal, "optional parameter"));
    }

    private static void checkVisits(HSTProposalSpecification proposal) {
        for (Action action : ElementActions.actionsFor(proposal.getVisits())) {
            if ("Check Visits".equals(action.getValue(Action.NAME))) {
                // The action is invoked with a null event, so it is expected not to read its
                // event.
                action.actionPerformed(null);
                return;
            }
        }
        throw new AssertionError("no Check Visits action");
    }

    @Test
    public void exposureFormHasConfigAndExposureTimeEditors() {
        HSTProposalSpecification proposal = new HSTProposalSpecification();
        VisitSpecification visit = create(proposal.getVisits(), "New Visit");
        ExposureSpecification exposure = visit.getExposures().get(0);
        field(exposure, "Config").setValueFromString("ACS/WFC");
        field(exposure, "Exposure Time").setValueFromString("300");

        JComponent form = FormFactory.getFormBuilder(ExposureSpecification.class).buildForm(exposure);
        List<Component> all = new ArrayList<Component>();
        collect(form, all);
        boolean config = false;
        boolean time = false;
        for (Component c : all) {
            // Looks for any combo box whose selection is ACS/WFC, at any depth in the form.
            config |= c instanceof JComboBox && "ACS/WFC".equals(((JComboBox<?>) c).getSelectedItem());
            // startsWith accepts a field that shows 300 with more text after it.
            time |= c instanceof JTextField && ((JTextField) c).getText().startsWith("300");
        }
        assertTrue(config);
        assertTrue(time);
        assertEquals("300", exposure.getActualTotalExposureTimeInSecondsAsString());
    }

    /**
     * Adds every descendant in depth-first order, a container before its own children.
     */
    static void collect(Container container, List<Component> all) {
        for (Component c : container.getComponents()) {
            all.add(c);
            if (c instanceof Container) {
                collect((Container) c, all);
            }
        }
    }
}
