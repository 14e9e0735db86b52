package edu.belsavel.apt.hst;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote HST status service: orbit allocations and visit statuses of Phase II programs.
 */
public interface StatusServer extends Remote {

    /** The orbits allocated to the program and to its relatives of the same cycle. */
    int getOrbitsForProposalAndThisCycleRelatives(int proposalId) throws RemoteException;

    /**
     * The program's TAC allocation: [0] and [1] are the orbits used, [2] the orbits allocated, and
     * an optional [3] the repeat orbits.
     */
    int[] lookupTACAllocation(int proposalId) throws RemoteException;

    /** The edit number stored for the program, or null. */
    Integer lookupBelsaVelEditNumberFromDB(int proposalId) throws RemoteException;

    /**
     * One row per requested visit, in request order, or a null row for an unknown visit: [0] status,
     * [1] execution time in seconds since 1980-01-01 UTC or null, [2] roll in degrees or null, and
     * an optional [3] that marks a special calibration visit.
     */
    String[][] lookupMultipleStatus(int proposalId, String[] visitNumbers) throws RemoteException;

    /**
     * The S-unit statuses of the program's visits as triples: visit number, {@link Su_Status} name,
     * message or null. The limit is passed on to the server (the change check gives 300).
     */
    String[] lookupAllSuStatusForProp(int proposalId, int limit) throws RemoteException;

    /** The processing status of an S-unit (a visit). */
    enum Su_Status {
        /**
         * The server's triples carry these names as text, so a renamed constant no longer matches
         * what the server sends. As an enum in a remote interface, it is serialized by name, so
         * both sides need the same constants.
         */
        UNKNOWN, ERROR, IN_PREPARATION, FLIGHT_READY, RESERVED, ABOUT_TO_SCHEDULE, BASELINED, EXECUTION_IMMINENT, EXECUTED, WITHDRAWN
    }
}
