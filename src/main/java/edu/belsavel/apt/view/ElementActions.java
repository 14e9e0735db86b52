package edu.belsavel.apt.view;

import java.util.ArrayList;
import java.util.List;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import edu.belsavel.hst.apt.model.HSTProposalInformation;
import edu.belsavel.tina.model.TinaDocument.ProposalPhase;

import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * The tool actions that the Element menu offers for an element, besides its creation actions.
 */
public class ElementActions {

    public static List<Action> actionsFor(final TinaDocumentElement element) {
        List<Action> actions = new ArrayList<Action>();
        if (element instanceof HSTProposalInformation) {
            for (final ProposalPhase phase : ProposalPhase.values()) {
                actions.add(new AbstractAction(phase == ProposalPhase.PHASE1MODE ? "Switch to Phase I" : "Switch to Phase II") {
                    public void actionPerformed(ActionEvent e) {
                        ((HSTProposalInformation) element).setProposalPhase(phase);
                    }
                });
            }
        }
        return actions;
    }
}
