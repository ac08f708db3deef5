/*
 * Stores a signature record. execute takes from its params the context field names for the serial
 * number and the signature, reads both values, and inserts them as one sign_data row. The row goes
 * through a connection borrowed from the shared JDBC pool and is then committed. getConnection and
 * releaseConnection find the pool resource through the JDBCResourceName setting. A failed insert
 * is rolled back, the connection is returned, and the error is recorded in the context, but
 * execute still returns 0.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.jdbc.JDBCConnectionPool;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * 保存签名数据
 * 配置如下
 *   保存流水号字段: serialNoDataField
 *   签名结果字段: signatureDataField
 */
public class CTPSaveSignDataAction extends CTEAction
{
	public int execute(Context context) throws Exception
	{

		String serialNoDataField = "";
		String signatureDataField = "";
		
		Connection connection = null;
		PreparedStatement pStatement = null;
		
		try // reading param
		{
			serialNoDataField = (String) getParams().getValueAt("serialNoDataField");
			signatureDataField = (String) getParams().getValueAt("signatureDataField");
			
		}
		catch (Exception tempE)
		{
			// Only a bad param config throws; the message language comes from the context field
			// named by the CTPKey.international setting.
			throw new TranFailException("CTPSaveSignDataAction001", "CTPSaveSignDataAction.execute()", "param config error", CTEConstance.getThrowableStackMsg(tempE), (String) context
					.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international")));
		}
		
		try
		{
			String serailNo = (String) context.getValueAt(serialNoDataField);
			String signatureData = (String) context.getValueAt(signatureDataField);
			
			connection = getConnection();
			String SQLStr = "Insert into sign_data (SERIALNO,SIGNDATA) values ( ?, ?)";
			pStatement = connection.prepareStatement(SQLStr);
			pStatement.setString(1, serailNo);
			// Passed as a character stream whose length is the string's char count; a null
			// signature fails here with a NullPointerException, which the catch below records.
			pStatement.setCharacterStream(2, new StringReader(signatureData), signatureData.length());
			pStatement.execute();
			pStatement.close();
			connection.commit();
			
			this.releaseConnection(connection);
		}
		catch (Exception tempE)
		{

			// Errors during cleanup are swallowed so that the insert failure is what gets
			// recorded.
			try
			{
				pStatement.close(); //出错立刻释放PrepareStatement和Connection
				connection.rollback();
			}
			catch(Exception tempE2)
			{
				
			}
			try
			{
				this.releaseConnection(connection); //将连接还回池 
			}
			catch(Exception tempE3)
			{
				
			}
			// Callers must look for CTEException in the context, because the return value stays 0.
			context.setValueAt("CTEException", new TranFailException("CTPSaveSignDataAction002", "CTPSaveSignDataAction.execute()", "save sign data to db error",
					CTEConstance.getThrowableStackMsg(tempE), (String) context.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"))));
		}
		
		return 0;
	}

	/**
	 * 从连接池返回一个连线
	 */
	private Connection getConnection() throws TranFailException
	{
		JDBCConnectionPool pool = CTEConstance.JDBCPool;		
		String resourceName = null;
		try
		{
			resourceName = (String)Configs.getSettings().getValueAt("JDBCResourceName");
		}
		catch(Exception tempE)
		{
			
		}
		if (pool != null)
		{
			return pool.getConnection(resourceName);
		}
		// Null when no pool is set; execute then fails at prepareStatement and records that error.
		return null;
	}

	/**
	 * 释放数据库连接,以返回连接池
	 */
	private void releaseConnection(Connection connection)
	{
		String resourceName = null;
		JDBCConnectionPool pool = CTEConstance.JDBCPool;		
		try
		{
			resourceName = (String)Configs.getSettings().getValueAt("JDBCResourceName");
			pool.releaseConnection(resourceName, connection);
		}
		catch (Exception tempE)
		{
			Trace.trace("Exception from CTPSaveSignDataAction.releaseConnection(): " + tempE);
		} 
	}
}
