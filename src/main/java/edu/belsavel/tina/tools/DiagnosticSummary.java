package edu.belsavel.tina.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.diagnostics.Diagnostic;

/**
 * The "Errors and Warnings" tool: writes a document's diagnostics as a text report.
 */
public class DiagnosticSummary {

    /**
     * Also what toString returns, so the tool shows under this name wherever it is listed.
     */
    public static final String NAME = "Errors and Warnings";

    /**
     * Writes a title and one numbered line per diagnostic (severity, its element's path in the
     * document, its text), numbered from firstNumber.
     */
    public void writeSummary(TinaDocument document, File file, List<Diagnostic> diagnostics, int firstNumber) throws IOException {
        // The stream is closed in the finally block, so the file handle is released even when a
        // write fails.
        Writer out = new FileWriter(file);
        try {
            // The count in the title is the list size and does not depend on firstNumber.
            out.write(NAME + " of " + document + " (" + diagnostics.size() + ")\n\n");
            int number = firstNumber;
            for (Diagnostic diagnostic : diagnostics) {
                Object element = diagnostic.getDiagnosable();
                String where = "";
                // A field contributes its name as the last path step, and its container becomes
                // the starting element.
                if (element instanceof TinaField) {
                    where = " / " + ((TinaField) element).getName();
                    element = ((TinaField) element).getContainer();
                }
                // Walks up the parents, putting each one in front of the path. It stops at the
                // document (which is left out), at a null parent, or at an object that is not a
                // document element.
                for (; element instanceof TinaDocumentElement && element != document; element = ((TinaDocumentElement) element).getParent()) {
                    where = " / " + element + where;
                }
                // replaceFirst drops only the leading " /". For example, " / A / B / name" gives
                // "1. ERROR in A / B / name: text". A diagnostic on the document itself gives "in:
                // text".
                out.write(number++ + ". " + diagnostic.getSeverity() + " in" + where.replaceFirst("^ /", "") + ": " + diagnostic.getText() + "\n");
            }
        } finally {
            out.close();
        }
    }

    public String toString() {
        return NAME;
    }
}
