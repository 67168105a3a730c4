/*
 * Stand-in for statements on the calling database session's connection (see SessionConnection),
 * which can't be had here. It runs the queries that the entry points send to the session;
 * anything else is refused with a SQLException.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SessionStatement implements InvocationHandler {

    private static final Pattern NLS_QUERY = Pattern.compile(
        "select\\s+value\\s+from\\s+nls_session_parameters\\s+where\\s+parameter\\s*=\\s*'(\\w+)'",
        Pattern.CASE_INSENSITIVE);

    private String m_closedError;
    private boolean m_closed;

    SessionStatement() {
        this("ORA-01001: invalid cursor");
    }

    SessionStatement(String closedError) {
        m_closedError = closedError;
    }

    static Object create(Class type) {
        return proxy(type, new SessionStatement());
    }

    private static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(SessionStatement.class.getClassLoader(),
                                      new Class[] {type}, handler);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("close")) {
            m_closed = true;
            return null;
        }
        if (name.equals("isClosed")) {
            return Boolean.valueOf(m_closed);
        }
        if (name.equals("hashCode")) {
            return Integer.valueOf(System.identityHashCode(proxy));
        }
        if (name.equals("equals")) {
            return Boolean.valueOf(proxy == args[0]);
        }
        if (m_closed) {
            throw new SQLException(m_closedError);
        }
        return answer(name, args);
    }

    /** Answers the methods of an open statement other than the ones invoke answers. */
    Object answer(String name, Object[] args) throws Throwable {
        if (name.equals("executeQuery")) {
            return executeQuery((String) args[0]);
        }
        throw new SQLException("ORA-01031: insufficient privileges (" + name
                               + " is not supported by this session)");
    }

    private ResultSet executeQuery(String sql) throws SQLException {
        Matcher m = NLS_QUERY.matcher(sql.trim());
        if (!m.matches()) {
            throw new SQLException("ORA-00942: table or view does not exist");
        }
        String parameter = m.group(1).toUpperCase();
        // Only this one query runs, and other SQL fails with ORA-00942 even where the database
        // would run it; a parameter other than NLS_LANGUAGE or NLS_TERRITORY gives an empty
        // result, while the real view also has rows for others such as NLS_DATE_FORMAT.
        String value = null;
        if (parameter.equals("NLS_LANGUAGE")) {
            value = System.getProperty("NLS_LANGUAGE", "AMERICAN");
        } else if (parameter.equals("NLS_TERRITORY")) {
            value = System.getProperty("NLS_TERRITORY", "AMERICA");
        }
        return (ResultSet) proxy(ResultSet.class, new Row(value == null ? null
                                                          : new Object[] {value}));
    }

    /** A result set of at most one row. */
    private static class Row implements InvocationHandler {

        private Object[] m_row;
        private int m_position;  // 0 before the row, 1 on it, 2 after it

        Row(Object[] row) {
            m_row = row;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("next")) {
                m_position = Math.min(m_position + 1, 2);
                return Boolean.valueOf(m_position == 1 && m_row != null);
            }
            // Closing changes nothing here, so the row can still be read afterwards, whereas a
            // JDBC result set throws SQLException once it is closed.
            if (name.equals("close")) {
                return null;
            }
            if (name.equals("getString") && args[0] instanceof Integer) {
                if (m_position != 1 || m_row == null) {
                    throw new SQLException("ORA-01002: fetch out of sequence");
                }
                int column = ((Integer) args[0]).intValue();
                if (column < 1 || column > m_row.length) {
                    throw new SQLException("ORA-17003: invalid column index");
                }
                return m_row[column - 1] == null ? null : m_row[column - 1].toString();
            }
            throw new SQLException("ORA-17023: unsupported feature (" + name + ")");
        }
    }
}
