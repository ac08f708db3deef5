package oracle.jdbc;

/**
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleTypes: only CURSOR (Oracle's REF CURSOR type code),
 * which ProcedureAccessService registers for result-set OUT parameters in its ORACLE mode.
 */
public class OracleTypes {

	public static final int CURSOR = -10;
}
