/*
 * Reads and writes per-customer, per-channel setting values through stored procedures whose names,
 * and the pool resource name, come from the configuration node's attributes. Each value call
 * borrows a connection from CTEConstance.JDBCPool under jdbcResourceName and builds a JDBC escape
 * call around the configured procedure name. It then checks a status out parameter for "0" and
 * releases the connection on each return or exception path. Exceptions are wrapped in a
 * TranFailException with a fixed code, so persistentFrom has to run before the value methods for
 * the names to be set.
 */
package com.obmerex.cte.services.personality;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.jdbc.JDBCConnectionPool;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CPCustSettingsService extends Service {
	private String updateSettingProcedureName = "";

	private String getSettingsProcedureName = "";

	private String getSettingProcedureName = "";

	private String jdbcResourceName = "";

	public CPCustSettingsService() {
	}

	public CPCustSettingsService(String instanceID) throws IOException {
		super(instanceID);
	}

	/**
	 * Returns null when no pool is registered in CTEConstance; the callers then fail inside their
	 * try block and surface a TranFailException.
	 */
	private Connection getConnection() throws TranFailException {
		Connection con = null;
		JDBCConnectionPool pool = CTEConstance.JDBCPool;
		if (pool != null) {
			con = pool.getConnection(jdbcResourceName);
		}
		return con;
	}

	/**
	 * Calls the read procedure with customer, channel and variable code as inputs; out parameter 4
	 * is a status and out parameter 5 the value. Status "0" returns the value, any other status
	 * returns null, and a null status makes equals throw, which the catch turns into a
	 * TranFailException.
	 */
	public String getPersonalSettingValue(String custID, String channels,
			String variableCode) throws TranFailException {
		Connection con = null;
		CallableStatement callS = null;
		String result = "-1";
		try {

			con = this.getConnection();
			StringBuffer call = new StringBuffer("{ call ");
			call.append(getSettingProcedureName);
			call.append("(?,?, ?, ?, ? ) }");
			callS = con.prepareCall(call.toString());
			callS.setString(1, custID);
			callS.setString(2, channels);
			callS.setString(3, variableCode);
			callS.registerOutParameter(4, java.sql.Types.VARCHAR);
			callS.registerOutParameter(5, java.sql.Types.VARCHAR);
			callS.execute();
			result = callS.getString(4);
			if (!result.equals("0")) {
				callS.close();
				this.releaseConnection(con);
				return null;
			}
			result = callS.getString(5);
			callS.close();
			this.releaseConnection(con);
			return result;
		} catch (Exception ex) {
			try {
				// Closing sits in its own try so that a failed close, or a statement never
				// created, still lets the connection be released before the rethrow.
				callS.close();
			} catch (Exception e) {
			}
			this.releaseConnection(con);
			throw new TranFailException("CPCustSettingsService001",
					"CPCustSettingsService.getPersonalSettingValue(String, String, String)",
					new StringBuffer("personality getting error.").append(ex.getMessage()).toString(),
					CTEConstance.getExceptionStackMsg(ex));
		}
	}

	/**
	 * Loads the base configuration, then matches each attribute by name suffix, so a prefixed name
	 * such as myJDBCResourceName also matches; when two attributes share a suffix, the later one
	 * in the map wins.
	 */
	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);
		NamedNodeMap attrMap = aNode.getAttributes();
		int len = attrMap.getLength();
		for (int i = 0; i < len; i++) {
			Node tmpNode = attrMap.item(i);
			String nodeName = tmpNode.getNodeName().trim();
			String nodeValue = tmpNode.getNodeValue();
			if ((nodeName.endsWith("JDBCResourceName")))
				jdbcResourceName = nodeValue;
			else if ((nodeName.endsWith("UpdateSettingProcedureName")))
				updateSettingProcedureName = nodeValue;
			else if ((nodeName.endsWith("GetSettingProcedureName")))
				getSettingProcedureName = nodeValue;
			else if ((nodeName.endsWith("GetSettingsProcedureName")))
				getSettingsProcedureName = nodeValue;
		}
		return this;
	}

	private void releaseConnection(Connection con) {
		JDBCConnectionPool pool = CTEConstance.JDBCPool;
		if (pool != null) {
			pool.releaseConnection(jdbcResourceName, con);
		}
	}

	/**
	 * Calls the update procedure with four inputs and reads the status from out parameter 5: "0"
	 * returns 0, any other status returns -1, and an exception becomes a TranFailException with
	 * code CPCustSettingsService002.
	 */
	public int setPersonalSettingValue(String custID, String channels,
			String variableCode, String varibleValue) throws TranFailException {
		Connection con = null;
		CallableStatement callS = null;
		String result = "-1";
		try {

			con = this.getConnection();
			StringBuffer call = new StringBuffer("{ call ");
			call.append(updateSettingProcedureName);
			call.append("(?, ?, ?, ?, ? ) }");
			callS = con.prepareCall(call.toString());
			callS.setString(1, custID);
			callS.setString(2, channels);
			callS.setString(3, variableCode);
			callS.setString(4, varibleValue);
			callS.registerOutParameter(5, java.sql.Types.VARCHAR);
			callS.execute();
			result = callS.getString(5);
			if (!result.equals("0")) {
				callS.close();
				this.releaseConnection(con);
				return -1;
			}
			callS.close();
			this.releaseConnection(con);
			return 0;
		} catch (Exception ex) {
			try {
				callS.close();
			} catch (Exception e) {
			}
			this.releaseConnection(con);
			throw new TranFailException("CPCustSettingsService002",
					"CPCustSettingsService.setPersonalSettingValue(String, String, String)",
					new StringBuffer("personality setting error.").append(ex.getMessage()).toString(),
					CTEConstance.getExceptionStackMsg(ex));
		}

	}
}
