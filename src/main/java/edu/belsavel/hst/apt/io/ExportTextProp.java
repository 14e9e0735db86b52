/*
 * Export action for the text proposal: exportFile hands the file and the sub-exposure flag to the
 * proposal's exportPropFile. It follows the same rules as the listing export: a confirmation
 * prompt before exporting without sub-exposures, and a canExport check that compares the global
 * setting with the flag.
 */
package edu.belsavel.hst.apt.io;

import edu.belsavel.apt.controller.AptController;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaExportAction;
import edu.belsavel.util.view.TinaOptionPane;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * Export the prop file
 *
 */
public class ExportTextProp extends TinaExportAction {
    public static final String EXPORT_PROP = "prop";
    private HSTProposalSpecification fProposal = null;
    /**
     * Controls what exportPropFile is told to include, whether a confirmation is shown, and which
     * global setting canExport accepts.
     */
    private boolean fWriteSubExposures = true;
    private final static String DEFAULT_ACTION_STRING = "Export Text proposal [.prop]...";

    public ExportTextProp(HSTProposalSpecification proposal) {
        this(proposal, true, DEFAULT_ACTION_STRING);
    }

    public ExportTextProp(HSTProposalSpecification proposal, boolean writeSubExposures, String ext) {
        super(ext);
        // pass the Proposal to the export filter.
        fWriteSubExposures = writeSubExposures;
        fProposal = proposal;
    }

    @Override
    protected TinaDocument getDocument() {
        return fProposal;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only prompt for confirmation if we are not writing exposure data.
        if (fWriteSubExposures || okToNotWriteSubExposures()) {
            super.actionPerformed(e);
        }
    }

    public File exportFile(File file) {
        // Whatever exportPropFile returns is passed back unchanged, including its result for a
        // null file.
        return fProposal.exportPropFile(file, fWriteSubExposures); // This does all the work.
    }

    public String getType() {
        return EXPORT_PROP;
    }

    @Override
    public boolean canExport(String filename) {
        if (super.canExport(filename)) {
            boolean noSubExposures = AptController.isNoSubExposures();
            // Example: with isNoSubExposures() false, only an instance that writes sub-exposures
            // accepts the file.
            return (noSubExposures != fWriteSubExposures);
        }
        return false;
    }

    private boolean okToNotWriteSubExposures() {
        final String ok = "OK";
        final String cancel = "CANCEL";
        final String[] options = { ok, cancel };
        final String message =
                             "When you export without the sub-exposure information, you lose all\n"
                                     + "knowledge of your Orbit Planner processing.  This means that all orbit\n"
                                     + "numbers and actual durations are lost.  This is particularly important\n"
                                     + "if you used the Auto-Adjust feature, since the results from the\n"
                                     + "adjustments are stored in the actual duration fields.\n\n"
                                     + "Click on OK to proceed";

        // OK is the initial choice; the dialog has no parent window.
        final int result =
                         TinaOptionPane.showOptionDialog(null, message, "Don't Write SubExposures Confirmation?",
                                                         JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        // Closing the dialog without a choice gives CLOSED_OPTION (-1), which cancels like CANCEL.
        return (result != JOptionPane.CLOSED_OPTION && ok.equals(options[result]));
    }
}
