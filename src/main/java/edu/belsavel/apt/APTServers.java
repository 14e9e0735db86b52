package edu.belsavel.apt;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import edu.belsavel.apt.hst.OpportunityServer;
import edu.belsavel.apt.hst.StatusServer;

/**
 * Finds the remote servers that the program talks to: the remote objects of those names in the RMI
 * registry at the system properties "apt.status.host" (default localhost) and "apt.status.port"
 * (default 1099). The clients never prompt, whatever the flag says.
 */
public class APTServers {

    /**
     * The HST status server, "StatusServer".
     *
     * @throws RemoteException when no registry answers or no such server is bound there
     */
    public static StatusServer hstStatus(boolean interactive) throws RemoteException {
        // Throws ClassCastException if something else is bound under this name.
        return (StatusServer) lookup("StatusServer");
    }

    /** The pure-parallel opportunity server, "OpportunityServer". */
    public static OpportunityServer opportunity(boolean interactive) throws RemoteException {
        return (OpportunityServer) lookup("OpportunityServer");
    }

    private static Remote lookup(String name) throws RemoteException {
        String host = System.getProperty("apt.status.host", "localhost");
        // Integer.getInteger falls back to 1099 when the property is missing or not a number.
        int port = Integer.getInteger("apt.status.port", 1099);
        try {
            // A new registry stub is made on each call. getRegistry does not connect, so an
            // unreachable host fails in lookup.
            return LocateRegistry.getRegistry(host, port).lookup(name);
        } catch (NotBoundException e) {
            // NotBoundException is not a RemoteException. It is wrapped so that the signature
            // keeps one checked exception.
            throw new RemoteException("No " + name + " is bound at " + host + ":" + port, e);
        }
    }
}
