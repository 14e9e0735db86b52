/*
 * Compares a new and an old HST proposal that the DifferenceManager base holds as FIRST_DIFFABLE
 * and SECOND_DIFFABLE, and writes a plain-text change report. It sorts targets, patterns, visits,
 * link sets and pure parallel observations into added, changed and removed sets held in static
 * fields. Visit statuses come from the status server or from a TCL status file. When the
 * controller is in DB-update mode, an HstDBUpdater transaction receives the sets first.
 * reportChangeMessages is the entry point and must fill the static state before any analysis
 * method reads it; targets and patterns are diffed before visits because visit classification
 * reads sChangedTargets and sChangedPatterns.
 */
package edu.belsavel.hst.apt.io;

import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.controller.AptController;
import edu.belsavel.apt.hst.StatusServer;
import edu.belsavel.apt.hst.StatusServer.Su_Status;
import edu.belsavel.apt.model.NumberedTarget;
import edu.belsavel.apt.model.PatternSpecification;
import edu.belsavel.apt.model.Target;
import edu.belsavel.hst.apt.model.ExposureGroup;
import edu.belsavel.hst.apt.model.ExposureSpecification;
import edu.belsavel.hst.apt.model.HSTProposalInformation;
import edu.belsavel.hst.apt.model.HSTProposalSpecification;
import edu.belsavel.hst.apt.model.HstPatternSpecification;
import edu.belsavel.hst.apt.model.PureParallelObservation;
import edu.belsavel.hst.apt.model.VisitLinkSet;
import edu.belsavel.hst.apt.model.VisitSpecification;
import edu.belsavel.util.ExitStatus;
import edu.belsavel.util.FilePath;
import edu.belsavel.util.differences.DifferenceManager;

import gov.nasa.gsfc.util.MessageLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Reports on the differences between the two proposals currently being diffed
 * within DifferenceManager.
 */
public class HstChangeChecker extends DifferenceManager {

    /**
     * Source tag passed to MessageLogger by debug, info, warn and error, so every message from
     * this class is labelled the same way.
     */
    private static String sNAME = "HST DB Updater";

    // Proposals:
    private static HSTProposalSpecification sOldProp;
    /**
     * Assigned at the start of reportChangeMessages; every find and write method reads these two
     * instead of taking parameters, so they must be set before any of them runs.
     */
    private static HSTProposalSpecification sNewProp;

    // Targets:
    private static Comparator<Target> sTargetComparator = Target.getComparator();
    /**
     * All target sets are ordered by the Target comparator, and TreeSet.contains also uses it, so
     * membership tests elsewhere match by comparator order rather than by equals.
     */
    private static TreeSet<NumberedTarget> sChangedTargets;
    private static TreeSet<NumberedTarget> sAddedTargets;
    private static TreeSet<NumberedTarget> sRemovedTargets;

    // Patterns:
    static private Comparator<PatternSpecification> sPatternComparator = PatternSpecification.getComparator();
    /**
     * Pattern sets are rebuilt by findChangedPatterns on each report and ordered by the pattern
     * comparator.
     */
    private static TreeSet<PatternSpecification> sChangedPatterns;
    private static TreeSet<PatternSpecification> sAddedPatterns;
    private static TreeSet<PatternSpecification> sRemovedPatterns;

    // Visits:
    private static Map<String,Su_Status> sVisitStatusResults;
    /**
     * sVisitStatusResults, declared just above, maps a key of proposal ID text plus visit number
     * to a status; for proposal 4 and visit "A1" the key is "4A1".
     */
    static private Comparator<VisitSpecification> sVisitComparator = VisitSpecification.getComparator();
    /**
     * The four visit sets partition the new proposal's visits into added, changed and unchanged,
     * and the old proposal's visits into removed; unchanged is only passed to the DB updater.
     */
    private static TreeSet<VisitSpecification> sAddedVisits;
    private static TreeSet<VisitSpecification> sChangedVisits;
    private static TreeSet<VisitSpecification> sRemovedVisits;
    private static TreeSet<VisitSpecification> sUnchangedVisits;

    // Visit link sets:
    static private Comparator<VisitLinkSet> sLinkSetComparator = VisitLinkSet.getComparator();
    /**
     * Link sets are diffed the same way as patterns, then reported and passed to the DB updater.
     */
    private static TreeSet<VisitLinkSet> sAddedLinkSets;
    private static TreeSet<VisitLinkSet> sChangedLinkSets;
    private static TreeSet<VisitLinkSet> sRemovedLinkSets;

    // Parallel Observations:
    static private Comparator <PureParallelObservation> sObservationComparator = PureParallelObservation.getComparator();
    /**
     * Observation sets are filled by findChangedParallelObservations; visit classification instead
     * asks isVisitInChangedObservation per visit.
     */
    private static TreeSet<PureParallelObservation> sAddedObservations;
    private static TreeSet<PureParallelObservation> sChangedObservations;
    private static TreeSet<PureParallelObservation> sRemovedObservations;


