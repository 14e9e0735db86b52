package edu.belsavel.apt.hst;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

/**
 * The remote pure-parallel opportunity service. A record maps the keys
 * {@link edu.belsavel.hst.apt.model.PureParallelOpportunity#RECORD_KEYS} to their texts.
 */
public interface OpportunityServer extends Remote {

    /** The records of the cycle's opportunities. */
    Collection<Map<String, String>> findOpportunities(int cycle) throws RemoteException;

    /** The record of the opportunity assigned to the program, or null. */
    Map<String, String> getAssignedOpportunity(String proposalId) throws RemoteException;
}
