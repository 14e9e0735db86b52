package edu.belsavel.util.csv;

/**
 * Writes rows of cells as separated lines. A cell is quoted when it holds the separator, a quote or
 * a line break (or always, when asked); quotes inside are doubled; null cells are empty.
 */
public class CSVWriter {

    private final boolean fQuoteAll;
    private final char fSeparator;

    public CSVWriter(boolean quoteAll, char separator) {
        fQuoteAll = quoteAll;
        fSeparator = separator;
    }

    /** One line, with its line end. */
    public String getLineFromFieldArray(String[] fields) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                b.append(fSeparator);
            }
            String cell = fields[i] == null ? "" : fields[i];
            // Without quoteAll, a cell is quoted only for the separator, a quote or '\n'. Inner
            // quotes are doubled: a"b becomes "a""b".
            if (fQuoteAll || cell.indexOf(fSeparator) >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\n') >= 0) {
                b.append('"').append(cell.replace("\"", "\"\"")).append('"');
            } else {
                b.append(cell);
            }
        }
        return b.append('\n').toString();
    }
}