    /**
     * Verdict for one visit status, returned by canChangeVisit; the message is appended to the
     * report. Only NOT_ALLOWED carries false, since every other constant goes through the
     * one-argument constructor, which passes true.
     */
    public enum ChangeAllowance {
        NOT_ALLOWED(false, "\n  ** Not allowed to change this visit."),
        NOT_ROUTINE(""
                            + "\n  ** You are allowed to change this visit, but it is not routine."
                    ),
        LATE_CHANGE(""
                            + "\n  ** You may change this visit, but the change manager has set"
                            + "\n   su_track.status back from 'scheduling' to 'implementation'."
                    ),
        LATE_CHANGE_NODB(""
                            + "\n  ** You may change this visit, but it is later in the process "
                            + "than desired."
                    ),
        /**
         * OK and UNKNOWN_NODB have empty messages, so nothing is added to the report for them.
         */
        OK(""),
        UNKNOWN(""
                            + "\n  ** UNKNOWN status for this visit, allowing changes anyway."
                        ),
        UNKNOWN_NODB("");

        private final boolean fAllowed;
        final private String fMessage;

        /**
         * fMessage begins with a newline when non-empty, so it can be written straight after a
         * visit's report lines.
         */
        private ChangeAllowance(boolean isAllowed, String reason) {
            fAllowed = isAllowed;
            fMessage = reason;
        }

        /**
         * Single-argument form for the allowed verdicts, delegating with true.
         */
        private ChangeAllowance(String reason) {
            this(true, reason);
        }

        public boolean isAllowed() {
            return fAllowed;
        }

        public String getMessage() {
            return fMessage;
        }
    }
    
    /**
     * All members are static, so no instance is ever needed.
     */
    private HstChangeChecker() {
        
    }

    /**
     * Get the visit statuses from the status server, or from the TCL file
     * if property apt.christine.sustatus is set.
     */

    private static Map<String,Su_Status> getVisitStatusResults(Integer propID, Collection<String> visits) {
        // Boolean.getBoolean is true only when the system property "apt.christine.sustatus" is the
        // text "true" ignoring case. In that case the TCL file is used and propID and visits are
        // ignored, so visits absent from the file are not filled in as UNKNOWN.
        return Boolean.getBoolean("apt.christine.sustatus")
                         ? getTclStatusResults()
                         : getServerResults(propID, visits);
    }

    /**
     * Queries the status server, keys the answers by proposal ID plus visit number, fills UNKNOWN
     * for unreported visits, prints them, and refuses to continue if any unit came back ERROR.
     */
    private static Map<String,Su_Status> getServerResults(Integer propID, Collection<String> visits) {
        Map<String,Su_Status> results;
        // With no proposal ID the empty map makes every later lookup return null, which
        // canChangeVisit treats as UNKNOWN.
        if (propID == null) {
            error("Proposal Phase II ID unspecified. Can't get Su-Status!");
            return new HashMap<>();
        } else {
            //get and check the results
            String[] serverResults = null;
            try {
                System.out.println("Getting SuStatuses for prop " + propID);
                // Any failure is turned into IllegalStateException. It propagates out of
                // findChangedVisits and reportChangeMessages before any DB work starts, so no
                // report file is written.
                serverResults = APTServers.hstStatus(false).lookupAllSuStatusForProp(propID, 300);
            } catch (Exception ex) {
                error(String.format("Couldn't connect to Status Server to get Su_Status (exception: %s)", ex.getMessage()));
                throw new IllegalStateException("Error: Communications failure from Status Server", ex);
            }
            // Keys are built as propID text followed by the visit ID the server returned, the same
            // shape used for lookups in writeVisitChangeAnalysis.
            results = parseServerResults(propID.toString(), serverResults);
            // Ensures every visit of the new proposal has an entry; for proposal 4 with visit "A1"
            // missing from the server, "4A1" maps to UNKNOWN.
            for (String visit : visits) {
                String suId = propID.toString()+visit;
                if (!results.containsKey(suId)) {
                    results.put(suId, Su_Status.UNKNOWN);
                }
            }

            // Verify correctness of active SuId's
            List<String> keys = new ArrayList<>();
            keys.addAll(results.keySet());
            // Sorting only orders the console printout; the map itself stays a HashMap.
            Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
            boolean foundErrorReturn = false;
            System.out.println("Su Results for Proposal: " + propID);
            // Every key is printed before deciding, so all ERROR units appear in the output, not
            // just the first.
            for (String key : keys) {
                System.out.println("Su_Id: " + key + " Su_Status: " + results.get(key));
                if (results.get(key) == Su_Status.ERROR) {
                    System.out.println("Error: APT got an ERROR status from the status server for SUnit "
                                                           + key +". Please verify that the status server is operating correctly." );
                    foundErrorReturn = true;
                }
            }

            // The TCL cross-check runs only when the file property is set and "apt.verifystatus"
            // is true; it only logs mismatches and never changes the results.
            if ((System.getProperty("apt.hst.visitstatus") != null) && Boolean.getBoolean("apt.verifystatus")) {
                // Verify server results against TCL output
                validateResultsAgainstTcl(results);
            }
            // Raised after printing and the optional cross-check, so the log shows every status
            // before change checking stops.
            if (foundErrorReturn == true) {
                throw new IllegalStateException("Status Server gave an error. Terminating Change Checking. The Database has not been changed.");
            }
        }
        return results;
    }

