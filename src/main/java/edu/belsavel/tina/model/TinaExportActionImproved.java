package edu.belsavel.tina.model;

/**
 * An export action whose files begin with a header block.
 */
public abstract class TinaExportActionImproved extends TinaExportAction {

    private static final long serialVersionUID = 1L;

    /** Gives the header lines of exported files, each starting with the comment prefix. */
    public interface HeaderProvider {
        /**
         * Every line returned must begin with commentPrefix.
         */
        String getHeader(String commentPrefix);
    }

    public TinaExportActionImproved(String label) {
        super(label);
    }
}
