/*
 * Hands out per-teller sequence numbers from the TellerSequenceNo table and the current working
 * table name from EJControl, writing the results into a caller's Context under field names set by
 * persistentFrom. Each public method follows the same pattern. It uses the caller's connection if
 * one is given, otherwise it borrows one from a JDBCConnectionPool looked up lazily by service
 * name. The sequence methods then lock the teller's row with select for update, advance the
 * counters and report the values read before the increment. persistentFrom must run before any
 * lookup, because the pool, data source and Context field names all come from it.
 */
package com.obmerex.cte.services.ej;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.jdbc.JDBCConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Configured from an XML tag; the five String fields below stay null until persistentFrom finds a
 * matching attribute for each.
 */
@SuppressWarnings("unchecked")
public class EJSequenceService extends Service {
    // TellerSequenceNo Service
    private String poolServiceName, dataSourceName;
    /**
     * Names of the Context fields that receive the host number and the EJ number; the lookup
     * methods write to them with setValueAt.
     */
    private String hostSequenceNoField, EJSequenceNoField; // Context fields for
                                                           // sequence no.
    private String workingTableField; // working table for storing EJ records

    /**
     * Pool cached after the first lookup through the root Context by poolServiceName;
     * getConnection and releaseConnection both fill it in while it is still null.
     */
    JDBCConnectionPool jdbcConnectionPool = null;

    public EJSequenceService() {
    }

    /**
     * Reports the teller's current host and EJ numbers through the Context and advances only the
     * EJ number. Example: a row holding 5 and 7 yields host 5 and EJ 7, and leaves 5 and 8 stored.
     */
    public void getEJSequenceNo(Context context, String branchId, String tellerId,
            Connection connection) throws SQLException, TranFailException, CTEException {
        // A null connection means this call owns the transaction: it borrows, commits and releases
        // the connection itself, while a caller's connection is never committed here.
        boolean isNewConnection = false;
        if (connection == null) {
            isNewConnection = true;
        }
        try {
            if (isNewConnection) {
                connection = getConnection();
            }
            // for update locks the teller's row until the transaction ends, so two concurrent
            // callers for the same branch and teller cannot read the same number; with a caller's
            // connection the lock lasts until the caller commits. A null id passes through
            // escapeSql unchanged and is appended as the text null.
            String strSQL = new StringBuffer(
                    "Select hostSequenceNo, ejSequenceNo from TellerSequenceNo ")
                    .append("where branchId='").append(escapeSql(branchId))
                    .append("' and  tellerId='").append(escapeSql(tellerId)).append("'  for update")
                    .toString();
            Statement state = connection.createStatement();
            ResultSet rs = state.executeQuery(strSQL);
            String workingTableName = null;
            int hostSequenceNo, ejSequenceNo;
            // The numbers read here are the ones returned; the update that follows only changes
            // what the next call will see.
            if (rs.next()) {
                hostSequenceNo = rs.getInt("hostSequenceNo");
                ejSequenceNo = rs.getInt("ejSequenceNo");
                strSQL = new StringBuffer(
                        "update TellerSequenceNo set ejSequenceNo = ejSequenceNo + 1")
                        .append(" where BranchId='").append(escapeSql(branchId)).append("' and tellerId='")
                        .append(escapeSql(tellerId)).append("'").toString();
                state.executeUpdate(strSQL);
            } else {
                // No row yet: it stores 2 and 2, which is what a row of 1 and 1 would hold after
                // this call, and reports 1 and 1, so the next call yields 2.
                strSQL = new StringBuffer(
                        "insert into TellerSequenceNo (BranchId, TellerID, hostSequenceNo, EJSequenceNo) ")
                        .append("values('").append(escapeSql(branchId)).append("','").append(escapeSql(tellerId))
                        .append("', 2, 2 )").toString();
                state.executeUpdate(strSQL);
                hostSequenceNo = 1;
                ejSequenceNo = 1;
            }

            rs.close();
            // Takes the workingTable of the first EJControl row; if the table has no rows the
            // Context field is set to null.
            strSQL = "Select workingTable from EJControl";
            rs = state.executeQuery(strSQL);
            if (rs.next()) {
                workingTableName = rs.getString("workingTable");
            }
            rs.close();
            state.close();
            context.setValueAt(hostSequenceNoField, String.valueOf(hostSequenceNo));
            context.setValueAt(EJSequenceNoField, String.valueOf(ejSequenceNo));
            context.setValueAt(workingTableField, workingTableName);

            // Only a self-borrowed connection is committed here; it is then nulled so the finally
            // block does not release it a second time.
            if (isNewConnection) {
                connection.commit();
                releaseConnection(connection);
                connection = null;
            }
        }
        catch (SQLException se) {
            throw se;
        }
        catch (Exception e) {
            System.out
                    .println(new StringBuffer(
                            "Exception from EJSequenceService.getEJSequenceNo : ").append(e)
                            .toString());
            throw new TranFailException("9000", "EJSequenceService.getEJSequenceNo", e
                    .getMessage(), e.toString());
        }
        finally {
            if (isNewConnection) {
                if (connection != null) {
                    releaseConnection(connection);
                }
            }
        }
    }