    /**
     * The server reply is a flat array of triples: visit ID, status name, optional message. For
     * propID "4", {"A1","IN_PREPARATION",null} gives "4A1" mapped to IN_PREPARATION.
     */
    private static Map<String,Su_Status> parseServerResults(String propID, String[] serverResults) {
        Map<String,Su_Status> results = new HashMap<>();
        // A length that is not a multiple of three means the triples cannot be aligned, so the
        // whole reply is rejected.
        if ((serverResults.length % 3) != 0) {
            throw new IllegalStateException("Got an odd sized array from the StatusServer: " + Arrays.deepToString(serverResults));
        }
        for (int i = 0; i < serverResults.length - 1; i +=3) {
            try {
                results.put(propID+serverResults[i], StatusServer.Su_Status.valueOf(serverResults[i+1]));
                // A non-null third element is logged as an error, but the status from the same
                // triple is still kept.
                if (serverResults[i+2] != null)
                    error(serverResults[i+2]);
            }
            catch (IllegalArgumentException ex) {
                // An unrecognised status name becomes ERROR, which later makes getServerResults
                // throw after printing.
                debug("Problem converting " + serverResults[i+1] + " to a su status. (" + ex.getMessage() +")");
                results.put(propID+serverResults[i], StatusServer.Su_Status.ERROR);
            }
        }
        return results;
    }

    // Validate the server results against the TCL results
    private static void validateResultsAgainstTcl(Map<String,Su_Status> results) {
        // Comparison is driven by the server keys, so TCL entries with no server counterpart are
        // never reported.
        Map<String,Su_Status> visitStatusResults = getTclStatusResults();
        List<String> keys = new ArrayList<>();
        keys.addAll(results.keySet());
        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
        for (String key : keys) {
            if (visitStatusResults.get(key) == null) {
                error("Su_Status report from TCL was missing a status for S_Unit: " + key);
                continue;
            }
            Su_Status serverStatus = results.get(key);
            Su_Status tclStatus = visitStatusResults.get(key);
            if (serverStatus == tclStatus) {
                debug("Match Server/Tcl match for " + key + ": " + serverStatus + " = " + tclStatus);
                continue;
            }
            error("<<Server/Tcl MISMATCH for " + key.subSequence(0, 5) + "  " + key.substring(5) + ": " + serverStatus + " != " + tclStatus + ">>");
        }
    }

    // Read the TCL file indicated by property apt.hst.visitstatus
    private static Map<String,Su_Status> getTclStatusResults() {
        // Each failure path here returns an empty or partial map instead of throwing, so callers
        // see null for unknown visits.
        Map<String,Su_Status> results = new HashMap<>();
        String fileName = System.getProperty("apt.hst.visitstatus");

        if ((fileName == null) || ("".equals(fileName)) ) {
            debug("The Property 'apt.hst.visitstatus' was not specified. The status for all visits will be assumed to be UNKNOWN.");
            return results;
        }
        // FilePath.findFile resolves the property value to a file; a missing or unreadable file is
        // logged and yields an empty map.
        File statusFile = FilePath.findFile(fileName);
        if ((statusFile == null) || (!statusFile.exists()) || (!statusFile.canRead())) {
            error("Unable to read " + fileName + " - check to see that the file exists and is readable.");
            return results;
        }
        try (BufferedReader input = new BufferedReader(new FileReader(statusFile))) {
            // Each line: proposal number, visit number, then the status words
            String line;
            // Lines are skipped if blank, if the first token is not an integer, or if fewer than
            // three tokens remain for proposal, visit and status.
            while ((line = input.readLine()) != null) {
                StringTokenizer fields = new StringTokenizer(line);
                if(!fields.hasMoreTokens())
                    continue;

                String proposalID = fields.nextToken();
                try {
                    // skip lines that don't start with a proposal number
                    Integer.parseInt(proposalID);
                } catch (NumberFormatException nfe) {
                    continue;
                }

                if(!fields.hasMoreTokens())
                    continue;

                String visitNum = fields.nextToken();
                if(!fields.hasMoreTokens())
                    continue;

                // Everything after the visit number is the status, even when it spans several
                // words.
                String statusStr = fields.nextToken();
                while (fields.hasMoreTokens()) {
                    // If there were more then one token, read in the rest of them
                    //  separating with a space to form the status string.
                    statusStr = statusStr + " " + fields.nextToken();
                }
                statusStr = statusStr.toUpperCase();
                // Uppercasing and joining with underscores turns a status written as "flight
                // ready" into "FLIGHT_READY", matching the enum constant name.
                statusStr = statusStr.replaceAll(" ","_");
                Su_Status status;
                try {
                    // An unrecognised status becomes UNKNOWN here, whereas the server path maps it
                    // to ERROR and aborts.
                    status = Su_Status.valueOf(statusStr);
                }
                catch (IllegalArgumentException ex) {
                    error("Prop " + proposalID + ", Visit " + visitNum + " status of " + statusStr + " is UNKNOWN.");
                    status = Su_Status.UNKNOWN;
                }
                // Key is proposal token plus visit token, as on the server path; a later line for
                // the same visit overwrites an earlier one.
                results.put(proposalID+visitNum, status);
            }
            // On an IOException the statuses read before the failure are still returned.
        }
        catch (IOException ex) {
            error("Failed to read visit status file: " + statusFile.getName());
            ex.printStackTrace();
        }
        return results;
    }

