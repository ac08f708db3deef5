/*
 * Contract for lending JDBC connections per named data source, returning them by name, and
 * resetting.
 */
package com.obmerex.cte.services.jdbc;

import com.obmerex.cte.base.TranFailException;

import java.sql.Connection;

public interface JDBCConnectionPool
{
	public Connection getConnection(String dataSouce) throws TranFailException;
	
	public void releaseConnection(String dataSouce, Connection currentConnection);
	
	public void reset();
	
}