    /**
     * Same locking, ownership and error rules as getEJSequenceNo, but it advances only
     * hostSequenceNo, sets only the host field and does not read EJControl. Example: stored 5 and
     * 7 yields host 5 and leaves 6 and 7.
     */
    public void getHostSequenceNo(Context context, String branchId, String tellerId,
            Connection connection) throws SQLException, TranFailException, CTEException {
        boolean isNewConnection = false;
        if (connection == null) {
            isNewConnection = true;
        }
        try {
            if (isNewConnection) {
                connection = getConnection();
            }
            String strSQL = new StringBuffer(
                    "Select hostSequenceNo, ejSequenceNo from TellerSequenceNo ")
                    .append("where branchId='").append(escapeSql(branchId))
                    .append("' and  tellerId='").append(escapeSql(tellerId)).append("'  for update ")
                    .toString();
            Statement state = connection.createStatement();
            ResultSet rs = state.executeQuery(strSQL);
            int hostSequenceNo;
            if (rs.next()) {
                hostSequenceNo = rs.getInt("hostSequenceNo");
                int ejSequenceNo = rs.getInt("ejSequenceNo");
                strSQL = new StringBuffer(
                        "update TellerSequenceNo set hostSequenceNo = hostSequenceNo + 1")
                        .append(" where BranchId='").append(escapeSql(branchId)).append("' and tellerId='")
                        .append(escapeSql(tellerId)).append("'").toString();
                state.executeUpdate(strSQL);
            } else {
                // A new row still starts both counters at 2 even though only the host number is
                // handed out, so a later EJ lookup for this teller returns 2.
                strSQL = new StringBuffer(
                        "insert into TellerSequenceNo (BranchId, TellerID, hostSequenceNo, EJSequenceNo) ")
                        .append("values('").append(escapeSql(branchId)).append("','").append(escapeSql(tellerId))
                        .append("', 2, 2 )").toString();
                state.executeUpdate(strSQL);
                hostSequenceNo = 1;
                int ejSequenceNo = 1;
            }

            rs.close();
            state.close();
            context.setValueAt(hostSequenceNoField, String.valueOf(hostSequenceNo));

            if (isNewConnection) {
                connection.commit();
                releaseConnection(connection);
                connection = null;
            }
        }
        catch (SQLException se) {
            throw se;
        }
        catch (Exception e) {
            System.out
                    .println(new StringBuffer(
                            "Exception from EJSequenceService.getHostSequenceNo : ").append(e)
                            .toString());
            throw new TranFailException("9000", "EJSequenceService.getHostSequenceNo", e
                    .getMessage(), e.toString());
        }
        finally {
            if (isNewConnection) {
                if (connection != null) {
                    releaseConnection(connection);
                }
            }
        }
    }