    /**
     * Decides, based on the visit status, and whether the DB is being updated,
     * whether this visit can be changed.
     */
    public static ChangeAllowance canChangeVisit(Su_Status status) {
        // Maps a status to a verdict. Only BASELINED, EXECUTED and EXECUTION_IMMINENT forbid
        // changes; FLIGHT_READY and any unlisted status, including ERROR and UNKNOWN, choose their
        // verdict by DB-update mode.
        ChangeAllowance result;

        // A visit with no recorded status is treated as UNKNOWN and falls to the default branch.
        if (status == null)
            status = Su_Status.UNKNOWN;

        switch (status) {
            case BASELINED:
            case EXECUTED:
            case EXECUTION_IMMINENT:
                result = ChangeAllowance.NOT_ALLOWED;
                break;
            case RESERVED:
            case ABOUT_TO_SCHEDULE:
            case WITHDRAWN:
                result = ChangeAllowance.NOT_ROUTINE;
                break;
            case FLIGHT_READY:
                // The same status yields the LATE_CHANGE message only in a DB-update pass, since
                // only then does the updater touch su_track.
                if (AptController.isDBUpdate()) {
                    result = ChangeAllowance.LATE_CHANGE;
                } else {
                    result = ChangeAllowance.LATE_CHANGE_NODB;
                }
                break;
            case IN_PREPARATION:
                result = ChangeAllowance.OK;
                break;
            default:
                if (AptController.isDBUpdate()) {
                    result = ChangeAllowance.UNKNOWN;
                }
                else {
                    result = ChangeAllowance.UNKNOWN_NODB;
                }
                break;
        }
        return result;
    }

    /**
     * Method to trigger the actual DB updates
     * and write out the changeMessageFile for all the differences found.
     *
     * @param changeMessageFile file to place the messages in
     */
    public static void reportChangeMessages(File changeMessageFile) {
        // The mode is read once, so the DB branch and the failure notice in the report agree.
        boolean dbUpdatePass = AptController.isDBUpdate();

        // The new proposal is the first diffable and the old the second; the match and flag
        // queries inherited from DifferenceManager work across this pair.
        sNewProp = (HSTProposalSpecification) FIRST_DIFFABLE;
        sOldProp = (HSTProposalSpecification) SECOND_DIFFABLE;

        String changeMessages = "";
        String prolog = null;

        // Hook into differencing system:
        // Find the changed
        findChangedTargets();
        findChangedPatterns();
        findChangedVisits();
        findChangedLinkSets();
        findChangedParallelObservations();

        // Stays false unless a commit succeeds. A pass without DB update sets it true so the
        // report carries no failure notice.
        boolean dbUpdated = false;

        HSTProposalInformation propInfo = sNewProp.getProposalInformation();

        if (dbUpdatePass) {
            // Without a Phase II ID no update is attempted and dbUpdated stays false, so the
            // report shows the DB failure notice.
            if(sNewProp.getPhase2ID() != null) {
                HstDBUpdater updater = new HstDBUpdater();
                // If the connection cannot be initialised nothing else is attempted and the report
                // is still written with dbUpdated false.
                if (updater.initializeConnection()) {
                    if (updater.beginTransaction()) {
                        try {
                            debug("======>DB Updating Visits");
                            // The updater is fed in a fixed order: visits with their statuses,
                            // proposal level, targets, links, then a consistency check. The
                            // observation sets are not passed.
                            updater.updateVisits(propInfo, sAddedVisits, sChangedVisits,
                                                                    sRemovedVisits, sUnchangedVisits, sVisitStatusResults);
                            debug("======>DB Updating Proposal Level");
                            updater.updateProposalLevel(sNewProp);

                            debug("======>DB Updating Targets");
                            updater.updateTargets(propInfo, sAddedTargets, sChangedTargets, sRemovedTargets);
                            debug("======>DB Updating Links");
                            updater.updateLinks(propInfo, sAddedLinkSets, sChangedLinkSets, sRemovedLinkSets);
                            debug("======>Verify DB Consistency");
                            // The consistency text becomes changeMessages, written near the top of
                            // the report to explain any failure.
                            changeMessages = updater.verifyDBConsistency(sNewProp);

                            // Commits only when the updater has not asked for rollback; a commit
                            // that reports failure is also rolled back, leaving dbUpdated false.
                            if (!updater.shouldRollback()) {
                                dbUpdated = updater.commitTransaction();
                                if (!dbUpdated) {
                                    updater.rollback();
                                }
                            } else {
                                updater.rollback();
                            }
                        } catch (SQLException ex) {
                            error("SQLException: " + ex.getMessage());
                            try {
                                updater.rollback();
                            } catch (SQLException ex2) {
                                error("Got an SQL exception during DBUpdate and during RollBack. Exception was: " + ex2.getMessage());
                            }
                        } finally {
                            // Runs on every path once the transaction began, including after an
                            // SQL error.
                            updater.closeConnection();
                        }
                        // The prolog is read after the connection closes and is appended at the
                        // end of the report; it stays null on other paths and is then skipped.
                        prolog = updater.getChangeReportProlog();
                    } else {
                        updater.closeConnection();
                    }
                }
            } else {
                error("Proposal ID was blank.  Database update cannot be performed.");
            }
        } else {
            dbUpdated = true;
        }

        // Reached on every path that did not throw, so a report is written whether or not the DB
        // update succeeded.
        writeChangeMessageFile(changeMessageFile, dbUpdated, changeMessages, prolog, propInfo);
    }
/* Find most of the differences. */
    private static void findChangedParallelObservations() {
        // Fresh sets on each call keep results from an earlier report out of this one.
        sAddedObservations = new TreeSet<>(sObservationComparator);
        sChangedObservations = new TreeSet<>(sObservationComparator);
        sRemovedObservations = new TreeSet<>(sObservationComparator);

        Collection<PureParallelObservation> observations = sNewProp.getVisits().getPureParallelObservations();
        // Shared pattern of the find methods: a new-side object with a matched old partner and no
        // added flag is changed if either side is flagged changed, and dropped otherwise. Anything
        // flagged added or lacking a partner is added.
        for (PureParallelObservation observation : observations) {
            PureParallelObservation matchedObservation = (PureParallelObservation) getMatchedObject(observation);
            if (!wasAdded(observation) && (null != matchedObservation)) {
                if (wasChanged(observation) || wasChanged(matchedObservation)) {
                    sChangedObservations.add(observation);
                }
            } else {
                sAddedObservations.add(observation);
            }
        }
        // Removal can only be seen from the old proposal, so a second pass walks its observations.
        observations = sOldProp.getVisits().getPureParallelObservations();
        for (PureParallelObservation observation : observations) {
            if (wasRemoved(observation)) {
                sRemovedObservations.add(observation);
            }
        }
    }

