package edu.belsavel.apt;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import edu.belsavel.apt.hst.StatusServer;

/**
 * Finds the remote servers that the program talks to.
 */
public class APTServers {

    /**
     * The HST status server: the remote object named "StatusServer" in the RMI registry at the
     * system properties "apt.status.host" (default localhost) and "apt.status.port" (default 1099).
     * The client never prompts, whatever the flag says.
     *
     * @throws RemoteException when no registry answers or no status server is bound there
     */
    public static StatusServer hstStatus(boolean interactive) throws RemoteException {
        String host = System.getProperty("apt.status.host", "localhost");
        int port = Integer.getInteger("apt.status.port", 1099);
        try {
            return (StatusServer) LocateRegistry.getRegistry(host, port).lookup("StatusServer");
        } catch (NotBoundException e) {
            throw new RemoteException("No status server is bound at " + host + ":" + port, e);
        }
    }
}
