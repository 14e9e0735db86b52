package edu.belsavel.hst.apt.io;

import edu.belsavel.CoSI.collections.CosiMap;
import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.controller.AptController;
import edu.belsavel.hst.apt.model.PureParallelOpportunity;
import edu.belsavel.tina.controller.AbstractTinaController;

import gov.nasa.gsfc.util.MessageLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static, session-wide cache of pure parallel opportunities, keyed by ID and by cycle, filled from
 * the opportunity server.
 */
public class OpportunityIO {
    private static String serverMessage = null;

    /**
     * Holds every opportunity built, from any cycle, by the server or import; a later entry with
     * the same ID replaces the earlier one.
     */
    private static final Map<String, PureParallelOpportunity> sOpportunities = CosiMap.hashMap();
    private static final Map<Integer, List<PureParallelOpportunity>> sOpportunitiesByCycle = CosiMap.hashMap();
    private static final Map<String, PureParallelOpportunity> fAssignedOpportunities = new HashMap<>();

    private OpportunityIO() {
        // This class is not instantiable.
    }

    /**
     * Loads the cycle first so the lookup can hit, but the ID map spans all cycles, so the result
     * may come from another cycle.
     */
    public static PureParallelOpportunity getOpportunity(String aID, Integer cycle) {
        getOpportunities(cycle);
        return sOpportunities.get(aID);
    }

    private static PureParallelOpportunity makeOpportunity(Map<String, String> args) {
        PureParallelOpportunity po = new PureParallelOpportunity(args);
        sOpportunities.put(po.getID(), po);
        return po;
    }

    private static PureParallelOpportunity makeOpportunity(String aLine) {
        PureParallelOpportunity po = new PureParallelOpportunity(aLine);
        sOpportunities.put(po.getID(), po);
        return po;
    }

    /**
     * Retrieve the list of opportunities for a cycle from the opportunity server.
     *
     * The server is only asked _once_ per cycle. After that the session
     * version is used.
     */
    public static List<PureParallelOpportunity> getOpportunities(Integer cycle) {
        // The empty list is stored before the server call, so a failed fetch is cached too and the
        // server is not asked again for that cycle this session.
        if (!sOpportunitiesByCycle.containsKey(cycle)) {
            List<PureParallelOpportunity> opportunities = new ArrayList<>();
            sOpportunitiesByCycle.put(cycle, opportunities);
            try {

                // The argument is true except in batch mode.
                Collection<Map<String, String>> result = APTServers.opportunity(!AbstractTinaController.isBatchMode()).findOpportunities(cycle);

                for (Map<String, String> opportunityRecord : result) {
                    // The numeric part is the text before the first '_', e.g. "1234_2" gives 1234;
                    // a non-numeric ID throws, which ends the loop and keeps only records added so
                    // far.
                    int id = Integer.parseInt(opportunityRecord.get("ID").split("_")[0]);
                    // Outside BelsaVel mode, opportunities numbered below 1000 are dropped.
                    if (!AptController.isBelsavelMode() && id < 1000) {
                        MessageLogger.getInstance().writeDebug("Opportunity IO", "Ignoring: " + opportunityRecord.toString());
                        continue;
                    }

                    MessageLogger.getInstance().writeDebug("Opportunity IO", opportunityRecord.toString());

                    opportunities.add(makeOpportunity(opportunityRecord));
                }
                // Only the latest fetch sets the message; a success clears an error left by an
                // earlier cycle.
                serverMessage = null;
            } catch (Exception ex) {
                MessageLogger.getInstance().writeError("Opportunity IO", "Error retrieving opportunities: " + ex.getMessage());
                serverMessage = "Error: " + ex.getMessage() + ". Please check your network settings.";
            }
        }
        // Callers get a copy, so changing the returned list leaves the cache untouched.
        return new ArrayList<>(sOpportunitiesByCycle.get(cycle));
    }

    public static String getServerMessage() {
        return serverMessage;
    }