    private static void findChangedLinkSets() {
        sAddedLinkSets = new TreeSet<>(sLinkSetComparator);
        sChangedLinkSets = new TreeSet<>(sLinkSetComparator);
        sRemovedLinkSets = new TreeSet<>(sLinkSetComparator);

        // Same classification as for observations, applied to the visit link sets of both
        // proposals.
        Collection<VisitLinkSet> linkSets = sNewProp.getVisits().getLinkSets();
        for (VisitLinkSet linkSet : linkSets) {
            VisitLinkSet matchedLinkSet = (VisitLinkSet) getMatchedObject(linkSet);
            if (!wasAdded(linkSet) && (null != matchedLinkSet)) {
                if (wasChanged(linkSet) || wasChanged(matchedLinkSet)) {
                    sChangedLinkSets.add(linkSet);
                }
            } else {
                sAddedLinkSets.add(linkSet);
            }
        }
        linkSets = sOldProp.getVisits().getLinkSets();
        for (VisitLinkSet linkSet : linkSets) {
            if (wasRemoved(linkSet)) {
                sRemovedLinkSets.add(linkSet);
            }
        }
    }

    /**
     * Visits are classified more broadly than other objects: a matched visit is changed if either
     * side has differences, or its pure parallel observation changed, or it uses a changed target
     * or pattern; otherwise it is unchanged.
     */
    private static void findChangedVisits() {
        // Visit numbers are collected first so missing server statuses can be filled in as
        // UNKNOWN.
        List<String> visitNumbers = new ArrayList<>();
        for (VisitSpecification v : sNewProp.getVisits().getChildren(VisitSpecification.class)) {
            visitNumbers.add(v.getNumber());
        }
        sVisitStatusResults = getVisitStatusResults(sNewProp.getProposalInformation().getPhase2ID(), visitNumbers);
        sAddedVisits = new TreeSet<>(sVisitComparator);
        sChangedVisits = new TreeSet<>(sVisitComparator);
        sRemovedVisits = new TreeSet<>(sVisitComparator);
        sUnchangedVisits = new TreeSet<>(sVisitComparator);

        List<VisitSpecification> visits = sNewProp.getVisits().getChildren(VisitSpecification.class);
        for (VisitSpecification visit : visits) {
            VisitSpecification matchedVisit = (VisitSpecification) getMatchedObject(visit);
            if (!wasAdded(visit) && (null != matchedVisit)) {
                // Only sChangedTargets and sChangedPatterns are consulted here, so a visit that
                // merely starts using an added target is not changed on that ground alone.
                if (visit.hasDifferences(true)
                             || matchedVisit.hasDifferences(true)
                             || isVisitInChangedObservation(visit)
                             || (null != getChangedTargetInVisit(visit, sChangedTargets))
                             || (null != getChangedPatternInVisit(visit, sChangedPatterns))) {
                    sChangedVisits.add(visit);
                } else {
                    sUnchangedVisits.add(visit);
                }
            } else {
                sAddedVisits.add(visit);
            }
        }
        visits = sOldProp.getVisits().getChildren(VisitSpecification.class);
        for (VisitSpecification visit : visits) {
            if (wasRemoved(visit)) {
                sRemovedVisits.add(visit);
            }
        }
    }

    /**
     * Same classification as link sets, applied to the pattern specifications of both proposals.
     */
    private static void findChangedPatterns() {
        sChangedPatterns = new TreeSet<>(sPatternComparator);
        sAddedPatterns = new TreeSet<>(sPatternComparator);
        sRemovedPatterns = new TreeSet<>(sPatternComparator);
        List<PatternSpecification> patterns = sNewProp.getPatterns().getChildren(PatternSpecification.class);
        for (PatternSpecification pattern : patterns) {
            PatternSpecification matchedPattern = (PatternSpecification) getMatchedObject(pattern);
            if (!wasAdded(pattern) && (null != matchedPattern)) {
                if (wasChanged(pattern) || wasChanged(matchedPattern)) {
                    sChangedPatterns.add(pattern);
                }
            } else {
                sAddedPatterns.add(pattern);
            }
        }
        patterns = sOldProp.getPatterns().getChildren(PatternSpecification.class);
        for (PatternSpecification pattern : patterns) {
            if (wasRemoved(pattern)) {
                sRemovedPatterns.add(pattern);
            }
        }
    }