    /**
     * Advances both counters in one update under a single row lock, so the host and EJ numbers
     * returned come from the same locked read; it also reports the working table. Example: stored
     * 5 and 7 yields 5 and 7 and leaves 6 and 8.
     */
    public void getEJSequenceNoAndHostSequenceNo(Context context, String branchId,
            String tellerId, Connection connection) throws SQLException, TranFailException,
            CTEException {
        boolean isNewConnection = false;
        if (connection == null) {
            isNewConnection = true;
        }
        try {
            if (isNewConnection) {
                connection = getConnection();
            }
            String strSQL = new StringBuffer(
                    "Select hostSequenceNo, ejSequenceNo from TellerSequenceNo ")
                    .append("where branchId='").append(escapeSql(branchId))
                    .append("' and  tellerId='").append(escapeSql(tellerId)).append("'  for update ")
                    .toString();
            Statement state = connection.createStatement();
            ResultSet rs = state.executeQuery(strSQL);
            String workingTableName = null;
            int hostSequenceNo, ejSequenceNo;
            if (rs.next()) {
                hostSequenceNo = rs.getInt("hostSequenceNo");
                ejSequenceNo = rs.getInt("ejSequenceNo");
                strSQL = new StringBuffer(
                        "update TellerSequenceNo set ejSequenceNo = ejSequenceNo + 1, ")
                        .append("hostSequenceNo=hostSequenceNo + 1 ").append("where BranchId='")
                        .append(escapeSql(branchId)).append("' and tellerId='").append(escapeSql(tellerId)).append("'")
                        .toString();
                state.executeUpdate(strSQL);
            } else {
                // A missing row is created at 2 and 2 while 1 and 1 are reported, the same
                // starting rule as the single-counter methods.
                strSQL = new StringBuffer(
                        "insert into TellerSequenceNo (BranchId, TellerID, hostSequenceNo, EJSequenceNo) ")
                        .append("values('").append(escapeSql(branchId)).append("','").append(escapeSql(tellerId))
                        .append("', 2, 2 )").toString();
                state.executeUpdate(strSQL);
                hostSequenceNo = 1;
                ejSequenceNo = 1;
            }

            rs.close();
            strSQL = "Select workingTable from EJControl";
            rs = state.executeQuery(strSQL);
            if (rs.next()) {
                workingTableName = rs.getString("workingTable");
            }
            rs.close();
            state.close();
            context.setValueAt(hostSequenceNoField, String.valueOf(hostSequenceNo));
            context.setValueAt(EJSequenceNoField, String.valueOf(ejSequenceNo));
            context.setValueAt(workingTableField, workingTableName);

            if (isNewConnection) {
                connection.commit();
                releaseConnection(connection);
                connection = null;
            }
        }
        catch (SQLException se) {
            throw se;
        }
        catch (Exception e) {
            System.out
                    .println(new StringBuffer(
                            "Exception from EJSequenceService.getEJSequenceNoAndHostSequenceNo : ")
                            .append(e).toString());
            e.printStackTrace();
            throw new TranFailException("9000",
                    "EJSequenceService.getEJSequenceNoAndHostSequenceNo", e.getMessage(), e
                            .toString());
        }
        finally {
            if (isNewConnection) {
                if (connection != null) {
                    releaseConnection(connection);
                }
            }
        }
    }

