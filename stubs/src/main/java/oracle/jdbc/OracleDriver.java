/*
 * Stand-in for the database's JDBC driver oracle.jdbc.OracleDriver, which can't be had here.
 * Inside the database, defaultConnection(), jdbc:default:connection: and jdbc:oracle:kprb: all
 * give the calling session's own connection; here that session is SessionConnection.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection defaultConnection() throws SQLException {
        return SessionConnection.get();
    }

    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? defaultConnection() : null;
    }

    public boolean acceptsURL(String url) {
        return url != null
            && (url.startsWith("jdbc:default:connection:") || url.startsWith("jdbc:oracle:kprb:"));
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
