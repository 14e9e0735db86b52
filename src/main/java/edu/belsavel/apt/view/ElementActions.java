/*
 * Builds the tool actions of an element from its type: visits, proposal information, HST targets
 * and solar system targets each add their own. An element matching several of these types gets all
 * their actions in that order, and any other element gets an empty list.
 */
package edu.belsavel.apt.view;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import edu.belsavel.hst.apt.model.HSTProposalInformation;
import edu.belsavel.hst.apt.model.HstTargets;
import edu.belsavel.hst.apt.model.Visits;
import edu.belsavel.hst.apt.model.solarsystem.HstSolarSystemTarget;
import edu.belsavel.hst.apt.view.HstTargetToolActions;
import edu.belsavel.hst.apt.view.VisitsActions;
import edu.belsavel.tina.model.TinaDocument.ProposalPhase;
import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * The tool actions that the Element menu offers for an element, besides its creation actions.
 */
public class ElementActions {

    public static List<Action> actionsFor(final TinaDocumentElement element) {
        List<Action> actions = new ArrayList<Action>();
        if (element instanceof Visits) {
            final Visits visits = (Visits) element;
            actions.addAll(VisitsActions.actionsFor(visits));
            actions.add(new AbstractAction("Check Visits") {
                public void actionPerformed(ActionEvent e) {
                    visits.runOcm();
                }
            });
            // Pure parallel creation actions are offered only for visits that belong to a document
            // and are pure parallel.
            if (visits.getTinaDocument() != null && visits.isPureParallel()) {
                actions.addAll(visits.getPureParallelCreationActions());
            }
        }
        if (element instanceof HSTProposalInformation) {
            for (final ProposalPhase phase : ProposalPhase.values()) {
                // One action per proposal phase: PHASE1MODE is labelled Phase I, and every other
                // phase Phase II.
                actions.add(new AbstractAction(phase == ProposalPhase.PHASE1MODE ? "Switch to Phase I" : "Switch to Phase II") {
                    public void actionPerformed(ActionEvent e) {
                        ((HSTProposalInformation) element).setProposalPhase(phase);
                    }
                });
            }
        }
        if (element instanceof HstTargets) {
            actions.addAll(HstTargetToolActions.actionsFor((HstTargets) element));
        }
        if (element instanceof HstSolarSystemTarget) {
            actions.add(HstTargetToolActions.mossAction((HstSolarSystemTarget) element));
        }
        return actions;
    }
}
