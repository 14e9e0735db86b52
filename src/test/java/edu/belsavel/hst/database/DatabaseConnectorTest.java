package edu.belsavel.hst.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Test;

/**
 * Job 21: the database update's connection and its Sybase statements, on the database stand-in.
 */
public class DatabaseConnectorTest {

    private static final String[] SETTINGS = { "apt.db.driver", "standin.AssistStandInDriver",
        "apt.db.url", "jdbc:assist-standin:mem:assist;DB_CLOSE_DELAY=-1", "apt.db.user", "tester", "apt.db", "assist_test" };

    @After
    public void clearSettings() {
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.clearProperty(SETTINGS[i]);
        }
    }

    private static Connection connect(DatabaseConnector connector) {
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.setProperty(SETTINGS[i], SETTINGS[i + 1]);
        }
        assertTrue(connector.configureDBConnection(DatabaseConnector.DbPropertySet.ASSIST));
        Connection connection = connector.getConnection(30000);
        assertNotNull(connection);
        return connection;
    }

    private static String first(Connection connection, String query) throws SQLException {
        ResultSet result = connection.prepareStatement(query).executeQuery();
        return result.next() ? result.getString(1) : null;
    }

    @Test
    public void theUpdatersStatementsRunInOneLockedTransaction() throws Exception {
        DatabaseConnector connector = new DatabaseConnector();
        Connection connection = connect(connector);
        connection.setAutoCommit(false);
        connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        connection.prepareStatement("SET CHAINED OFF").execute();
        connection.prepareStatement("BEGIN TRANSACTION").execute();
        connection.prepareStatement("LOCK TABLE proposals_processing in exclusive mode wait 86400").execute();

        PreparedStatement insert = connection.prepareStatement("insert into su_track (prop_id, visit_id, status, status_comment, active_flag, "
                + "lrp_state, est_orbits, internal_su, external_su, vcw_required) values (?, ?, ?, ?, ?, 'not_ready', 0, ?, ?, 'D')");
        String[] values = { "implementation", "Set by test", "Y", "none", "all" };
        insert.setInt(1, 1234);
        insert.setString(2, "A3");
        for (int i = 0; i < values.length; i++) {
            insert.setString(i + 3, values[i]);
        }
        assertEquals(1, insert.executeUpdate());
        PreparedStatement specCom = connection.prepareStatement("insert_spec_com ?, ?");
        specCom.setInt(1, 1234);
        specCom.setString(2, "A3");
        assertEquals(1, specCom.executeUpdate());

        // A second updater waits for the table lock; without waiting it is refused.
        DatabaseConnector otherConnector = new DatabaseConnector();
        Connection other = connect(otherConnector);
        other.setAutoCommit(false);
        try {
            other.prepareStatement("LOCK TABLE proposals_processing in exclusive mode wait 0").execute();
            fail("the table lock was granted twice");
        } catch (SQLException expected) {
            otherConnector.destroy();
        }

        connection.commit();
        assertEquals("01234A3", first(connection, "select sunit_id from su_track where prop_id = 1234"));
        assertEquals("pending", first(connection, "select decision from spec_com_approval where visit_id = 'A3'"));
        connector.destroy();
        assertTrue(connection.isClosed());
    }
}
