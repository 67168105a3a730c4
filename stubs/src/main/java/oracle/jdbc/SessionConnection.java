/*
 * Stand-in for the calling database session's server-side connection, which can't be had here.
 * It answers only the statements that the entry points run; anything else is refused with a
 * SQLException, as the database refuses SQL it can't run. The session's NLS settings are the
 * system properties NLS_LANGUAGE and NLS_TERRITORY (AMERICAN and AMERICA when not set).
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

class SessionConnection implements InvocationHandler {

    static Connection get() {
        return (Connection) Proxy.newProxyInstance(SessionConnection.class.getClassLoader(),
                                                   new Class[] {Connection.class},
                                                   new SessionConnection());
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("close") || name.equals("commit")) {
            // the session's connection stays open for the session's life
            return null;
        }
        if (name.equals("createStatement") && method.getParameterCount() == 0) {
            return SessionStatement.create(Statement.class);
        }
        if (name.equals("prepareCall") && method.getParameterCount() == 1) {
            return SessionCall.prepare((String) args[0]);
        }
        if (name.equals("isClosed")) {
            return Boolean.FALSE;
        }
        if (name.equals("getAutoCommit")) {
            return Boolean.FALSE;
        }
        if (name.equals("hashCode")) {
            return Integer.valueOf(System.identityHashCode(proxy));
        }
        if (name.equals("equals")) {
            return Boolean.valueOf(proxy == args[0]);
        }
        if (name.equals("toString")) {
            return "jdbc:default:connection:";
        }
        throw new SQLException("ORA-01031: insufficient privileges (" + name
                               + " is not supported by this session)");
    }
}
