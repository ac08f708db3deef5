/*
 * Maps one configured database table onto framework context data by building insert, update,
 * select and delete statements from column definitions read out of an XML node. persistentFrom
 * fills in the table name, schema, pool settings and the ordered list of columns, and each column
 * links a database column name to a context data name. Every later statement takes its column
 * order and parameter positions from that list. Each public operation either joins a connection
 * the caller passes in or, when given null, takes one from a pool found by name in the root
 * context, commits it and hands it back. Query results are written as strings into the context or
 * into keyed collections inside a named indexed collection, and the paging variants keep their
 * position between calls in a TableEnquiryInfo object.
 */
package com.obmerex.cte.services.jdbc;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds per-instance configuration plus two lazily filled values, the connection pool reference
 * and the column type metadata, so one instance is reused across repeated calls on the same table.
 */
public class JDBCTableService extends Service
{
    /**
     * Name under which the root context returns the JDBCConnectionPool; it is looked up only while
     * jdbcConnectionPool is still null.
     */
    protected String poolServiceName;
    /**
     * Key passed to the pool on every get and every release, so both calls reach the same data
     * source.
     */
    protected String dataSourceName;
    protected int maxLine = 30; //分页时每一页最大记录数
    protected String tableSequenceColumn = "RECN"; //分页时要求表的数据按其先后顺序排列，此字段就描述此字段的名称
    /**
     * When set, getTableName puts it in front of the table as schema.table; when null the bare
     * table name is used.
     */
    protected String schema;
    protected String tableName;
    /**
     * Elements are TableColumn objects in the order of the column elements in the configuration.
     * Insert statements and the retrieveRecords variants without a name list follow this order,
     * and getColumnDefine searches it linearly by column name.
     */
    protected Vector columns = new Vector(10); //COLUMN 定义列表
    /**
     * Keyed by the schema-qualified table name; each value is a Hashtable from the driver-reported
     * column name to a ColumnDataMeta. It is filled lazily by getTableColumnSQLType.
     */
    protected Hashtable tableColumnDataMetas = new Hashtable(10); //数据表字段描述存放
    /**
     * Stays null until getConnection or releaseConnection resolves it from the root context, and
     * is reused after that.
     */
    JDBCConnectionPool jdbcConnectionPool = null;

