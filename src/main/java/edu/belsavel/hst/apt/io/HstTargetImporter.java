package edu.belsavel.hst.apt.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.hst.apt.model.HstFixedTarget;
import edu.belsavel.hst.apt.model.HstTargets;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.coords.Coords;

/**
 * The importer of target lists into the proposal's fixed targets. It reads what
 * HstTargetImporterExporter writes (and its templates): rows of comma-separated cells (quoted cells
 * may hold commas) with name, RA, Dec and then the Phase 1 (up to 6 cells), region (7) or Phase 2
 * (23) columns; lines starting with '#' are comments.
 */
public class HstTargetImporter extends AbstractTinaDocumentElement {

    /** The fields that the columns after name, RA and Dec set, per format. */
    private static final String[] sPhase1Columns = {"V Magnitude", "V Magnitude Uncertainty", "Other Fluxes"};
    private static final String[] sRegionColumns = {"Radius", "Category", "Description", "Reference Frame"};
    private static final String[] sPhase2Columns = {"V Magnitude", "V Magnitude Uncertainty", "Other Fluxes", "Reference Frame",
        "Plate ID", "Category", "Description", "RA PM", "RA PM Units", "Dec PM", "Dec PM Units", "Epoch", "Alternate Name 1",
        "Alternate Name 2", "RA Uncertainty", "Dec Uncertainty", "Annual Parallax", "Radial Velocity", "Redshift", "Comments"};

    /**
     * Adds the file's targets to the fixed targets and returns them. When a row has no name, a bad
     * position or an unreadable value, nothing is added and the IOException names the line.
     */
    public List<HstFixedTarget> importTargets(File file) throws IOException {
        // The importer must sit directly under the HstTargets it fills; another parent fails the
        // cast.
        HstTargets targets = (HstTargets) getParent();
        List<HstFixedTarget> result = new ArrayList<HstFixedTarget>();
        // Read in the platform's default charset.
        List<String> lines = Files.readAllLines(file.toPath(), Charset.defaultCharset());
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // Lines are trimmed first, so blank lines and indented '#' lines are skipped as well.
            if (line.length() > 0 && !line.startsWith("#")) {
                try {
                    // Targets are created row by row but attached only after every row is read, so
                    // one bad row leaves the folder unchanged.
                    result.add(readTarget(targets.createNewFixedTarget(), splitCells(line)));
                } catch (IllegalArgumentException e) {
                    // Line numbers in the message count from 1.
                    throw new IOException(file.getName() + ", line " + (i + 1) + ": " + e.getMessage());
                }
            }
        }
        for (HstFixedTarget target : result) {
            targets.getFixedTargetFolder().add(target, true);
        }
        return result;
    }

    private static HstFixedTarget readTarget(HstFixedTarget target, List<String> cells) {
        if (cells.size() < 3 || cells.get(0).length() == 0) {
            throw new IllegalArgumentException("a target needs a name, an RA and a Dec");
        }
        target.setName(cells.get(0));
        Coords coords = new Coords(Coords.parseAngle(cells.get(1), true), Coords.parseAngle(cells.get(2), false));
        target.setCoordinates(coords);
        // The cell count picks the format: up to 6 cells Phase 1, exactly 7 region, 8 or more
        // Phase 2; e.g. 5 cells set name, RA, Dec, V Magnitude and V Magnitude Uncertainty.
        String[] columns = cells.size() <= 6 ? sPhase1Columns : cells.size() == 7 ? sRegionColumns : sPhase2Columns;
        if (columns == sRegionColumns) {
            target.setPositionType(FixedTarget.REGION);
            // A region target's position gets the same coordinates as the target.
            target.getPosition().setCoordinates(coords);
        }
        // Cells beyond the format's columns are ignored, and empty cells leave their field unset.
        for (int i = 3; i < cells.size() && i - 3 < columns.length; i++) {
            if (cells.get(i).length() > 0) {
                setField(target, columns[i - 3], cells.get(i));
            }
        }
        return target;
    }

    /** Sets the named field of the target, its fluxes or its position; a choice is matched ignoring case. */
    private static void setField(HstFixedTarget target, String name, String text) {
        List<TinaField> fields = new ArrayList<TinaField>(target.getAllFields());
        fields.addAll(target.getFluxInformation().getAllFields());
        fields.addAll(target.getPosition().getAllFields());
        // Target fields are searched before flux and position fields, and the first exact name
        // wins; a name that no field has is skipped silently.
        for (TinaField field : fields) {
            if (field.getName().equals(name)) {
                String[] legal = field instanceof ConstrainedString ? ((ConstrainedString) field).getLegalValues() : null;
                for (int i = 0; legal != null && i < legal.length; i++) {
                    // A case-insensitive match is replaced by the legal value's own spelling
                    // before it is set.
                    text = legal[i].equalsIgnoreCase(text) ? legal[i] : text;
                }
                field.setValueFromString(text);
                // A text the field cannot take leaves it unspecified, which stops the whole
                // import.
                if (!field.isSpecified()) {
                    throw new IllegalArgumentException("unreadable " + name + ": " + text);
                }
                return;
            }
        }
    }

    /** The trimmed cells of a line, without the quotes around a cell; a doubled quote in one is a quote. */
    private static List<String> splitCells(String line) {
        List<String> cells = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        // E.g. a,"b,c", "say ""hi""" gives a | b,c | say "hi"; an unclosed quote keeps the rest of
        // the line in one cell.
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                cell.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                cells.add(cell.toString().trim());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        // The last cell is always added, so a trailing comma gives an empty last cell.
        cells.add(cell.toString().trim());
        return cells;
    }
}
