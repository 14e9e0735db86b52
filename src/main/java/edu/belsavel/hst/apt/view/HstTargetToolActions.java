/*
 * Builds Swing actions for target tools: choose a file or folder, then export targets or a
 * template, import targets, or write a solar-system target's MOSS files. Each action subclasses
 * FileAction. Its actionPerformed shows a chooser over the controller's window, returns on cancel,
 * and passes the choice to perform. It then shows any message that perform returns, or an
 * IOException's message as an error dialog titled with the action's name. actionsFor returns the
 * actions in list order, starting with the targets' own selector action.
 */
package edu.belsavel.hst.apt.view;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.hst.apt.io.HstTargetImporterExporter;
import edu.belsavel.hst.apt.model.HstTargets;
import edu.belsavel.hst.apt.model.solarsystem.HstSolarSystemTarget;
import edu.belsavel.tina.model.TinaDocument.ProposalPhase;
import edu.belsavel.util.view.TinaOptionPane;

/**
 * The tool actions of the targets (target selector, export and import of target lists and
 * templates) and of a solar-system target (its MOSS products). Each asks for a file or folder.
 */
public class HstTargetToolActions {

    /** An action on a chosen file (or folder); its problems are shown in a message. */
    private abstract static class FileAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        /**
         * True opens a save dialog and false an open dialog.
         */
        private final boolean fSave;
        /**
         * A JFileChooser selection mode: FILES_ONLY, or DIRECTORIES_ONLY for the MOSS folder.
         */
        private final int fSelectionMode;

        FileAction(String name, boolean save, int selectionMode) {
            super(name);
            fSave = save;
            fSelectionMode = selectionMode;
        }

        /** Does the work and returns the message to show, or null. */
        abstract String perform(File file) throws IOException;

        public void actionPerformed(ActionEvent e) {
            Component window = AptController.getController().getWindow();
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(fSelectionMode);
            int answer = fSave ? chooser.showSaveDialog(window) : chooser.showOpenDialog(window);
            // Cancel or a chooser error ends here, so perform only ever gets a chosen file.
            if (answer != JFileChooser.APPROVE_OPTION) {
                return;
            }
            try {
                String message = perform(chooser.getSelectedFile());
                if (message != null) {
                    TinaOptionPane.showMessageDialog(window, message);
                }
            } catch (IOException ex) {
                TinaOptionPane.showMessageDialog(window, ex.getMessage(), (String) getValue(NAME), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public static List<Action> actionsFor(final HstTargets targets) {
        List<Action> actions = new ArrayList<Action>();
        actions.add(targets.fTargetSelectorAction);
        actions.add(new FileAction("Export Targets...", true, JFileChooser.FILES_ONLY) {
            String perform(File file) throws IOException {
                // The export uses the document's current phase, and its flag is true only in Phase
                // 2 mode.
                ProposalPhase phase = targets.getTinaDocument().getProposalPhase();
                new HstTargetImporterExporter(phase).exportTargets(file, targets.getFixedTargets(), phase == ProposalPhase.PHASE2MODE);
                return null;
            }
        });
        actions.add(templateAction("Export Phase 1 Template...", ProposalPhase.PHASE1MODE, false));
        actions.add(templateAction("Export Phase 2 Template...", ProposalPhase.PHASE2MODE, false));
        // The region template is always exported in Phase 2 mode.
        actions.add(templateAction("Export Region Template...", ProposalPhase.PHASE2MODE, true));
        actions.add(new FileAction("Import Targets...", false, JFileChooser.FILES_ONLY) {
            String perform(File file) throws IOException {
                // The message counts the list that importTargets returns, e.g. three targets give
                // "3 targets imported."
                return targets.getColumnarDataImporter().importTargets(file).size() + " targets imported.";
            }
        });
        return actions;
    }

    private static Action templateAction(String name, final ProposalPhase phase, final boolean region) {
        return new FileAction(name, true, JFileChooser.FILES_ONLY) {
            String perform(File file) throws IOException {
                // The phase goes to the constructor, and again to exportTemplate as a Phase 2
                // flag.
                new HstTargetImporterExporter(phase, region).exportTemplate(file, phase == ProposalPhase.PHASE2MODE, region);
                return null;
            }
        };
    }

    /** Writes the target's MOSS products into a chosen folder, named after the target. */
    public static Action mossAction(final HstSolarSystemTarget target) {
        return new FileAction("Write MOSS Files...", true, JFileChooser.DIRECTORIES_ONLY) {
            String perform(File directory) throws IOException {
                // This is read before writing, so the message reports whether the products were
                // current beforehand.
                boolean upToDate = target.isMossUpToDate();
                // Each character other than a letter, digit, underscore or hyphen becomes an
                // underscore, so "Io (moon)" gives "Io__moon_"; a null name gives "null".
                target.writeMossFiles(directory, String.valueOf(target.getName()).replaceAll("[^A-Za-z0-9_-]", "_"));
                // If the target is still not up to date after writing, the write counts as failed,
                // and the client's error is shown as an error dialog.
                if (!target.isMossUpToDate()) {
                    throw new IOException("The MOSS products could not be written: " + target.getTinaDocument().fMossClient.getError());
                }
                return upToDate ? "The target has not changed since its MOSS products were written." : "The MOSS products are in " + directory + ".";
            }
        };
    }
}