    /**
     * Gives the JDBC type code that setNull needs when a column's value is missing. It returns -1
     * when the table metadata cannot be read or the column is absent. The Hashtable lookup matches
     * the exact column name as the driver reported it, so a configured name that differs in letter
     * case is not found.
     */
    private int getTableColumnSQLType(String tableName, String columnName)
    {

        Hashtable aTableDataMetas = (Hashtable)tableColumnDataMetas.get(tableName);
        if(aTableDataMetas == null)
        {
            aTableDataMetas = retrieveTableDataMeta(tableName);
            // Only a successful read is stored, so a table whose metadata could not be read is
            // queried again on the next null binding.
            if(aTableDataMetas != null)
            {
                tableColumnDataMetas.put(tableName, aTableDataMetas);
            }
        }
        if(aTableDataMetas == null)
            return -1;
        ColumnDataMeta columnDataMeta = (ColumnDataMeta)aTableDataMetas.get(columnName);
        if(columnDataMeta != null )
            return columnDataMeta.columnType;
        return -1;
    }
    /**
     * Learns column names and type codes without reading any row data: a select of every column
     * yields the ResultSetMetaData, which is walked from column 1 to the column count. Any
     * exception is logged through Trace and becomes a null return, which the caller treats as
     * unknown metadata.
     */
    private Hashtable retrieveTableDataMeta(String tableName)
    {
        java.sql.Connection connection=null;
            
        try
        {
            Hashtable tableColumns = new Hashtable();
            // The table name is the schema-qualified form passed in by the caller and goes
            // directly into the statement text.
            String strSQL = new StringBuffer("Select * from ").append(tableName).toString();
            connection = getConnection();
            java.sql.Statement state = connection.createStatement();
            ResultSet rs = state.executeQuery(strSQL);
            ResultSetMetaData metaData = rs.getMetaData();
            // JDBC metadata numbers columns from 1, hence i+1 in a zero-based loop; a table with
            // three columns reads indexes 1, 2 and 3.
            for(int i = 0; i < metaData.getColumnCount(); i++)
            {
                String columnName = metaData.getColumnName(i+1);
                String columnTypeName = metaData.getColumnTypeName(i+1);
                int columnType = metaData.getColumnType(i+1);
                ColumnDataMeta columnDataMeta = new ColumnDataMeta(columnName, columnTypeName, columnType);
                // If the result reports the same column name twice, the later entry replaces the
                // earlier one in the map.
                tableColumns.put(columnName, columnDataMeta);
            }
            rs.close();
            state.close();
            return tableColumns;
        }
        catch(Exception ex)
        {
            Trace.trace(new StringBuffer("Exception from JDBCTableService.retrieveTableDataMeta : ").append(ex).toString());
        }
        finally
        {
            // The connection goes back to the pool whether the read succeeded or failed. An error
            // from the release itself is ignored so that it cannot replace the method's result.
            if(connection!=null)
            {
                try
                {
                    releaseConnection(connection);
                }
                catch(Exception e)
                {
                }
            }
            
        }
        return null;
    }
    /**
     * Configures the service from its XML element. Attributes on the element set the pool, data
     * source, schema, table, page size and sequence column, and each child element named column
     * becomes a TableColumn appended to columns. Attributes with other names are ignored, and the
     * method returns null. The column vector is not cleared here, so running it twice on the same
     * instance appends the columns a second time.
     */
    public Object persistentFrom(Node aNode)
    {
        Node aAttrNode;
        NamedNodeMap attrs = aNode.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            aAttrNode = attrs.item(i);
            String attName = aAttrNode.getNodeName();
            String attrValue = aAttrNode.getNodeValue();
            if (attName.equals("poolServiceName"))
            {
                this.poolServiceName = attrValue;
            }
            else if (attName.equals("dataSourceName"))
            {
                this.dataSourceName = attrValue;
            }
            else if (attName.equals("schema"))
            {
                this.schema = attrValue;
            }
            else if (attName.equals("tableName"))
            {
                this.tableName = attrValue;
            }
            else if (attName.equals("maxLine"))
            {
                // Integer.parseInt throws NumberFormatException for non-numeric text; it is not
                // caught here, so it leaves the attributes after it unread.
                this.maxLine = Integer.parseInt(attrValue);
            }
            else if (attName.equals("tableSequenceColumn"))
            {
                this.tableSequenceColumn = attrValue;
            }
            
        }
        NodeList childNodes = aNode.getChildNodes();
        for (int k = 0; k < childNodes.getLength(); k++)
        {
            Node aChild = childNodes.item(k);
            // Only nodes accepted by CTEConstance.isElementNode and named column become column
            // definitions; other children are ignored.
            if (CTEConstance.isElementNode(aChild))
            {
                if (aChild.getNodeName().equals("column"))
                {
                    NamedNodeMap aChildAttr = aChild.getAttributes();
                    // Attributes other than columnName, columnType and dataName are ignored, and
                    // the definition is added even when some of these three are absent.
                    TableColumn aColumn = new TableColumn();
                    for (int n = 0; n < aChildAttr.getLength(); n++)
                    {
                        Node tmpNode = aChildAttr.item(n);
                        String attName = tmpNode.getNodeName();
                        String attrValue = tmpNode.getNodeValue();
                        if (attName.equals("columnName"))
                        {
                            aColumn.columnName = attrValue;
                        }
                        else if (attName.equals("columnType"))
                        {
                            aColumn.columnType = attrValue;
                        }
                        else if (attName.equals("dataName"))
                        {
                            aColumn.dataName = attrValue;
                        }
                    }
                    // The document order of the column elements fixes the SQL column order and the
                    // parameter index of each column.
                    this.addColumn(aColumn);
                }
            }
        }
        return null;
    }
    /**
     * Inserts one row whose values come from the context, one per configured column, each read
     * through the column's dataName. A null connection means this method owns the transaction: it
     * takes a pooled connection, commits after the insert and releases it. With a caller's
     * connection it neither commits nor releases and leaves both to the caller, but on failure it
     * still rolls that connection back.
     */
    public void addRecord(Context context, Connection connection) throws TranFailException
    {
        boolean isNewConnection = false;
        if (connection == null)
        {
            isNewConnection = true;
        }
        try
        {
            if (isNewConnection)
            {
                connection = this.getConnection();
            }
            // getInsertString lists the columns in the same order as the loop below, so parameter
            // i+1 always belongs to element i of columns. For example, columns A and B give insert
            // into T( A,B) values(?,?), and A binds to position 1.
            String strSQL = this.getInsertString(context);
            PreparedStatement state = connection.prepareStatement(strSQL);
            for (int i = 0; i < columns.size(); i++)
            {
                TableColumn column = (TableColumn) columns.elementAt(i);
                Object obj = getColumnObject(context, column);
                // A missing or unreadable context value comes back as null and is bound with
                // setNull, using the SQL type from the cached table metadata, or -1 when that type
                // is unknown.
                if (obj != null)
                {
                    state.setObject(i + 1, obj);
                }
                else
                    
                {
                    String tableName = this.getTableName(context);
                    state.setNull(i + 1, this.getTableColumnSQLType(tableName, column.columnName));
                }
            }
            state.execute();
            state.close();
            if (isNewConnection)
            {
                // Commit, release and then clear the variable, so the finally block sees null and
                // does not release the same connection a second time.
                connection.commit();
                this.releaseConnection(connection);
                connection = null;
            }
        }
        catch (TranFailException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure rolls back the connection, whether it came from the pool or from
            // the caller, and is then wrapped with code JDBCTableService001 and the stack text. A
            // rollback error is dropped so that the first error is the one reported.
            if (connection != null)
            {
                try
                {
                    connection.rollback();
                }
                catch (Exception ex)
                {
                }
            }
            throw new TranFailException("JDBCTableService001", "JDBCTableService.addRecord", e.getMessage(), CTEConstance.getThrowableStackMsg(e));
            
        }
        finally
        {
            // Reached with a non-null owned connection only when the success path did not finish,
            // so a connection taken here goes back to the pool after a failure too.
            if ((isNewConnection) && (connection != null))
            {
                this.releaseConnection(connection);
            }
        }
    }
    /**
     * Performs the same insert as the two-argument form, except that columnDataMap can send a
     * column to a different context data name. The map is keyed by column name, and a column not
     * in the map falls back to its configured dataName. For example, a map holding AMT to
     * payAmount binds the value of payAmount to the AMT parameter, while every other column uses
     * its own dataName.
     */
    public void addRecord(Context context, Hashtable columnDataMap, Connection connection) throws TranFailException
    {
        boolean isNewConnection = false;
        if (connection == null)
        {
            isNewConnection = true;
        }
        try
        {
            if (isNewConnection)
            {
                connection = this.getConnection();
            }
            String strSQL = this.getInsertString(context);
            PreparedStatement state = connection.prepareStatement(strSQL);
            for (int i = 0; i < columns.size(); i++)
            {
                TableColumn column = (TableColumn) columns.elementAt(i);
                // columnDataMap must not be null, because get is called on it for each column, and
                // its values must be Strings or the cast fails.
                String dataName = (String) columnDataMap.get(column.columnName);
                if (dataName == null)
                {
                    dataName = column.dataName;
                }
                Object obj = getColumnObject(context, dataName, column);
                if (obj != null)
                {
                    state.setObject(i + 1, obj);
                }
                else
                {
                    String tableName = this.getTableName(context);
                    state.setNull(i + 1, this.getTableColumnSQLType(tableName, column.columnName));
                }
            }
            state.execute();
            state.close();
            if (isNewConnection)
            {
                connection.commit();
                this.releaseConnection(connection);
                connection = null;
            }
        }
        catch (TranFailException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            if (connection != null)
            {
                try
                {
                    connection.rollback();
                }
                catch (Exception ex)
                {
                }
            }
            // Failures here are reported with code JDBCTableService002, which tells them apart
            // from failures in the other insert form.
            throw new TranFailException("JDBCTableService002", "JDBCTableService.addRecord", e.getMessage(), CTEConstance.getThrowableStackMsg(e));
        }
        finally
        {
            if ((isNewConnection) && (connection != null))
            {
                this.releaseConnection(connection);
            }
        }
    }
    /**
     * Updates the columns named in the columns argument, each bound from its configured dataName,
     * on the rows matched by condition. The parameter columns is a Vector of column name Strings
     * and hides the field of the same name inside this method. Definitions are still found through
     * getColumnDefine, which reads the field, so every name passed in must be configured.
     */
    public void updateRecord(Context context, Vector columns, String condition, Connection connection) throws TranFailException
    {
        boolean isNewConnection = false;
        if (connection == null)
        {
            isNewConnection = true;
        }
        try
        {
            if (isNewConnection)
            {
                connection = this.getConnection();
            }
            String tableName = this.getTableName(context);
            // Builds the set clause from the names. For example, NAME and AMT with condition ID=5
            // give update T set NAME=?, AMT = ? where ID=5. A null condition adds no where clause,
            // so every row is updated.
            StringBuffer strSQLBuf = new StringBuffer(new StringBuffer("update ").append(tableName).append(" set ").toString());
            int len = columns.size();
            for (int i = 0; i < len; i++)
            {
                if (i < len - 1)
                {
                    strSQLBuf.append(new StringBuffer(String.valueOf((String) columns.elementAt(i))).append("=?, ").toString());
                }
                else
                {
                    strSQLBuf.append(new StringBuffer(String.valueOf((String) columns.elementAt(i))).append(" = ?").toString());
                }
            }
            if (condition == null)
            {
                condition = "";
            }
            else
            {
                condition = new StringBuffer(" where ").append(condition).toString();
            }
            strSQLBuf.append(condition);
            String strSQL = strSQLBuf.toString();
            PreparedStatement state = connection.prepareStatement(strSQL);
            // Parameter positions follow the order of the names in the argument vector, matching
            // the placeholders built above.
            for (int i = 0; i < columns.size(); i++)
            {
                TableColumn column = this.getColumnDefine((String) columns.elementAt(i));
                Object obj = getColumnObject(context, column);
                if (obj != null)
                {
                    state.setObject(i + 1, obj);
                }
                else
                {
                    // tableName is already schema-qualified here, the same key under which
                    // getTableColumnSQLType caches metadata.
                    state.setNull(i + 1, this.getTableColumnSQLType(tableName, column.columnName));
                }
            }
            state.execute();
            state.close();
            if (isNewConnection)
            {
                connection.commit();
                this.releaseConnection(connection);
                connection = null;
            }
        }
        catch (TranFailException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Failures other than TranFailException are wrapped as JDBCTableService003 with the
            // underlying message and stack text.
            throw new TranFailException("JDBCTableService003", "JDBCTableService.updateRecord", e.getMessage(), CTEConstance.getThrowableStackMsg(e));
        }
        finally
        {
            if ((isNewConnection) && (connection != null))
            {
                this.releaseConnection(connection);
            }
        }
    }
    
    /**
     * Performs the same update as the four-argument form, but dataMap maps a column name to the
     * context data name to read for it. A column absent from the map uses its configured dataName.
     * The map must not be null, and failures are reported as JDBCTableService004.
     */
    public void updateRecord(Context context, Vector columns, Hashtable dataMap, String condition, Connection connection) throws TranFailException
    {
        
        boolean isNewConnection = false;
        if (connection == null)
        {
            isNewConnection = true;
        }
        try
        {
            if (isNewConnection)
            {
                connection = this.getConnection();
            }
            String tableName = this.getTableName(context);
            StringBuffer strSQLBuf = new StringBuffer(new StringBuffer("update ").append(tableName).append(" set ").toString());
            int len = columns.size();
            for (int i = 0; i < len; i++)
            {
                if (i < len - 1)
                {
                    strSQLBuf.append(new StringBuffer(String.valueOf((String) columns.elementAt(i))).append("=?, ").toString());
                }
                else
                {
                    strSQLBuf.append(new StringBuffer(String.valueOf((String) columns.elementAt(i))).append(" = ?").toString());
                }
            }
            if (condition == null)
            {
                condition = "";
            }
            else
            {
                condition = new StringBuffer(" where ").append(condition).toString();
            }
            strSQLBuf.append(condition);
            String strSQL = strSQLBuf.toString();
            PreparedStatement state = connection.prepareStatement(strSQL);
            for (int i = 0; i < columns.size(); i++)
            {
                TableColumn column = this.getColumnDefine((String) columns.elementAt(i));
                // The lookup uses the definition's column name, which equals the string in the
                // argument vector because getColumnDefine matched on it.
                String dataName = (String) dataMap.get(column.columnName);
                if (dataName == null)
                {
                    dataName = column.dataName;
                }
                Object obj = getColumnObject(context, dataName, column);
                if (obj != null)
                {
                    state.setObject(i + 1, obj);
                }
                else
                {
                    state.setNull(i + 1, this.getTableColumnSQLType(tableName, column.columnName));
                }
            }
            state.execute();
            state.close();
            if (isNewConnection)
            {
                connection.commit();
                this.releaseConnection(connection);
                connection = null;
            }
        }
        catch (TranFailException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new TranFailException("JDBCTableService004", "JDBCTableService.updateRecord", e.getMessage(), CTEConstance.getThrowableStackMsg(e));
        }
        finally
        {
            if ((isNewConnection) && (connection != null))
            {
                this.releaseConnection(connection);
            }
        }
    }
    //
    //根据条件condition检索一条记录，检索的结果存放到相当的字段中，字段与TableColumn对应，TableColumn中有columnName和dataName之分，dateName则保存至keyedColletion中
    //
    public void retrieveRecord(Context context, String condition, Vector columnNames, Connection connection)
            throws TranFailException
    {
        // When connection is null the method takes, commits and releases its own connection, as
        // the other operations do, with the commit following the select.
        boolean isNewConnection = false;
        if (connection == null)
        {
            isNewConnection = true;
        }
        try
        {
            if (isNewConnection)
            {
                connection = this.getConnection();
            }
            // Selects only the requested names. For example, NAME and AMT with condition ID=5 give
            // select NAME,AMT  from T where ID=5, and a null condition reads from the whole table.
            StringBuffer strSQLBuf = new StringBuffer("select ");
            int len = columnNames.size();
            for (int i = 0; i < len; i++)
            {
                if (i < len - 1)
                {
                    strSQLBuf.append(new StringBuffer().append(columnNames.elementAt(i)).append(",").toString());
                }
                else
                {
                    strSQLBuf.append(new StringBuffer().append(columnNames.elementAt(i)).append(" ").toString());
                }
            }
            String tableName = this.getTableName(context);
            strSQLBuf.append(new StringBuffer(" from ").append(tableName).toString());
            if (condition == null)
            {
                condition = "";
            }
            else
            {
                condition = new StringBuffer(" where ").append(condition).toString();
            }
            strSQLBuf.append(condition);
            java.sql.Statement state = connection.createStatement();
            ResultSet rs = state.executeQuery(strSQLBuf.toString());
            // Only the first row is read and further matching rows are ignored; when there is no
            // row the context is left as it was.
            if (rs.next())
            {
                for (int i = 0; i < columnNames.size(); i++)
                {
                    String columnName = (String) columnNames.elementAt(i);
                    TableColumn column = this.getColumnDefine(columnName);
                    String dataName = null;
                    // Each requested name must have a TableColumn. Otherwise the result set and
                    // statement are closed and JDBCTableService005 is thrown, which the
                    // TranFailException catch passes on unchanged; values written before this
                    // point stay in the context.
                    if (column == null)
                    {
                        rs.close();
                        state.close();
                        throw new TranFailException("JDBCTableService005", "JDBCTableService.retrieveRecord", "Column Not defined in service!",
                                "");
                    }
                    else
                    {
                        dataName = column.dataName;
                    }
                    // Values are fetched as strings by column name, so the context receives text
                    // whatever the column's SQL type is.
                    context.setValueAt(dataName, rs.getString((String) columnNames.elementAt(i)));
                }
            }
            rs.close();
            state.close();
            if (isNewConnection)
            {
                connection.commit();
                this.releaseConnection(connection);
                connection = null;
            }
        }
        catch (TranFailException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // On error the connection is rolled back, including a caller's connection, and the
            // failure is wrapped with the same code 005 as an undefined column but with a
            // different message.
            if (connection != null)
            {
                try
                {
                    connection.rollback();
                }
                catch (Exception ex)
                {
                }
            }
            throw new TranFailException("JDBCTableService005", "JDBCTableService.retrieveRecord", e.getMessage(), CTEConstance.getThrowableStackMsg(e));
        }
        finally
        {
            if ((isNewConnection) && (connection != null))
            {
                this.releaseConnection(connection);
            }
        }
    }
    /**
     * Reads every matching row, with no limit on row count, into the indexed collection named
     * iCollName, one keyed collection per row. Element 0 of that collection serves as the template
     * and must exist. The first row fills it, and each later row calls clone on the previous keyed
     * collection, fills the clone and appends it.
     */
    public void retrieveRecords(Context context, String condition, Vector columnNames, String iCollName, Connection connection)
            throws TranFailException
    {
        boolean isNewConnection = false;
        if (connection == null)
        {
            isNewConnection = true;
        }
        try
        {
            if (isNewConnection)
            {
                connection = this.getConnection();
            }
            StringBuffer strSQLBuf = new StringBuffer("select ");
            int len = columnNames.size();
            for (int i = 0; i < len; i++)
            {
                if (i < len - 1)
                {
                    strSQLBuf.append(new StringBuffer().append(columnNames.elementAt(i)).append(",").toString());
                }
                else
                {
                    strSQLBuf.append(new StringBuffer().append(columnNames.elementAt(i)).append(" ").toString());
                }
            }
            String tableName = this.getTableName(context);
            strSQLBuf.append(new StringBuffer(" from ").append(tableName).toString());
            if (condition == null)
            {
                condition = "";
            }
            else
            {
                condition = new StringBuffer(" where ").append(condition).toString();
            }
            strSQLBuf.append(condition);
            java.sql.Statement state = connection.createStatement();
            ResultSet rs = state.executeQuery(strSQLBuf.toString());
            IndexedCollection iColl = (IndexedCollection) context.getElementAt(iCollName);
            KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(0);
            int idx = 0;
            // With zero rows, element 0 keeps whatever it held and no element is added.
            while (rs.next())
            {
                if (idx != 0)
                {
                    kColl = (KeyedCollection) kColl.clone();
                    iColl.addElement(kColl);
                }
                idx++;
                for (int i = 0; i < columnNames.size(); i++)
                {
                    String columnName = (String) columnNames.elementAt(i);
                    TableColumn column = this.getColumnDefine(columnName);
                    String dataName = null;
                    if (column == null)
                    {
                        rs.close();
                        state.close();
                        // Code JDBCTableService007 marks an undefined column in this variant;
                        // elements appended for earlier rows remain in the collection.
                        throw new TranFailException("JDBCTableService007", "JDBCTableService.retrieveRecord", "Column Not defined in service!",
                                "");
                    }
                    else
                    {
                        dataName = column.dataName;
                    }
                    kColl.setValueAt(dataName, rs.getString((String) columnNames.elementAt(i)));
                }
            }
            rs.close();
            state.close();
            if (isNewConnection)
            {
                connection.commit();
                this.releaseConnection(connection);
                connection = null;
            }
        }
        catch (TranFailException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new TranFailException("JDBCTableService008", "JDBCTableService.retrieveRecords", e.getMessage(),
                    CTEConstance.getThrowableStackMsg(e));
        }
        finally
        {
            if ((isNewConnection) && (connection != null))
            {
                this.releaseConnection(connection);
            }
        }
    }
    //不支持翻页操作
    public void retrieveRecords(Context context, String condition, String iCollName, Connection connection)
            throws TranFailException
    {
        // Selects every configured column in the order of the columns field and writes each value
        // to that column's dataName. The indexed collection is filled the same way as in the
        // variant that takes explicit names.
        boolean isNewConnection = false;
        if (connection == null)
        {
            isNewConnection = true;
        }
        try
        {
            if (isNewConnection)
            {
                connection = this.getConnection();
            }
            StringBuffer strSQLBuf = new StringBuffer("select ");
            // len comes from the field here, so the select list and the read loop both cover all
            // configured columns. For example, columns ID and NAME give select ID,NAME  from T.
            int len = columns.size();
            for (int i = 0; i < len; i++)
            {
                TableColumn aColumn = (TableColumn) columns.elementAt(i);
                if (i < len - 1)
                {
                    strSQLBuf.append(new StringBuffer(String.valueOf(aColumn.columnName)).append(",").toString());
                }
                else
                {
                    strSQLBuf.append(new StringBuffer(String.valueOf(aColumn.columnName)).append(" ").toString());
                }
            }
            String tableName = this.getTableName(context);
            strSQLBuf.append(new StringBuffer(" from ").append(tableName).toString());
            if (condition == null)
            {
                condition = "";
            }
            else
            {
                condition = new StringBuffer(" where ").append(condition).toString();
            }
            strSQLBuf.append(condition);
            java.sql.Statement state = connection.createStatement();
            ResultSet rs = state.executeQuery(strSQLBuf.toString());
            IndexedCollection iColl = (IndexedCollection) context.getElementAt(iCollName);
            KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(0);
            int idx = 0;
            while (rs.next())
            {
                if (idx != 0)
                {
                    kColl = (KeyedCollection) kColl.clone();
                    iColl.addElement(kColl);
                }
                idx++;
                for (int i = 0; i < len; i++)
                {
                    TableColumn column = (TableColumn) columns.elementAt(i);
                    String dataName = null;
                    if (column == null)
                    {
                        rs.close();
                        state.close();
                        throw new TranFailException("JDBCTableService009", "JDBCTableService.retrieveRecord", "Column Not defined in service!",
                                "");
                    }
                    else
                    {
                        dataName = column.dataName;
                    }
                    // rs.getString is called with the configured column name, so each name must be
                    // one the result set can resolve.
                    kColl.setValueAt(dataName, rs.getString(column.columnName));
                }
            }
            rs.close();
            state.close();
            if (isNewConnection)
            {
                connection.commit();
                this.releaseConnection(connection);
                connection = null;
            }
        }
        catch (TranFailException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new TranFailException("JDBCTableService010", "JDBCTableService.retrieveRecords", e.getMessage(),
                    CTEConstance.getThrowableStackMsg(e));
        }
        finally
        {
            if ((isNewConnection) && (connection != null))
            {
                this.releaseConnection(connection);
            }
        }
    }
    //翻页操作，并且用ENQUEIRY INFO参数来传递翻页相关信息
    public void retrieveRecords(Context context, TableEnquiryInfo enquiryInfo, String condition, Vector columnNames, String iCollName,
                                Connection connection) throws TranFailException
    {
        // Returns one page of at most maxLine rows ordered by tableSequenceColumn and keeps its
        // position in enquiryInfo. A call with firstKey and lastKey both null starts a new
        // enquiry: it counts the matching rows into recordSize and returns the first page. Later
        // calls page down past lastKey or page up before firstKey, according to pageMode. Each
        // call stores the sequence values at the edges of the returned page back into firstKey and
        // lastKey for the next call.
        boolean isNewConnection = false;
        if (connection == null)
        {
            isNewConnection = true;
        }
        // The sequence column is required for ordering and for the page keys, so its absence is
        // reported before any connection is taken.
        if (this.tableSequenceColumn == null)
        {
            throw new TranFailException("JDBCTableService011", "JDBCTableService.retrieveRecords", "param [tableSequenceColumn] not config in xml。",
                    "");
        }
        try
        {
            if (isNewConnection)
            {
                connection = this.getConnection();
            }
            int recordSize = 0;
            StringBuffer strSQLBuf = null;
            String tableName = this.getTableName(context);
            java.sql.Statement state = connection.createStatement();
            // The count runs only when no key is set, so recordSize keeps the total from the first
            // call while the user pages. For example, 45 matching rows give recordSize 45.
            if ((enquiryInfo.firstKey == null) && (enquiryInfo.lastKey == null))
            {
                //第一次操作，先取数据集的大小
                strSQLBuf = new StringBuffer("select  count(*) from ");
                strSQLBuf.append(tableName);
                if (condition != null)
                {
                    strSQLBuf.append(" where ");
                    strSQLBuf.append(condition);
                }
                ResultSet rs1 = state.executeQuery(strSQLBuf.toString());
                if (rs1.next())
                {
                    recordSize = rs1.getInt(1);
                    enquiryInfo.recordSize = recordSize;
                }
                rs1.close();
            }
            strSQLBuf = new StringBuffer("select ");
            int len = columnNames.size();
            //必须的SEQUENCE列
            int i;
            // The sequence column must be in the result even if the caller did not ask for it,
            // because firstKey and lastKey are read from it. When the loop ends with i equal to
            // len it was not requested, so it is put at the front of the select list. For example,
            // names NAME and AMT with RECN give select RECN,NAME,AMT.
            for (i = 0; i < len; i++)
            {
                String aColumnName = (String) columnNames.elementAt(i);
                if (aColumnName.equals(this.tableSequenceColumn))
                {
                    break;
                }
            }
            if (i == len)
            {
                strSQLBuf.append(new StringBuffer(String.valueOf(this.tableSequenceColumn)).append(",").toString());
            }
            for (i = 0; i < len; i++)
            {
                if (i < len - 1)
                {
                    strSQLBuf.append(new StringBuffer().append(columnNames.elementAt(i)).append(",").toString());
                }
                else
                {
                    strSQLBuf.append(new StringBuffer().append(columnNames.elementAt(i)).append(" ").toString());
                }
            }
            strSQLBuf.append(new StringBuffer(" from ").append(tableName).toString());
            String appendConditon = "";
            // Keys are applied only when both are present. Page down asks for sequence values
            // above lastKey in ascending order, and page up asks for values below firstKey in
            // descending order so that the rows nearest the current page come first. The key's
            // string form goes into the SQL unquoted. currentIdx moves by maxLine in the matching
            // direction before the query runs, for example from 0 to 30 on a page down with the
            // default maxLine.
            if ((enquiryInfo.firstKey != null) && (enquiryInfo.lastKey != null))
            {
                if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEDOWN)
                {
                    //往下翻页，则查找lastkey之后的记录
                    appendConditon = new StringBuffer(String.valueOf(this.tableSequenceColumn)).append(">").append(enquiryInfo.lastKey)
                            .append(" order by ").append(this.tableSequenceColumn).toString();
                    enquiryInfo.currentIdx = enquiryInfo.currentIdx + this.maxLine;
                }
                else
                {
                    appendConditon = new StringBuffer(String.valueOf(this.tableSequenceColumn)).append("<").append(enquiryInfo.firstKey)
                            .append(" order by ").append(this.tableSequenceColumn).append(" desc").toString();
                    enquiryInfo.currentIdx = enquiryInfo.currentIdx - this.maxLine;
                }
            }
            // The key clause is joined to the caller's condition with and, and carries its own
            // order by at its end. For example, condition TYPE=1 and lastKey 30 give where TYPE=1
            // and RECN>30 order by RECN. A separate ascending order by is added only when there is
            // no key clause, so the statement never gets two order by clauses.
            if (condition != null)
            {
                strSQLBuf.append(" where ");
                strSQLBuf.append(condition);
                if (appendConditon.length() > 0)
                    strSQLBuf.append(new StringBuffer(" and ").append(appendConditon).toString());
            }
            else if (appendConditon.length() > 0)
            {
                strSQLBuf.append(" where ");
                strSQLBuf.append(appendConditon);
            }
            if (appendConditon.length() == 0)
                strSQLBuf.append(" order by ").append(this.tableSequenceColumn);
            ResultSet rs = state.executeQuery(strSQLBuf.toString());
            IndexedCollection iColl = (IndexedCollection) context.getElementAt(iCollName);
            KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(0);
            int idx = 0;
            String lastKey = null;
            // The first row's sequence value becomes firstKey, and lastKey follows the latest row
            // read. The loop stops after maxLine rows: with maxLine 30 and 45 matching rows, page
            // one holds rows 1 to 30 and lastKey is the key of the thirtieth row.
            while (rs.next())
            {
                if (idx != 0)
                {
                    kColl = (KeyedCollection) kColl.clone();
                    iColl.addElement(kColl);
                }
                else
                {
                    enquiryInfo.firstKey = rs.getString(this.tableSequenceColumn);
                }
                for (i = 0; i < columnNames.size(); i++)
                {
                    String columnName = (String) columnNames.elementAt(i);
                    TableColumn column = this.getColumnDefine(columnName);
                    String dataName = null;
                    if (column == null)
                    {
                        rs.close();
                        state.close();
                        throw new TranFailException("JDBCTableService012", "JDBCTableService.retrieveRecord", "Column Not defined in service!",
                                "");
                    }
                    else
                    {
                        dataName = column.dataName;
                    }
                    kColl.setValueAt(dataName, rs.getString((String) columnNames.elementAt(i)));
                }
                lastKey = rs.getString(this.tableSequenceColumn);
                idx++;
                if (idx >= this.maxLine)
                {
                    break;
                }
            }
            // A page-up query returns keys in descending order, so the first row holds the largest
            // key and the last row the smallest, and this swap restores firstKey as the smaller.
            // For example, paging up from a page that starts at 31 reads rows 30 down to 1,
            // setting firstKey 30 and lastKey 1, which become firstKey 1 and lastKey 30.
            if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP)  //往前翻页，则要调整firstkey和lastkey的值
            {
                enquiryInfo.lastKey = enquiryInfo.firstKey;
                enquiryInfo.firstKey = lastKey;
            }
            else
            {
                // When a page holds no rows, lastKey becomes null while firstKey keeps its old
                // value. The next call then applies no key clause and does not count again.
                enquiryInfo.lastKey = lastKey;
            }
            rs.close();
            state.close();
            if (isNewConnection)
            {
                connection.commit();
                this.releaseConnection(connection);
                connection = null;
            }
            // The page-up rows were collected in descending order, and this reverses the whole
            // collection so that it reads in ascending sequence order like a page-down result. The
            // reversed order is built in a clone emptied by removeAll and written back into iColl
            // with replaceElementAt, so iColl stays the object held by the context. A collection
            // with one element needs no change.
            int size = iColl.size();
            if ((enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP) && (size > 1))
            {
                IndexedCollection newIColl = (IndexedCollection) iColl.clone();
                newIColl.removeAll();
                for (int k = 0; k < size; k++)
                {
                    newIColl.addElement(iColl.getElementAt(size - k - 1));
                }
                for (int k = 0; k < size; k++)
                    iColl.replaceElementAt(k, newIColl.getElementAt(k));
            }
        }
        catch (TranFailException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new TranFailException("JDBCTableService013", "JDBCTableService.retrieveRecords", e.getMessage(),
                    CTEConstance.getThrowableStackMsg(e));
        }
        finally
        {
            if ((isNewConnection) && (connection != null))
            {
                this.releaseConnection(connection);
            }
        }
    }
    /**
     * Reads one page over all configured columns. It follows the same key, count and ordering
     * rules as the variant that takes explicit names, but takes the select list and the read loop
     * from the columns field and reports errors with codes 014 to 016.
     */
    public void retrieveRecords(Context context, TableEnquiryInfo enquiryInfo, String condition, String iCollName, Connection connection)
            throws TranFailException
    {
        boolean isNewConnection = false;
        if (connection == null)
        {
            isNewConnection = true;
        }
        if (this.tableSequenceColumn == null)
        {
            throw new TranFailException("JDBCTableService014", "JDBCTableService.retrieveRecords", "param [tableSequenceColumn] not config in xml。",
                    "");
        }
        try
        {
            if (isNewConnection)
            {
                connection = this.getConnection();
            }
            int recordSize = 0;
            StringBuffer strSQLBuf = null;
            String tableName = this.getTableName(context);
            java.sql.Statement state = connection.createStatement();
            if ((enquiryInfo.firstKey == null) && (enquiryInfo.lastKey == null))
            {
                //第一次操作，先取数据集的大小
                strSQLBuf = new StringBuffer("select  count(*) from ");
                strSQLBuf.append(tableName);
                if (condition != null)
                {
                    strSQLBuf.append(" where ");
                    strSQLBuf.append(condition);
                }
                ResultSet rs1 = state.executeQuery(strSQLBuf.toString());
                if (rs1.next())
                {
                    recordSize = rs1.getInt(1);
                    enquiryInfo.recordSize = recordSize;
                }
                rs1.close();
            }
            strSQLBuf = new StringBuffer("select ");
            int len = columns.size();
            //必须的SEQUENCE列
            int i;
            // Compares the configured column names with the sequence column. When none matches,
            // the sequence column is prepended so that firstKey and lastKey can be read from the
            // result.
            for (i = 0; i < len; i++)
            {
                TableColumn aColumn = (TableColumn) columns.elementAt(i);
                if (aColumn.columnName.equals(this.tableSequenceColumn))
                {
                    break;
                }
            }
            if (i == len)
            {
                strSQLBuf.append(new StringBuffer(String.valueOf(this.tableSequenceColumn)).append(",").toString());
            }
            for (i = 0; i < len; i++)
            {
                TableColumn aColumn = (TableColumn) columns.elementAt(i);
                if (i < len - 1)
                {
                    strSQLBuf.append(new StringBuffer(String.valueOf(aColumn.columnName)).append(",").toString());
                }
                else
                {
                    strSQLBuf.append(new StringBuffer(String.valueOf(aColumn.columnName)).append(" ").toString());
                }
            }
            strSQLBuf.append(new StringBuffer(" from ").append(tableName).toString());
            String appendConditon = "";
            if ((enquiryInfo.firstKey != null) && (enquiryInfo.lastKey != null))
            {
                if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEDOWN)
                {
                    //往下翻页，则查找lastkey之后的记录
                    appendConditon = new StringBuffer(String.valueOf(this.tableSequenceColumn)).append(">").append(enquiryInfo.lastKey)
                            .append(" order by ").append(this.tableSequenceColumn).toString();
                    enquiryInfo.currentIdx = enquiryInfo.currentIdx + this.maxLine;
                }
                else
                {
                    appendConditon = new StringBuffer(String.valueOf(this.tableSequenceColumn)).append("<").append(enquiryInfo.firstKey)
                            .append(" order by ").append(this.tableSequenceColumn).append(" desc").toString();
                    enquiryInfo.currentIdx = enquiryInfo.currentIdx - this.maxLine;
                }
            }
            if (condition != null)
            {
                strSQLBuf.append(" where ");
                strSQLBuf.append(condition);
                if (appendConditon.length() > 0)
                    strSQLBuf.append(new StringBuffer(" and ").append(appendConditon).toString());
            }
            else if (appendConditon.length() > 0)
            {
                strSQLBuf.append(" where ");
                strSQLBuf.append(appendConditon);
            }
            if (appendConditon.length() == 0)
                strSQLBuf.append(" order by ").append(this.tableSequenceColumn);
            ResultSet rs = state.executeQuery(strSQLBuf.toString());
            IndexedCollection iColl = (IndexedCollection) context.getElementAt(iCollName);
            KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(0);
            int idx = 0;
            String lastKey = null;
            while (rs.next())
            {
                if (idx != 0)
                {
                    kColl = (KeyedCollection) kColl.clone();
                    iColl.addElement(kColl);
                }
                else
                {
                    enquiryInfo.firstKey = rs.getString(this.tableSequenceColumn);
                }
                for (i = 0; i < len; i++)
                {
                    TableColumn column = (TableColumn) columns.elementAt(i);
                    String dataName = null;
                    if (column == null)
                    {
                        rs.close();
                        state.close();
                        throw new TranFailException("JDBCTableService015", "JDBCTableService.retrieveRecord", "Column Not defined in service!",
                                "");
                    }
                    else
                    {
                        dataName = column.dataName;
                    }
                    kColl.setValueAt(dataName, rs.getString(column.columnName));
                }
                lastKey = rs.getString(this.tableSequenceColumn);
                idx++;
                if (idx >= this.maxLine)
                {
                    break;
                }
            }
            if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP)  //往前翻页，则要调整firstkey和lastkey的值
            {
                enquiryInfo.lastKey = enquiryInfo.firstKey;
                enquiryInfo.firstKey = lastKey;
            }
            else
            {
                enquiryInfo.lastKey = lastKey;
            }
            //处理结果集翻转情况
            int size = iColl.size();
            // Here the reversal runs before the result set is closed and before the commit,
            // whereas the other paged variant runs it after releasing the connection; the order
            // left in iColl is the same.
            if ((enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP) && (size > 1))
            {
                IndexedCollection newIColl = (IndexedCollection) iColl.clone();
                newIColl.removeAll();
                for (int k = 0; k < size; k++)
                {
                    newIColl.addElement(iColl.getElementAt(size - k - 1));
                }
                for (int k = 0; k < size; k++)
                    iColl.replaceElementAt(k, newIColl.getElementAt(k));
            }
            rs.close();
            state.close();
            if (isNewConnection)
            {
                connection.commit();
                this.releaseConnection(connection);
                connection = null;
            }
        }
        catch (TranFailException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new TranFailException("JDBCTableService016", "JDBCTableService.retrieveRecords", e.getMessage(),
                    CTEConstance.getThrowableStackMsg(e));
        }
        finally
        {
            if ((isNewConnection) && (connection != null))
            {
                this.releaseConnection(connection);
            }
        }
    }
    /**
     * Searches the configured columns linearly by exact, case-sensitive name and returns the first
     * match, or null when the name is not configured. The retrieve methods report a null result as
     * an undefined column.
     */
    private TableColumn getColumnDefine(String columnName)
    {
        for (int i = 0; i < columns.size(); i++)
        {
            TableColumn column = (TableColumn) columns.elementAt(i);
            if (column.columnName.equals(columnName))
            {
                return column;
            }
        }
        return null;
    }
    /**
     * Reads the column's value from the context by its dataName and converts it to the Java type
     * the statement binds. A lookup that throws is treated like a missing value, and null is
     * returned as it is so the caller can bind SQL NULL. Conversion goes through toString: CHAR,
     * VARCHAR and LONGVARCHAR give a String, INTEGER gives an Integer parsed from the text,
     * DECIMAL gives a BigDecimal at scale 15, and any other type string leaves the value
     * unchanged.
     */
    private Object getColumnObject(Context context, TableColumn column)
    {
        Object obj = null;
        try
        {
            //尝试取相应的数据项
            obj = context.getValueAt(column.dataName);
        }
        catch (Exception ex)
        {
        }
        if (obj == null)
        {
            return obj;
        }
        String columnType = column.columnType;
        Object returnObj = obj;
        if (columnType.equals("CHAR") || columnType.equals("VARCHAR") || columnType.equals("LONGVARCHAR"))
        {
            returnObj = obj.toString(); //转换成 String
        }
        else if (columnType.equals("INTEGER"))
        {
            // new Integer on non-numeric text such as 12.5 throws NumberFormatException, which the
            // calling operation wraps as a TranFailException.
            returnObj = new Integer(obj.toString());
        }
        else if (columnType.equals("DECIMAL"))
        {
            // setScale without a rounding mode only pads or drops zeros, so 12.5 becomes
            // 12.500000000000000. A value that would need rounding, such as one with sixteen
            // nonzero decimal places, throws ArithmeticException.
            returnObj = new java.math.BigDecimal(obj.toString()).setScale(15);
        }
        return returnObj;
    }
    /**
     * Performs the same conversion as the other overload, but the caller passes the context name
     * in, which lets the mapped insert and update forms use a data name from their map.
     */
    private Object getColumnObject(Context context, String dataName, TableColumn column)
    {
        Object obj = null;
        try
        {
            //尝试取相应的数据项
            obj = context.getValueAt(dataName);
        }
        catch (Exception ex)
        {
        }
        if (obj == null)
        {
            return obj;
        }
        String columnType = column.columnType;
        Object returnObj = obj;
        if (columnType.equals("CHAR") || columnType.equals("VARCHAR") || columnType.equals("LONGVARCHAR"))
        {
            returnObj = obj.toString(); //转换成 String
        }
        else if (columnType.equals("INTEGER"))
        {
            returnObj = new Integer(obj.toString());
        }
        else if (columnType.equals("DECIMAL"))
        {
            returnObj = new java.math.BigDecimal(obj.toString()).setScale(15);
        }
        return returnObj;
    }
    private void addColumn(TableColumn aColumn)
    {
        columns.addElement(aColumn);
    }
    public void setSchema(String schema)
    {
        this.schema = schema;
    }
    
    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }
    /**
     * Builds the parameterised insert from the columns field, with one placeholder per column in
     * the same order. For example, columns A, B and C on table T give insert into T( A,B,C)
     * values(?,?,?). The context argument is only passed through to getTableName.
     */
    private String getInsertString(Context context) throws Exception
    {
        String tbName = this.getTableName(context);
        StringBuffer sqlStrBuf = new StringBuffer(new StringBuffer("insert into ").append(tbName).append("( ").toString());
        int len = this.columns.size();
        int i;
        for (i = 0; i < columns.size(); i++)
        {
            TableColumn aColumn = (TableColumn) columns.elementAt(i);
            if (i < len - 1)
            {
                sqlStrBuf.append(new StringBuffer(String.valueOf(aColumn.columnName)).append(",").toString());
            }
            else
            {
                sqlStrBuf.append(new StringBuffer(String.valueOf(aColumn.columnName)).append(")").toString());
            }
        }
        sqlStrBuf.append(" values(");
        for (i = 0; i < columns.size(); i++)
        {
            TableColumn aColumn = (TableColumn) columns.elementAt(i);
            if (i < len - 1)
            {
                sqlStrBuf.append("?,");
            }
            else
            {
                sqlStrBuf.append("?)");
            }
        }
        return sqlStrBuf.toString();
    }
    /**
     * The context is not consulted; the name depends only on the configured schema and tableName.
     * For example, APP and ORDERS give APP.ORDERS, and without a schema the result is ORDERS
     * alone.
     */
    private String getTableName(Context context) throws Exception
    {
        String tableName;
        if (this.schema != null)
        {
            tableName = new StringBuffer(String.valueOf(this.schema)).append(".").append(this.tableName).toString();
            return tableName;
        }
        return this.tableName;
    }
    /**
     * Resolves the pool on first use by looking up poolServiceName in the root context and keeps
     * it in jdbcConnectionPool, then asks it for a connection to dataSourceName. A lookup failure
     * is wrapped as JDBCTableService017, and errors from the pool itself propagate as the pool
     * throws them.
     */
    protected Connection getConnection() throws TranFailException
    {
        if (this.jdbcConnectionPool == null)
        {
            try
            {
                Context rootContext = Context.getRoot();
                this.jdbcConnectionPool = (JDBCConnectionPool) rootContext.getService(this.poolServiceName);
            }
            catch (Exception ex)
            {
                throw new TranFailException("JDBCTableService017", "JDBCTableService.getConnection", ex.getMessage(), CTEConstance
                        .getThrowableStackMsg(ex));
            }
        }
        return this.jdbcConnectionPool.getConnection(this.dataSourceName);
    }
    /**
     * Does the same lazy pool lookup as getConnection, so a release works even when this instance
     * never fetched a connection itself. The connection is returned under the same dataSourceName.
     */
    protected void releaseConnection(Connection connection) throws TranFailException
    {
        if (this.jdbcConnectionPool == null)
        {
            try
            {
                Context rootContext = Context.getRoot();
                this.jdbcConnectionPool = (JDBCConnectionPool) rootContext.getService(this.poolServiceName);
            }
            catch (Exception ex)
            {
                throw new TranFailException("JDBCTableService018", "JDBCTableService.getConnection", ex.getMessage(), CTEConstance
                        .getThrowableStackMsg(ex));
            }
        }
        this.jdbcConnectionPool.releaseConnection(this.dataSourceName, connection);
    }
    /**
     * Deletes the rows matched by condition, with the same connection ownership as the other
     * operations. For example, condition ID=5 gives delete from T where ID=5, while a null
     * condition leaves out the where clause, so delete from T removes every row of the table. On
     * failure the connection is rolled back and the error wrapped.
     */
    public void deleteRecord(Context context, String condition, Connection connection) throws TranFailException
    {
        boolean isNewConnection = false;
        if (connection == null)
        {
            isNewConnection = true;
        }
        
        try
        {
            if (isNewConnection)
            {
                connection = this.getConnection();
            }
            
            if (condition == null)
            {
                condition = "";
            }
            else
            {
                condition = new StringBuffer(" where ").append(condition).toString();
            }
            String delStr = new StringBuffer("delete from ").append(this.getTableName(context)).append(condition).toString();
            java.sql.Statement state = connection.createStatement();
            
            // The count of deleted rows that executeUpdate returns is not used, so a condition
            // that matches nothing completes without error.
            state.executeUpdate(delStr);
            
            state.close();
            if (isNewConnection)
            {
                connection.commit();
                this.releaseConnection(connection);
                connection = null;
            }
        }
        catch (TranFailException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            if (connection != null)
            {
                try
                {
                    connection.rollback();
                }
                catch (Exception ex)
                {
                }
            }
            throw new TranFailException("JDBCTableService001", "JDBCTableService.addRecord", e.getMessage(), CTEConstance.getThrowableStackMsg(e));
        }
        finally
        {
            if ((isNewConnection) && (connection != null))
            {
                this.releaseConnection(connection);
            }
        }
    }
}
