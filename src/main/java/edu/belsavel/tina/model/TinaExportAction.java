package edu.belsavel.tina.model;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import edu.belsavel.util.view.TinaOptionPane;

/**
 * An entry of the Export menu: it asks for a file of its type, writes it through
 * {@link #exportFile(File)} and reports the result.
 */
public abstract class TinaExportAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public TinaExportAction(String label) {
        super(label);
    }

    protected abstract TinaDocument getDocument();

    /** The file extension, without the dot. */
    public abstract String getType();

    /** Writes the file; returns it, or null when the export failed. */
    public abstract File exportFile(File file) throws IOException;

    /** True when this action writes files of this name. */
    public boolean canExport(String filename) {
        // Case is ignored on both sides, so "Plan.XML" matches type "xml". A null name never
        // matches.
        return filename != null && filename.toLowerCase().endsWith("." + getType().toLowerCase());
    }

    /** The file that the export writes by default: the document's name with this type. */
    public File getDefaultFile() {
        TinaDocument document = getDocument();
        File source = document == null ? null : document.getFile();
        // Only the last extension is cut: "plan.tina" with type "csv" gives "plan.csv", and
        // "run.v2.tina" gives "run.v2.csv". With no document or no file, the base is "proposal".
        String base = source == null ? "proposal" : source.getName().replaceFirst("\\.[^.]*$", "");
        // The absolute file is used so that a bare relative name still has a parent directory.
        // With no source, the file goes in the current directory.
        return new File(source == null ? new File(".") : source.getAbsoluteFile().getParentFile(), base + "." + getType());
    }

    /** Writes the file and reports a failure; returns the file written, or null. */
    public File export(File file) {
        try {
            File result = exportFile(file);
            // A null result is reported here and also returned, so callers need not report it
            // again.
            if (result == null) {
                TinaOptionPane.showMessageDialog(null, "Export of " + file + " failed.", "Export", JOptionPane.ERROR_MESSAGE);
            }
            return result;
        } catch (IOException e) {
            TinaOptionPane.showMessageDialog(null, "Export of " + file + " failed: " + e.getMessage(), "Export", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    public void actionPerformed(ActionEvent e) {
        File file = getDefaultFile();
        // In batch mode no chooser appears, and the default file is written as is.
        if (!TinaOptionPane.isBatchMode()) {
            JFileChooser chooser = new JFileChooser(file.getParentFile());
            chooser.setSelectedFile(file);
            if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            file = chooser.getSelectedFile();
        }
        export(file);
    }
}
