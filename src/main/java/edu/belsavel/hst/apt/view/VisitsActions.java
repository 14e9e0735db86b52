/*
 * Builds the Swing actions of the Visits folder. Two actions call straight into the Visits model,
 * and two come from one factory that differs only in direction. The opportunity action asks for a
 * file first, then for a cycle prefilled from the proposal information, and stops silently if
 * either is cancelled. A cycle that is not a whole number makes Integer.valueOf throw
 * NumberFormatException, which is an IllegalArgumentException, so it is reported in the same error
 * dialog as the IllegalArgumentExceptions from OpportunityIO. After an export, any server message
 * that OpportunityIO holds is shown as an error.
 */
package edu.belsavel.hst.apt.view;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import edu.belsavel.hst.apt.io.OpportunityIO;
import edu.belsavel.hst.apt.model.Visits;
import edu.belsavel.util.view.TinaOptionPane;

/**
 * The tool actions of the Visits folder: the visit status lookup and reset on the status server,
 * and the export and import of a cycle's pure-parallel opportunities.
 */
public class VisitsActions {

    /**
     * Returns four actions in menu order: update, reset, export, then import.
     */
    public static List<Action> actionsFor(final Visits visits) {
        List<Action> actions = new ArrayList<Action>();
        actions.add(new AbstractAction("Update Visit Status") {
            public void actionPerformed(ActionEvent e) {
                visits.lookupVisitStatus(true);
            }
        });
        actions.add(new AbstractAction("Reset Visit Status") {
            public void actionPerformed(ActionEvent e) {
                visits.resetVisitStatus();
            }
        });
        actions.add(opportunityAction(visits, true));
        actions.add(opportunityAction(visits, false));
        return actions;
    }

    /** Asks for the file and the cycle (the proposal's by default), then exports or imports. */
    private static Action opportunityAction(final Visits visits, final boolean export) {
        return new AbstractAction(export ? "Export Opportunities..." : "Import Opportunities...") {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                // Export opens the save dialog and import the open dialog; any result other than
                // approval, such as cancel or error, ends the action before the cycle is asked
                // for.
                if ((export ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null)) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                // The cycle field starts with the proposal's cycle as a default, and a null result
                // means the user cancelled the input dialog.
                String cycle = JOptionPane.showInputDialog(null, "Cycle:", visits.getTinaDocument().getProposalInformation().getCycle());
                if (cycle == null) {
                    return;
                }
                File file = chooser.getSelectedFile();
                try {
                    if (export) {
                        // Trimming lets spaces around the number pass, so " 23 " parses to 23,
                        // while "abc" or "" throws and lands in the catch below.
                        OpportunityIO.exportOpportunities(file, Integer.valueOf(cycle.trim()));
                    } else {
                        OpportunityIO.importOpportunities(file, Integer.valueOf(cycle.trim()));
                    }
                } catch (IllegalArgumentException ex) {
                    TinaOptionPane.showMessageDialog(null, ex.getMessage(), "Opportunities", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // The server message is checked only for exports, and only when no exception ended
                // the action first.
                if (export && OpportunityIO.getServerMessage() != null) {
                    TinaOptionPane.showMessageDialog(null, OpportunityIO.getServerMessage(), "Opportunity server", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
    }
}
