/*
 * Stand-in for the database driver's oracle.jdbc.OracleCallableStatement, which can't be had
 * here: a CallableStatement that can also bind a BFILE.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.BFILE;

public interface OracleCallableStatement extends CallableStatement {

    void setBfile(int parameterIndex, BFILE file) throws SQLException;
}
