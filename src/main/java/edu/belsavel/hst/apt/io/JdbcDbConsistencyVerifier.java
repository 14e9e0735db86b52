package edu.belsavel.hst.apt.io;

import edu.belsavel.apt.model.NumberedTarget;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.VisitSpecification;
import edu.belsavel.util.FilePath;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks, over the database update's own connection, that the ASSIST rows of a proposal agree with
 * the proposal: each visit has a live proposals_processing row and an su_track row, each target a
 * target_track row with its name, and no live row names a visit or target the proposal lacks. The
 * differences are written to OUTPUT/consistency/ID-inconsistency.rpt.
 */
public class JdbcDbConsistencyVerifier {

    private final Connection fConnection;

    public JdbcDbConsistencyVerifier(Connection connection) {
        fConnection = connection;
    }

    /**
     * Compares the proposal with its rows. Returns "NEW_PROGRAM" when ASSIST has no row of it,
     * otherwise "Run successful", with "Inconsistencies found" when the report lists any.
     */
    public String verify(HSTProposalSpecification proposal, String method, String propDate, int propRevision) throws SQLException, IOException {
        if (!"jdbc".equals(method)) {
            return "Unknown consistency check method: " + method;
        }
        int propId = proposal.getPhase2ID();
        // Maps visit_id to entity_deleted, and only "N" counts as live below. A repeated visit_id
        // keeps the last row read.
        Map<String, String> visitRows = rows("select visit_id, entity_deleted from proposals_processing where prop_id = ? and entity_type = 'V'", propId);
        // The second query runs only when there is no visit row. A proposal with rows of any other
        // entity type is still checked and not reported as new.
        if (visitRows.isEmpty() && rows("select entity_type, prop_id from proposals_processing where prop_id = ?", propId).isEmpty()) {
            return "NEW_PROGRAM";
        }
        Map<String, String> suRows = rows("select visit_id, sunit_id from su_track where prop_id = ?", propId);
        Map<String, String> targetRows = rows("select targ_num, targ_name from target_track where prop_id = ?", propId);
        List<String> problems = new ArrayList<String>();
        for (VisitSpecification visit : proposal.getVisits().getChildren(VisitSpecification.class)) {
            String number = visit.getNumber();
            // Removing the visit leaves only the visits the proposal lacks, for the loop below. A
            // row flagged otherwise than "N", or no row at all, is reported.
            if (!"N".equals(visitRows.remove(number))) {
                problems.add("Visit " + number + ": no live proposals_processing record.");
            }
            // The su_track row must hold the SU id that HstDBUpdater derives for this proposal and
            // visit.
            if (!HstDBUpdater.getSUId(propId, number).equals(suRows.get(number))) {
                problems.add("Visit " + number + ": no su_track record " + HstDBUpdater.getSUId(propId, number) + ".");
            }
        }
        for (Map.Entry<String, String> row : visitRows.entrySet()) {
            if ("N".equals(row.getValue())) {
                problems.add("Visit " + row.getKey() + ": not in the proposal, but its proposals_processing record is live.");
            }
        }
        for (NumberedTarget target : proposal.getTargets().getNumberedTargets()) {
            // target_track is keyed by targ_num as text, so the target number must match in its
            // decimal form.
            String name = targetRows.remove(String.valueOf(target.getNumber()));
            if (name == null || !name.equals(target.getName())) {
                problems.add("Target " + target.getNumber() + " (" + target.getName() + "): target_track has " + (name == null ? "no record." : "\"" + name + "\"."));
            }
        }
        // Every target left over is reported, since no deleted flag of target_track is read here.
        for (String number : targetRows.keySet()) {
            problems.add("Target " + number + ": not in the proposal, but target_track has it.");
        }
        writeReport(propId, propDate, propRevision, problems);
        return "Run successful" + (problems.isEmpty() ? "" : ". Inconsistencies found: " + problems.size());
    }

    /** The rows of a query on the proposal, as first column to second column. */
    private Map<String, String> rows(String query, int propId) throws SQLException {
        PreparedStatement statement = fConnection.prepareStatement(query);
        statement.setInt(1, propId);
        // Each query gives up after 15 seconds with an SQLException.
        statement.setQueryTimeout(15);
        ResultSet result = statement.executeQuery();
        Map<String, String> rows = new HashMap<String, String>();
        while (result.next()) {
            rows.put(result.getString(1), result.getString(2));
        }
        statement.close();
        return rows;
    }

    private static void writeReport(int propId, String propDate, int propRevision, List<String> problems) throws IOException {
        File folder = new File(FilePath.getOutputDirectory(), "consistency");
        // If the folder cannot be made, the FileWriter below fails with an IOException.
        folder.mkdirs();
        // Replaces any earlier report of the proposal. A report with a count of 0 is written too.
        FileWriter out = new FileWriter(new File(folder, propId + "-inconsistency.rpt"));
        try {
            out.write(String.format("Inconsistencies between PLIB (Rev. %d, %s) and ASSIST for proposal %d: %d%n", propRevision, propDate,
                    propId, problems.size()));
            for (String problem : problems) {
                out.write("  " + problem + "\n");
            }
        } finally {
            out.close();
        }
    }
}
