/*
 * The constructor must load the whole '|' separated file into the proposal, visit, opportunity and
 * assignment maps before start, failing on any line it does not recognise. start exports this one
 * object through the loopback socket factories and binds the same stub under both registry names.
 * stop unexports it and the registry. The lookup methods read only these maps: an unknown proposal
 * gives 0 orbits, null allocations and edit number, null status rows, an empty status list and no
 * assigned opportunity.
 */
package standin;

/*
 * Stand-in for the outside HST status server and pure-parallel opportunity server: one RMI registry,
 * reachable on 127.0.0.1 only, that serves "StatusServer" and "OpportunityServer" from a plain data
 * file (format in README.md). An unknown program or visit is answered as unknown. Start:
 *   java -cp target/proposal-tool.jar:target/lib/* standin.HstServersStandIn DATA-FILE [PORT]
 */

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import edu.belsavel.apt.hst.OpportunityServer;
import edu.belsavel.apt.hst.StatusServer;
import edu.belsavel.hst.apt.model.PureParallelOpportunity;

public class HstServersStandIn implements StatusServer, OpportunityServer {

    private final Map<String, String[]> fProposals = new HashMap<String, String[]>();
    private final Map<String, String[]> fVisits = new LinkedHashMap<String, String[]>();
    private final List<String[]> fOpportunities = new ArrayList<String[]>();
    private final Map<String, String> fAssigned = new HashMap<String, String>();
    private Registry fRegistry;

    /** Reads the data file: one record a line, its fields separated by '|'. */
    public HstServersStandIn(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath())) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            if (f[0].equals("proposal") && f.length == 8) {
                fProposals.put(f[1], f);
            } else if (f[0].equals("visit") && f.length == 8) {
                fVisits.put(f[1] + " " + f[2], f);
            } else if (f[0].equals("opportunity") && f.length == 9) {
                fOpportunities.add(f);
            } else if (f[0].equals("assigned") && f.length == 3) {
                fAssigned.put(f[1], f[2]);
            } else {
                throw new IOException("Not a data line: " + line);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("apt.status.port", 1099);
        new HstServersStandIn(new File(args[0])).start(port);
        System.out.println("Status and opportunity stand-in serving " + args[0] + " on 127.0.0.1:" + port);
    }

    /** Serves both objects from a new registry at the port. */
    public void start(int port) throws RemoteException {
        Loopback sockets = new Loopback();
        fRegistry = LocateRegistry.createRegistry(port, null, sockets);
        fRegistry.rebind("StatusServer", UnicastRemoteObject.exportObject(this, 0, sockets, sockets));
        fRegistry.rebind("OpportunityServer", UnicastRemoteObject.toStub(this));
    }

    public void stop() throws RemoteException {
        UnicastRemoteObject.unexportObject(this, true);
        UnicastRemoteObject.unexportObject(fRegistry, true);
    }

    private static String value(String field) {
        return field.isEmpty() ? null : field;
    }

    public int getOrbitsForProposalAndThisCycleRelatives(int proposalId) {
        String[] p = fProposals.get(String.valueOf(proposalId));
        return p == null ? 0 : Integer.parseInt(p[2]);
    }

    public int[] lookupTACAllocation(int proposalId) {
        String[] p = fProposals.get(String.valueOf(proposalId));
        if (p == null) {
            return null;
        }
        return new int[] {Integer.parseInt(p[3]), Integer.parseInt(p[4]), Integer.parseInt(p[5]), Integer.parseInt(p[6])};
    }

    public Integer lookupBelsaVelEditNumberFromDB(int proposalId) {
        String[] p = fProposals.get(String.valueOf(proposalId));
        return p == null || p[7].isEmpty() ? null : Integer.valueOf(p[7]);
    }

    public String[][] lookupMultipleStatus(int proposalId, String[] visitNumbers) {
        String[][] rows = new String[visitNumbers.length][];
        for (int i = 0; i < rows.length; i++) {
            String[] v = fVisits.get(proposalId + " " + visitNumbers[i]);
            if (v != null) {
                rows[i] = new String[] {value(v[3]), value(v[5]), value(v[6]), value(v[7])};
            }
        }
        return rows;
    }

    public String[] lookupAllSuStatusForProp(int proposalId, int limit) {
        List<String> triples = new ArrayList<String>();
        for (String[] v : fVisits.values()) {
            if (v[1].equals(String.valueOf(proposalId)) && !v[4].isEmpty()) {
                triples.add(v[2]);
                triples.add(v[4]);
                triples.add(null);
            }
        }
        return triples.toArray(new String[triples.size()]);
    }

    public Collection<Map<String, String>> findOpportunities(int cycle) {
        List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        for (String[] o : fOpportunities) {
            if (o[1].equals(String.valueOf(cycle))) {
                records.add(record(o));
            }
        }
        return records;
    }

    public Map<String, String> getAssignedOpportunity(String proposalId) {
        for (String[] o : fOpportunities) {
            if (o[2].equals(fAssigned.get(proposalId))) {
                return record(o);
            }
        }
        return null;
    }

    private static HashMap<String, String> record(String[] o) {
        HashMap<String, String> record = new HashMap<String, String>();
        for (int i = 0; i < PureParallelOpportunity.RECORD_KEYS.length; i++) {
            record.put(PureParallelOpportunity.RECORD_KEYS[i], o[i + 2]);
        }
        return record;
    }

    /** Sockets on the loopback address only, whatever host name the stubs carry. */
    private static class Loopback implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable {

        public Socket createSocket(String host, int port) throws IOException {
            return new Socket(InetAddress.getLoopbackAddress(), port);
        }

        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        }
    }
}