    /**
     * Reads only the first EJControl row's workingTable into the Context; a self-borrowed
     * connection is still committed and released like in the sequence methods.
     */
    public void getEJWorkingTableName(Context context, String branchId, String tellerId,
            Connection connection) throws SQLException, TranFailException, CTEException {
        boolean isNewConnection = false;
        if (connection == null) {
            isNewConnection = true;
        }
        try {
            if (isNewConnection) {
                connection = getConnection();
            }
            String workingTableName = null;
            Statement state = connection.createStatement();
            String strSQL = "Select workingTable from EJControl";
            ResultSet rs = state.executeQuery(strSQL);
            if (rs.next()) {
                workingTableName = rs.getString("workingTable");
            }
            rs.close();
            state.close();
            context.setValueAt(workingTableField, workingTableName);

            if (isNewConnection) {
                connection.commit();
                releaseConnection(connection);
                connection = null;
            }
        }
        catch (SQLException se) {
            throw se;
        }
        catch (Exception e) {
            System.out
                    .println(new StringBuffer(
                            "Exception from EJSequenceService.getEJWorkingTableName : ").append(e)
                            .toString());
            throw new TranFailException("9000", "EJSequenceService.getEJWorkingTableName", e
                    .getMessage(), e.toString());
        }
        finally {
            if (isNewConnection) {
                if (connection != null) {
                    releaseConnection(connection);
                }
            }
        }
    }

    /**
     * Copies the five recognised attributes of the configuration tag into fields. Names match
     * case-sensitively, unknown attributes are ignored and absent ones leave their field as it
     * was. It returns this, so the configured instance itself is the result.
     */
    @Override
    public Object persistentFrom(Node aTag) {
        NamedNodeMap attrs = aTag.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            String attName = attr.getNodeName();
            String attrValue = attr.getNodeValue();
            if (attName.equals("poolServiceName")) {
                poolServiceName = attrValue;
            } else if (attName.equals("dataSourceName")) {
                dataSourceName = attrValue;
            } else if (attName.equals("hostSequenceNoField")) {
                this.hostSequenceNoField = attrValue;
            } else if (attName.equals("EJSequenceNoField")) {
                this.EJSequenceNoField = attrValue;
            } else if (attName.equals("workingTableField")) {
                this.workingTableField = attrValue;
            }
        }
        return this;
    }

    // Doubles single quotes so a value cannot leave its SQL string literal
    private static String escapeSql(String value) {
        // A null value stays null, and StringBuffer.append then writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Resolves the pool once and reuses it. A failed lookup and a failed getConnection from the
     * pool are both reported as a CTEException with code FATAL_ERROR, 990001 and the underlying
     * exception's text.
     */
    private Connection getConnection() throws SQLException, CTEException {
        if (jdbcConnectionPool == null) {
            try {
                Context rootContext = Context.getRoot();
                jdbcConnectionPool = (JDBCConnectionPool) rootContext.getService(poolServiceName);
            }
            catch (Exception e) {
                System.out.println(new StringBuffer(
                        "Exception from EJService.getConnection : ").append(e).toString());
                throw new CTEException("FATAL_ERROR, 990001", // tx fatal error
                        "EJSequenceService.getConnection()", e.toString());
            }
        }
        try {
            return jdbcConnectionPool.getConnection(dataSourceName);
        }
        catch (Exception e) {
            throw new CTEException("FATAL_ERROR, 990001", // tx fatal error
                    "EJSequenceService.getConnection()", e.toString());
        }
    }

    /**
     * Repeats getConnection's lazy pool lookup, so release works even when this instance has not
     * yet resolved the pool; failures become a CTEException with code 990002.
     */
    private void releaseConnection(Connection connection) throws CTEException {
        if (jdbcConnectionPool == null) {
            try {
                Context rootContext = Context.getRoot();
                jdbcConnectionPool = (JDBCConnectionPool) rootContext.getService(poolServiceName);
            }
            catch (Exception e) {
                System.out.println(new StringBuffer(
                        "Exception from EJService.getConnection : ").append(e).toString());
                throw new CTEException("FATAL_ERROR, 990002", // tx fatal error
                        "EJSequenceService.releaseConnection", e.toString());
            }
        }
        try {
            jdbcConnectionPool.releaseConnection(dataSourceName, connection);
        }
        catch (Exception e) {
            throw new CTEException("FATAL_ERROR, 990002", // tx fatal error
                    "EJSequenceService.releaseConnection", e.toString());
        }
    }
}