    /**
     * Targets are diffed only when the target list is active; an inactive list leaves the matching
     * sets empty.
     */
    private static void findChangedTargets() {
        sChangedTargets = new TreeSet<>(sTargetComparator);
        sAddedTargets = new TreeSet<>(sTargetComparator);
        sRemovedTargets = new TreeSet<>(sTargetComparator);

        if (sNewProp.getTargets().isActive()) {
            List<NumberedTarget> newTargets = sNewProp.getTargets().getNumberedTargets();
            for (NumberedTarget newTarget : newTargets) {
                NumberedTarget oldTarget = (NumberedTarget) getMatchedObject(newTarget);
                if (!wasAdded(newTarget) && (null != oldTarget)) {
                    if (wasChanged(newTarget) || wasChanged(oldTarget)) {
                        sChangedTargets.add(newTarget);
                    }
                } else {
                    sAddedTargets.add(newTarget);
                }
            }
        }
        if (sOldProp.getTargets().isActive()) {
            List<NumberedTarget> oldTargets = sOldProp.getTargets().getNumberedTargets();
            for (NumberedTarget oldTarget : oldTargets) {
                if (wasRemoved(oldTarget)) {
                    sRemovedTargets.add(oldTarget);
                }
            }
        }
    }

    /**
     * Create a check file that explains what's changed.
     */
    private static void writeChangeMessageFile(File aChangeMessageFile, boolean aDBUpdateFlag,
            String changeMessages, String prolog, HSTProposalInformation aPropInfo) {
        // Starts true and is ANDed with each section's result; each section returns true only when
        // it wrote nothing.
        boolean noChange = true;

        // Report layout: header, updater messages, optional failure notice, then the visit,
        // target, pattern, link set and proposal sections.
        try (FileWriter output = new FileWriter(aChangeMessageFile)) {
            // Log message header information
            output.write(String.format("Change checking information for %s, Rev. %s%n",
                    sNewProp.getPhase2ID(), AptController.getProposalLibraryVersion()));
            // The release line appears only when the PEP_RELEASE environment variable is set.
            if (System.getenv("PEP_RELEASE") != null) {
                output.write(String.format("  for %s release of PLIB.%n", System.getenv("PEP_RELEASE")));
            }

            // Log message information (as returned by updater and answers the question 'why did you fail?')
            output.write("\n");
            output.write(changeMessages);

            // A failed or skipped DB update marks the run with exit status 100 and explains
            // whether the transaction was rolled back.
            if (!aDBUpdateFlag) {
                output.write("\nERROR - DB update failed.\n");
                ExitStatus.put(100);
                // The wording depends on whether HstDBUpdater used a transaction: with one the
                // tables were rolled back, without one they may be partly updated.
                if(HstDBUpdater.useTransaction()){
                    output.write("  proposals_processing, target_track, and su_track were not updated.\nThe transaction was rolled back.\n");
                } else {
                  output.write("  proposals_processing, target_track, and su_track may not have been updated\nfor the affected entities.");
                }
            }

            // Check visits which changed and depending on what changed what the status should be set to.
            output.write("\nChange Analysis");
            output.write("\n===============");
            // The compound &= evaluates its right side every time, so every section is written
            // even after an earlier one reports changes.
            noChange &= writeVisitChangeAnalysis(output);

            //  Check targets for new/changed/deleted targets
            noChange &= writeTargetChangeAnalysis(output);

            // Change analysis on patterns
            noChange &= writePatternChangeAnalysis(output);

            // Change analysis on visit linksets
            noChange &= writeLinkSetChangeAnalysis(output);

            // Change analysis of proposal level components
            noChange &= writeProposalChangeAnalysis(aPropInfo, output);

            // "No change" appears only when all five sections wrote nothing.
            if (noChange) {
                output.write("\n\n No change");
            }
            if (prolog != null) {
                output.write("\n\n");
                output.write(prolog);
            }
            output.write("\n");
            output.close();

            System.out.println("Differences written to: " + aChangeMessageFile);
        } catch (IOException ex) {
            System.out.println("Error writing differences report: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Reports a proposal-level change when either the new proposal information or its matched old
     * partner has differences.
     */
    private static boolean writeProposalChangeAnalysis(HSTProposalInformation aPropInfo, FileWriter output) throws IOException {
        boolean noChange = true;
        if (aPropInfo.hasDifferences(true) || ((HSTProposalInformation)getMatchedObject(aPropInfo)).hasDifferences(true)) {
            noChange &= false;
            output.write("\n\n Changed Proposal-level");
        }
        return noChange;
    }

    /**
     * Merges the three sets into one comparator-ordered set so entries appear in a single sorted
     * list. Classification checks added, then changed, then removed; a link set equal under the
     * comparator in both the added and removed sets is printed once, as new.
     */
    private static boolean writeLinkSetChangeAnalysis(FileWriter output) throws IOException {
        TreeSet<VisitLinkSet> linkSets;
        linkSets = new TreeSet<>(sLinkSetComparator);
        linkSets.addAll(sAddedLinkSets);
        linkSets.addAll(sChangedLinkSets);
        linkSets.addAll(sRemovedLinkSets);
        for (VisitLinkSet linkSet : linkSets) {
            if (sAddedLinkSets.contains(linkSet)) {
                output.write("\n\n New Link Set\n  " + linkSet);
            } else if (sChangedLinkSets.contains(linkSet)) {
                output.write("\n\n Changed Link Set\n  " + linkSet);
            } else if (sRemovedLinkSets.contains(linkSet)) {
                output.write("\n\n Deleted Link Set\n  " + linkSet);
            }
        }
        return linkSets.isEmpty();
    }

    /**
     * Same merge and classification as link sets, listing pattern numbers.
     */
    private static boolean writePatternChangeAnalysis(FileWriter output) throws IOException {
        TreeSet<PatternSpecification> patterns;
        patterns = new TreeSet<>(sPatternComparator);
        patterns.addAll(sAddedPatterns);
        patterns.addAll(sChangedPatterns);
        patterns.addAll(sRemovedPatterns);
        for (PatternSpecification pattern : patterns) {
            if (sAddedPatterns.contains(pattern)) {
                output.write("\n\n New Pattern\n  Pattern Number: " + pattern.getNumber());
            } else if (sChangedPatterns.contains(pattern)) {
                output.write("\n\n Changed Pattern\n  Pattern Number: " + pattern.getNumber());
            } else if (sRemovedPatterns.contains(pattern)) {
                output.write("\n\n Deleted Pattern\n  Pattern Number: " + pattern.getNumber());
            }
        }
        return patterns.isEmpty();
    }

    /**
     * Determine the gravity of any target-level changes.
     */
    private static boolean writeTargetChangeAnalysis(FileWriter output) throws IOException {
        TreeSet<NumberedTarget> targets;
        targets = new TreeSet<>(sTargetComparator);
        targets.addAll(sAddedTargets);
        targets.addAll(sChangedTargets);
        targets.addAll(sRemovedTargets);
        for (NumberedTarget target : targets) {
            if (sAddedTargets.contains(target)) {
                output.write("\n\n New Target\n  Target Number: " + target.getNumber() + "\n  Target Name: " + target.getName());
            } else if (sChangedTargets.contains(target)) {
                output.write("\n\n Changed Target\n  Target Number: " + target.getNumber() + "\n  Target Name: " + target.getName());
                if (!HstDBUpdater.isTargetChangeAllowed(target)) {
                    output.write("\n  ** Not allowed to change this target.");
                }
            } else if (sRemovedTargets.contains(target)) {
                output.write("\n\n Deleted Target\n  Target Number: " + target.getNumber() + "\n  Target Name: " + target.getName());
                if (!HstDBUpdater.isTargetChangeAllowed(target)) {
                    output.write("\n  ** Not allowed to change this target.");
                }
            }
        }
        return targets.isEmpty();
    }

    /**
     * Determine the 'gravity' of the various types of changes that can be made to a visit.
     */
    private static boolean writeVisitChangeAnalysis(FileWriter output) throws IOException {
        TreeSet<VisitSpecification> visits;
        visits = new TreeSet<>(sVisitComparator);
        visits.addAll(sAddedVisits);
        visits.addAll(sChangedVisits);
        visits.addAll(sRemovedVisits);
        for (VisitSpecification visit : visits) {
            if (sAddedVisits.contains(visit)) {
                output.write("\n\n New Visit\n  Visit ID: " + visit.getNumber());
            } else if (sChangedVisits.contains(visit)) {
                output.write("\n\n Changed Visit\n  Visit ID: " + visit.getNumber());
                output.write("\n  Reason: ");

                // Accumulate all changed or added targets and patterns using sorted TreeSets
                TreeSet<Target> targets;
                // Unlike findChangedVisits, added targets and patterns count here, so a changed
                // visit using a newly added target is reported as "changed target".
                targets = new TreeSet<>(sTargetComparator);
                targets.addAll(sChangedTargets);
                targets.addAll(sAddedTargets);
                TreeSet<PatternSpecification> patterns;
                patterns = new TreeSet<>(sPatternComparator);
                patterns.addAll(sChangedPatterns);
                patterns.addAll(sAddedPatterns);
                reportVisitChanges(output, visit, targets, patterns);

                // The key is the new proposal's Phase II ID plus the visit number; a visit with no
                // entry gives null, which canChangeVisit treats as UNKNOWN.
                output.write(canChangeVisit(sVisitStatusResults.get(sNewProp.getPhase2ID() + visit.getNumber())).getMessage());
            } else if (sRemovedVisits.contains(visit)) {
                output.write("\n\n Deleted Visit\n  Visit ID: " + visit.getNumber());
                output.write(canChangeVisit(sVisitStatusResults.get(sNewProp.getPhase2ID() + visit.getNumber())).getMessage());
            }
        }
        return visits.isEmpty();
    }

    //Create a message into the writer JUST for this visit's changes
    protected static void reportVisitChanges(Writer aStream, VisitSpecification aVisit, TreeSet targets, TreeSet patterns) throws IOException {
        // For visits from sChangedVisits the matched old visit is never null, because
        // findChangedVisits puts only matched visits in that set.
        VisitSpecification oldVisit = (VisitSpecification) getMatchedObject(aVisit);
        boolean wrote = false;

        // Determination regarding change to be reported
        Target changedTarget = getChangedTargetInVisit(aVisit, targets);
        PatternSpecification changedPattern = getChangedPatternInVisit(aVisit, patterns);

        // Each reason is tested on its own, so one visit can list several; writePadded puts every
        // reason after the first on its own indented line.
        if (changedTarget != null) {
            wrote = writePadded(aStream, "changed target " + changedTarget.getName(), wrote);
        }
        if (changedPattern != null) {
            wrote = writePadded(aStream, "changed pattern " + changedPattern.getNumber(), wrote);
        }
        // Only counts are compared, so adding one exposure and deleting another gives no count
        // difference here.
        if (aVisit.getExposures().size() != oldVisit.getExposures().size()) {
            wrote = writePadded(aStream, "added or deleted exposure(s)", wrote);
        }
        if (aVisit.hasDifferences(false) || oldVisit.hasDifferences(false)) {
            wrote = writePadded(aStream, "changed visit level information", wrote);
        }
        if (hasChangedExposures(aVisit) != null) {
            wrote = writePadded(aStream, "changed exposure(s)", wrote);
        }
        if (aVisit.getExposureGroups(null).size() != oldVisit.getExposureGroups(null).size()) {
            wrote = writePadded(aStream, "added or deleted exposure group(s)", wrote);
        }
        if (hasChangedExposureGroups(aVisit) != null) {
            wrote = writePadded(aStream, "changed exposure group(s)", wrote);
        }
        if (isVisitInChangedObservation(aVisit)) {
            wrote = writePadded(aStream, "changed pure parallel observation", wrote);
        }
        // A visit marked changed for a reason none of the checks above name still gets a one-line
        // reason.
        if (!wrote) {
            writePadded(aStream, "changed visit level information", wrote);
        }
    }

    /**
     * Always returns true, so the caller's flag turns on after the first reason. Two reasons give
     * "changed target X", then a newline, ten spaces and "changed pattern 3".
     */
    protected static boolean writePadded(Writer aStream, String aMessage, boolean wrote) throws IOException {
        if (wrote) {
            aStream.write("\n          ");
        }
        aStream.write(aMessage);
        return true;
    }

    /**
     * @return changed ExposureGroup, null if none changed
     */
    protected static ExposureGroup hasChangedExposureGroups(VisitSpecification aVisit) {
        // Returns the first group with differences on either side, tested with the false flag; a
        // group with no matched partner is judged by its own flag only.
        Collection<ExposureGroup> groups = aVisit.getExposureGroups(null);
        for (ExposureGroup group : groups) {
            ExposureGroup oldGroup = (ExposureGroup) getMatchedObject(group);
            if (group.hasDifferences(false) || ((null != oldGroup) && oldGroup.hasDifferences(false))) {
                return group;
            }
        }
        return null;
    }

    /**
     * @return changed ExposureSpecification, null if none changed
     */
    protected static ExposureSpecification hasChangedExposures(VisitSpecification aVisit) {
        // Returns the first exposure with differences on either side, tested with the true flag;
        // an unmatched exposure is judged by its own flag only.
        List<ExposureSpecification> exposures = aVisit.getExposures();

        for (ExposureSpecification exposure : exposures) {
            ExposureSpecification oldExposure = (ExposureSpecification) getMatchedObject(exposure);
            if (exposure.hasDifferences(true)
                         || ((null != oldExposure) && oldExposure.hasDifferences(true))) {
                return exposure;
            }
        }
        return null;
    }

    /**
     * @return the ChangedTarget in the visit, null if none
     */
    protected static Target getChangedTargetInVisit(VisitSpecification aVisit, TreeSet targets) {
        // Returns the target of the first exposure whose target is a NumberedTarget found in the
        // given set; the set's comparator decides membership.
        List<ExposureSpecification> exposures = aVisit.getExposures();
        for (ExposureSpecification exposure : exposures) {
            Target target = exposure.getTarget();
            if ((target instanceof NumberedTarget)
                        && (targets.contains(target))) {
                return target;
            }
        }
        return null;
    }

    /**
     * @return the changed pattern in the visit, null if none
     */
    protected static PatternSpecification getChangedPatternInVisit(VisitSpecification aVisit, TreeSet patterns) {
        // Only direct children of the visit that are pattern-type exposure groups are examined;
        // the first one whose pattern is in the given set is returned.
        for (Object egs : aVisit.getChildren()) {
            if (egs instanceof ExposureGroup) {
                ExposureGroup g = (ExposureGroup) egs;
                if (g.getType() == "Pattern") {
                    HstPatternSpecification pattern = g.getPattern();
                    if ((pattern != null) && patterns.contains(pattern)) {
                        return pattern;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return true if the visit's pure parallel observation has changed
     */
    protected static boolean isVisitInChangedObservation(VisitSpecification aVisit) {
        // A visit without a pure parallel observation is never counted as changed by this test.
        boolean isChanged = false;
        
        PureParallelObservation observation = aVisit.getPureParallelObservation();
        if (observation != null) {
            PureParallelObservation oldObservation = (PureParallelObservation) getMatchedObject(observation);
            // An observation without a matched old object is new, so it counts as changed.
            isChanged = observation.hasDifferences(false) || (null == oldObservation) || oldObservation.hasDifferences(false);
        }
        
        return isChanged;
    }





    /**
     * debug, info, warn and error all write through the shared MessageLogger instance under the
     * sNAME tag.
     */
    public static void debug(String aMessage) {
        MessageLogger.getInstance().writeDebug(sNAME, aMessage);
    }

    public static void info(String aMessage) {
        MessageLogger.getInstance().writeInfo(sNAME, aMessage);
    }

    public static void warn(String aMessage) {
        MessageLogger.getInstance().writeWarning(sNAME, aMessage);
    }

    public static void error(String aMessage) {
        MessageLogger.getInstance().writeError(sNAME, aMessage);
    }

    /**
     * Enables debug output for all classes, queries statuses for visit "A1" under a few fixed
     * proposal IDs, discards the results and exits with status 0. A status-server failure throws
     * IllegalStateException before "Done" is printed.
     */
    public static void main(String[] args) {
        MessageLogger.getInstance().setDebugClassNames("ALL");
        List<String> visits = new ArrayList<>();
        visits.add("A1");

        getVisitStatusResults(12716, visits);
        for (int propID = 4; propID < 6; propID++) {
            getVisitStatusResults(propID, visits);
        }
        System.out.println("Done");
        System.exit(0);
    }
}
