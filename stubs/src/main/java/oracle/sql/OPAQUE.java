/*
 * Stand-in for the database's oracle.sql.OPAQUE, which can't be had here: the base of the
 * database's opaque types, such as XMLType.
 */
package oracle.sql;

public class OPAQUE {

    protected OPAQUE() {
    }
}
