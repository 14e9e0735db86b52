package edu.belsavel.hst.apt.io;

import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaExportAction;

import java.io.File;
import java.io.IOException;

/**
 * The Export menu entry that writes the proposal's database load script (.sql), each time with a
 * new exporter, whose group numbers would otherwise run on from the last export.
 */
public class ExportSql extends TinaExportAction {

    private final HSTProposalSpecification fProposal;

    public ExportSql(HSTProposalSpecification proposal) {
        super("Export Database Load Script [.sql]...");
        fProposal = proposal;
    }

    protected TinaDocument getDocument() {
        return fProposal;
    }

    public String getType() {
        return "sql";
    }

    /** Writes the script; null, and no file, when the proposal has no Phase II ID. */
    public File exportFile(File file) throws IOException {
        // A false result from the exporter becomes null, so the caller can tell that no file was
        // written.
        return new HstSqlExporter().exportProposal(file, fProposal) ? file : null;
    }
}
