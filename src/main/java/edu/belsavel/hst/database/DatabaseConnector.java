package edu.belsavel.hst.database;

import gov.nasa.gsfc.util.MessageLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens a JDBC connection to one of the program's databases. Its settings are system properties
 * (-P name=value) named after the set's prefix: PREFIX.driver (the JDBC driver class, loaded when
 * given), PREFIX.url, PREFIX.user (else the set's user variable), PREFIX.password and PREFIX itself
 * for the database name (else the set's database variable).
 */
public class DatabaseConnector {

    /** The databases, with the prefix of their settings and their environment variables. */
    public enum DbPropertySet {
        /**
         * ASSIST reads apt.db.url, apt.db.user (else USER), apt.db.password, apt.db.driver, and
         * apt.db for the database name (else ASSIST_DB).
         */
        ASSIST("apt.db", "USER", "ASSIST_DB");

        private final String fPrefix;
        private final String fUserVariable;
        private final String fDatabaseVariable;

        private DbPropertySet(String prefix, String userVariable, String databaseVariable) {
            fPrefix = prefix;
            fUserVariable = userVariable;
            fDatabaseVariable = databaseVariable;
        }
    }

    private String fUrl;
    private String fUser;
    private String fPassword;
    private String fDatabase;
    private Connection fConnection;

    /** Reads the set's settings and loads its driver; false (with an error logged) when one is missing. */
    public boolean configureDBConnection(DbPropertySet set) {
        fUrl = System.getProperty(set.fPrefix + ".url");
        fUser = setting(set.fPrefix + ".user", set.fUserVariable);
        fPassword = System.getProperty(set.fPrefix + ".password");
        fDatabase = setting(set.fPrefix, set.fDatabaseVariable);
        String driver = System.getProperty(set.fPrefix + ".driver");
        // Only the first missing setting is reported, in the order url, user, database. The
        // password and driver may be absent.
        String missing = fUrl == null ? set.fPrefix + ".url"
                : fUser == null ? set.fPrefix + ".user or " + set.fUserVariable
                : fDatabase == null ? set.fPrefix + " or " + set.fDatabaseVariable : null;
        if (missing != null) {
            error(set + " database: " + missing + " is not set");
            return false;
        }
        try {
            if (driver != null) {
                // The driver class is loaded only when named. Without the property, DriverManager
                // has to find a driver by itself.
                Class.forName(driver);
            }
        } catch (ClassNotFoundException e) {
            error(set + " database: no JDBC driver " + driver);
            return false;
        }
        return true;
    }

    /** Connects (waiting up to the given milliseconds) and selects the database; null on failure. */
    public Connection getConnection(int timeoutMillis) {
        // Call this only after configureDBConnection returned true. A null user makes
        // Properties.setProperty throw NullPointerException.
        Properties info = new Properties();
        info.setProperty("user", fUser);
        if (fPassword != null) {
            info.setProperty("password", fPassword);
        }
        // The login timeout is in whole seconds and at least 1: 2500 ms gives 2, and 300 ms gives
        // 1. The setting is global to DriverManager.
        DriverManager.setLoginTimeout(Math.max(1, timeoutMillis / 1000));
        try {
            fConnection = DriverManager.getConnection(fUrl, info);
            // If selecting the database fails, the connection just opened is closed by destroy().
            fConnection.setCatalog(fDatabase);
            return fConnection;
        } catch (SQLException e) {
            error("Cannot connect to " + fUrl + " (database " + fDatabase + "): " + e.getMessage());
            destroy();
            return null;
        }
    }

    /** Closes the connection, if still open. */
    public void destroy() {
        try {
            if (fConnection != null && !fConnection.isClosed()) {
                fConnection.close();
            }
        } catch (SQLException e) {
            error("Closing the database connection: " + e.getMessage());
        }
        // The field is cleared even when close failed, so a second call does nothing.
        fConnection = null;
    }

    private static String setting(String property, String variable) {
        String value = System.getProperty(property);
        // A system property wins over the environment variable.
        return value != null ? value : System.getenv(variable);
    }

    private void error(String message) {
        MessageLogger.getInstance().writeError(this, message);
    }
}
