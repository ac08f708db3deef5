package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.driver.OracleConnection: only close_statements(),
 * which the pool services call before returning a connection. No served Oracle driver has this member;
 * no connection of the MariaDB driver is one, so the callers skip it.
 */
public interface OracleConnection extends Connection {

	void close_statements() throws SQLException;
}