    public static PureParallelOpportunity getAssignedOpportunity(String aCosiHstProposalId) {
        // Only successful lookups are cached; a null result or an error means the server is asked
        // again next time.
        if (!fAssignedOpportunities.containsKey(aCosiHstProposalId)) {
            try {
                Map<String, String> result = APTServers.opportunity(!AbstractTinaController.isBatchMode()).getAssignedOpportunity(aCosiHstProposalId);

                if (result != null) {
                    // TODO: This seems to have similarities to makeOpportunity
                    fAssignedOpportunities.put(aCosiHstProposalId, new PureParallelOpportunity(result));
                }
            } catch (Exception ex) {
                MessageLogger.getInstance().writeError("Opportunity IO", "Error obtaining opportunities", ex);
            }
        }
        return fAssignedOpportunities.get(aCosiHstProposalId);
    }

    /**
     * Write opportunities in local database to a file
     */
    public static void exportOpportunities(File aFile, Integer cycle) {
        final String lineEnd = "\n";

        FileWriter aWriter = null;
        try {
            try {
                aWriter = new FileWriter(aFile);
                aWriter.write("# Opportunity ID, Target Description, RA (degrees), Dec (degrees), Visibilities, Readouts, Pad" + lineEnd);
                // Fetches the cycle from the server first if it has not been loaded yet.
                for (PureParallelOpportunity opp : getOpportunities(cycle)) {
                    aWriter.write(opp.exportToString());
                    aWriter.write(lineEnd);
                }
            } finally {
                if (aWriter != null) { aWriter.close(); }
            }
        } catch (IOException ioe) {
            MessageLogger.getInstance().writeError("Opportunity IO",
                    "Error writing opportunities to " + aFile.toString() + ": " + ioe.getMessage(),
                    true);
        }
    }

    /**
     * Read opportunities from a file and store them in the local database.
     * Matching is done by opportunity ID.  If an opportunity already exists
     * for the cycle it is updated from the imported line and kept.
     */
    public static void importOpportunities(File aFile, Integer cycle) {
        FileReader aReader = null;

        // allocate a buffer the size of the input file, so it holds the whole file
        char[] buf = new char[(int) aFile.length()];
        try {
            try {
                aReader = new FileReader(aFile);
                int aLength = 0;
                int aRead;
                while (aLength < buf.length && (aRead = aReader.read(buf, aLength, buf.length - aLength)) > 0) {
                    aLength += aRead;
                }

                String aBufferString = new String(buf, 0, aLength);
                // Fetches the cycle from the server first if it has not been loaded yet.
                List<PureParallelOpportunity> allTargets = getOpportunities(cycle);

                ArrayList<PureParallelOpportunity> newTargetList = new ArrayList<>();
                // Blank lines are not skipped and go to the opportunity constructor like data
                // lines.
                for (String aLine : aBufferString.split("\n")) {
                    // comments are lines start with a # as their first character
                    if (aLine.startsWith("#")) {
                        continue;
                    }
                    // Each line's opportunity is put into the ID map at once; an existing one with
                    // the same ID that is kept instead takes its place there again.
                    PureParallelOpportunity aTarget = makeOpportunity(aLine);

                    for (PureParallelOpportunity otherTarget : allTargets) {
                        if (aTarget.getID().equals(otherTarget.getID())) {
                            // On a matching ID the existing object is updated in place and reused,
                            // so holders of it see the imported values.
                            aTarget = otherTarget;
                            aTarget.importFromString(aLine);
                            sOpportunities.put(aTarget.getID(), aTarget);
                        }
                    }
                    newTargetList.add(aTarget);
                }

                // The cycle list is replaced outright: opportunities missing from the file drop
                // out of the cycle list.
                sOpportunitiesByCycle.put(cycle, newTargetList);
                MessageLogger.getInstance().write(MessageLogger.INFO, "Opportunity IO",
                                                  newTargetList.size() + " opportunities loaded",
                                                  true);
            } finally {
                if (aReader != null) { aReader.close(); }
            }
        } catch (IOException ioe) {
            MessageLogger.getInstance().writeError("Opportunity IO",
                    "Error reading opportunities from " + aFile.toString() + ": " + ioe.getMessage(),
                    true);
        }
    }
}
