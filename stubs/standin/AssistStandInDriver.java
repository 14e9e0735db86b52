/*
 * Stand-in for the ASSIST database server (Sybase ASE, with its JDBC driver), which cannot be had
 * here. A JDBC driver for URLs "jdbc:assist-standin:<H2 database>" (e.g.
 * "jdbc:assist-standin:mem:assist;DB_CLOSE_DELAY=-1" or "jdbc:assist-standin:./assist") that hands
 * the work to an H2 database. It accepts the Sybase statements the program sends, rewriting each
 * to H2: "SET CHAINED OFF", "LOCK TABLE t in exclusive mode wait N" and the bare procedure calls
 * "insert_spec_com ?, ?" and "delete_target_track ?, ?" ("BEGIN TRANSACTION" H2 takes as it is).
 * setCatalog(name) selects the database: an H2 schema of that name, made on first use with the
 * ten ASSIST tables and the two procedures. The login user and password are not checked.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssistStandInDriver implements Driver {

    public static final String PREFIX = "jdbc:assist-standin:";

    private static final Pattern sChainedOff = Pattern.compile("\\s*set\\s+chained\\s+off\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern sLockTable = Pattern.compile(
            "\\s*lock\\s+table\\s+(\\w+)\\s+in\\s+(?:exclusive|share)\\s+mode(?:\\s+wait\\s+(\\d+)|\\s+nowait)?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern sProcedureCall = Pattern.compile(
            "\\s*(insert_spec_com|delete_target_track)\\s+(\\?(?:\\s*,\\s*\\?)*)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern sDatabaseName = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** The ASSIST tables, then the stand-in's own row per lockable table. */
    private static final String[] sSchema = {
        "CREATE TABLE IF NOT EXISTS proposals_processing (prop_id INT NOT NULL, entity_type CHAR(1) NOT NULL,"
            + " visit_id VARCHAR(8) DEFAULT '' NOT NULL, target_number INT DEFAULT 0 NOT NULL, link_set_id VARCHAR(64) DEFAULT '' NOT NULL,"
            + " entity_deleted CHAR(1) DEFAULT 'N' NOT NULL, prop_date_modified VARCHAR(32), prop_rev_modified INT,"
            + " prop_rev_af_generated INT, af_rev_generated INT, sw_ver_modified VARCHAR(32))",
        "CREATE TABLE IF NOT EXISTS su_track (sunit_id VARCHAR(16) GENERATED ALWAYS AS (standin_sunit_id(prop_id, visit_id)) PRIMARY KEY,"
            + " prop_id INT NOT NULL, visit_id VARCHAR(8) NOT NULL, status VARCHAR(32), status_comment VARCHAR(255),"
            + " active_flag CHAR(1), lrp_state VARCHAR(32), est_orbits INT, internal_su VARCHAR(4), external_su VARCHAR(4),"
            + " spss_prep_done CHAR(1) DEFAULT 'N', vcw_required CHAR(1))",
        "CREATE TABLE IF NOT EXISTS sci_review (prop_id INT NOT NULL, visit_id VARCHAR(8) NOT NULL, si VARCHAR(16) NOT NULL,"
            + " PRIMARY KEY (prop_id, visit_id, si))",
        "CREATE TABLE IF NOT EXISTS spec_com_approval (prop_id INT NOT NULL, visit_id VARCHAR(8) NOT NULL, decision VARCHAR(16),"
            + " PRIMARY KEY (prop_id, visit_id))",
        "CREATE TABLE IF NOT EXISTS par_set (par_set_id VARCHAR(16) PRIMARY KEY, baselined CHAR(1), base_date TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS par_orb_match (par_prop_id INT, par_visit_id VARCHAR(8), prop_id INT, visit_id VARCHAR(8),"
            + " par_set_id VARCHAR(16))",
        "CREATE TABLE IF NOT EXISTS opportunity_orbit (opp_id VARCHAR(16), orbit_num INT, prop_id INT, visit_id VARCHAR(8),"
            + " par_set_id VARCHAR(16))",
        "CREATE TABLE IF NOT EXISTS parallel_visit (prop_id INT NOT NULL, visit_id VARCHAR(8) NOT NULL, obs_id VARCHAR(32),"
            + " opp_id VARCHAR(16), orbit_num INT, PRIMARY KEY (prop_id, visit_id))",
        "CREATE TABLE IF NOT EXISTS parallel_readout (prop_id INT, visit_id VARCHAR(8))",
        "CREATE TABLE IF NOT EXISTS target_track (prop_id INT NOT NULL, targ_name VARCHAR(64), targ_num INT NOT NULL,"
            + " PRIMARY KEY (prop_id, targ_num))",
        "CREATE TABLE IF NOT EXISTS standin_table_lock (table_name VARCHAR(64) PRIMARY KEY)",
    };

    static {
        try {
            DriverManager.registerDriver(new AssistStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        final Connection h2 = DriverManager.getConnection("jdbc:h2:" + url.substring(PREFIX.length()), "sa", "");
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("prepareStatement") && args.length == 1) {
                            return prepare(h2, (String) args[0]);
                        }
                        if (method.getName().equals("setCatalog")) {
                            useDatabase(h2, (String) args[0]);
                            return null;
                        }
                        return call(h2, method, args);
                    }
                });
    }

    /** The H2 statement for one statement as the program writes it. */
    static PreparedStatement prepare(Connection h2, String sql) throws SQLException {
        if (sChainedOff.matcher(sql).matches()) {
            // Unchained mode: transactions are begun explicitly; H2 has no such mode, so only note it.
            return h2.prepareStatement("SET @CHAINED = FALSE");
        }
        Matcher m = sLockTable.matcher(sql);
        if (m.matches()) {
            PreparedStatement lock = h2.prepareStatement("CALL standin_lock_table(?, ?)");
            lock.setString(1, m.group(1).toLowerCase());
            // Unlike Sybase, a lock without "wait" or with "nowait" does not wait here at all, and
            // "share mode" takes the same single-holder row as "exclusive".
            lock.setInt(2, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
            return lock;
        }
        m = sProcedureCall.matcher(sql);
        if (m.matches()) {
            final PreparedStatement procedure = h2.prepareStatement("CALL " + m.group(1).toLowerCase() + "(" + m.group(2) + ")");
            // A procedure reports the rows it changed as its update count.
            return (PreparedStatement) Proxy.newProxyInstance(AssistStandInDriver.class.getClassLoader(),
                    new Class<?>[] { PreparedStatement.class }, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("executeUpdate") && args == null) {
                                ResultSet result = procedure.executeQuery();
                                result.next();
                                return result.getInt(1);
                            }
                            return call(procedure, method, args);
                        }
                    });
        }
        return h2.prepareStatement(sql);
    }

    /** Selects (and on first use makes) the database of that name. */
    static void useDatabase(Connection h2, String name) throws SQLException {
        // Unlike Sybase, where selecting a database that does not exist fails, a new valid name
        // here makes and selects a fresh schema.
        if (!sDatabaseName.matcher(name).matches()) {
            throw new SQLException("Not a database name: " + name);
        }
        h2.prepareStatement("CREATE SCHEMA IF NOT EXISTS " + name).execute();
        h2.prepareStatement("SET SCHEMA " + name).execute();
        String prefix = "CREATE ALIAS IF NOT EXISTS ";
        String owner = " FOR '" + AssistStandInDriver.class.getName() + ".";
        h2.prepareStatement(prefix + "standin_sunit_id DETERMINISTIC" + owner + "sunitId'").execute();
        h2.prepareStatement(prefix + "standin_lock_table" + owner + "lockTable'").execute();
        h2.prepareStatement(prefix + "insert_spec_com" + owner + "insertSpecCom'").execute();
        h2.prepareStatement(prefix + "delete_target_track" + owner + "deleteTargetTrack'").execute();
        for (String table : sSchema) {
            h2.prepareStatement(table).execute();
        }
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** su_track.sunit_id: the proposal id to five digits, then the visit id in two places. */
    public static String sunitId(Integer propId, String visitId) {
        return propId == null || visitId == null ? null : String.format("%05d%2s", propId, visitId);
    }

    /**
     * LOCK TABLE: waits up to the given seconds (0: not at all) for the table's row in
     * standin_table_lock, which the transaction then holds until it ends.
     */
    public static int lockTable(Connection connection, String table, int waitSeconds) throws SQLException {
        PreparedStatement timeout = connection.prepareStatement("SET LOCK_TIMEOUT ?");
        timeout.setInt(1, waitSeconds * 1000);
        timeout.execute();
        PreparedStatement lock = connection.prepareStatement("MERGE INTO standin_table_lock (table_name) KEY (table_name) VALUES (?)");
        lock.setString(1, table);
        return lock.executeUpdate();
    }

    /** Procedure insert_spec_com: a new Special Commanding approval record, decision pending. */
    public static int insertSpecCom(Connection connection, int propId, String visitId) throws SQLException {
        PreparedStatement insert = connection.prepareStatement("INSERT INTO spec_com_approval (prop_id, visit_id, decision) VALUES (?, ?, ?)");
        insert.setInt(1, propId);
        insert.setString(2, visitId);
        insert.setString(3, "pending");
        return insert.executeUpdate();
    }

    /** Procedure delete_target_track: removes the target's tracking record. */
    public static int deleteTargetTrack(Connection connection, int propId, int targetNumber) throws SQLException {
        PreparedStatement delete = connection.prepareStatement("DELETE FROM target_track WHERE prop_id = ? AND targ_num = ?");
        delete.setInt(1, propId);
        delete.setInt(2, targetNumber);
        return delete.executeUpdate();
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
