/*
 * Stands in for a stored-procedure call by replaying canned outputs read from per-procedure XML
 * files, without contacting a database. Each executeProcedure call first makes sure the
 * procedure's mock is in a static pool shared by all instances. It then builds a text report of
 * the input values, the mock output parameters and the mock result-set rows, and prints it to
 * standard output. A static flag starts true, and while it is true mock values are only printed;
 * once persistentFrom has run init, the flag stays false and the same values are also written into
 * the caller's data.
 */
package com.obmerex.cte.services.jdbc;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataDefXMLReader;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.KeyedCompoundedElement;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

public class MockProcedureAccessService extends ProcedureAccessService {
    /**
     * Keyed by procedure name and shared by every instance; an entry is loaded on first use and
     * reused until init clears the pool.
     */
    private static Hashtable itsMockProcedurePool = new Hashtable();
    /**
     * Static, so switching it off in init changes the behaviour of every instance, not just the
     * one that was configured.
     */
    private static boolean isDebugMode = true;
    
    /**
     * initMockProcedure must run first, because the prepare methods read the mock from the pool
     * without checking for null. The method always returns 0, whatever the mock contains.
     */
    public int executeProcedure(JDBCProcedureDefine factory, Context inputs)
            throws TranFailException, Exception {
        initMockProcedure(factory.getProcedureName());
        StringBuffer outString = new StringBuffer();
        outString.append("------------MockProcedure Begin------------\n");
        prepareInputParams(factory,inputs,outString);
        prepareOutputParams(factory,inputs,outString);
        prepareResultSet(factory,inputs,outString);
        outString.append("------------MockProcedure End------------\n");
        System.out.println(outString);
        return 0;
    }

    /**
     * Same sequence as the Context overload, but fields are read from and written to a
     * KeyedCollection.
     */
    public int executeProcedure(JDBCProcedureDefine factory,
                                KeyedCollection inputs) throws TranFailException,
            Exception {
        initMockProcedure(factory.getProcedureName());
        StringBuffer outString = new StringBuffer();
        outString.append("------------MockProcedure Begin------------\n");
        prepareInputParams(factory,inputs,outString);
        prepareOutputParams(factory,inputs,outString);
        prepareResultSet(factory,inputs,outString);
        outString.append("------------MockProcedure End------------\n");
        System.out.println(outString);
        return 0;
    }
    
    /**
     * Clearing the pool before the parent parses the node makes the next call reload each mock
     * file from disk.
     */
    public Object persistentFrom(Node aNode) throws CTEException {
        init();
        return super.persistentFrom(aNode);
    }
    
    // Leaves debug mode so mock results are written back, and drops cached mocks
    private void init(){
        isDebugMode = false;
        itsMockProcedurePool.clear();
    }

    // Loads <iniPath>/mockProcedures/<procedure path>.xml once per procedure
    private void initMockProcedure(String procedureName) throws Exception{
        Object mock = itsMockProcedurePool.get(procedureName);
        if(mock == null){
            // Dots in the procedure name become directory separators, e.g. "acct.getBalance" with
            // '/' resolves to <iniPath>/mockProcedures/acct/getBalance.xml.
            char fileSeparator = System.getProperty("file.separator").charAt(0);
            String initPath = new StringBuffer()
                .append(Configs.getIniPath())
                .append(fileSeparator)
                .append("mockProcedures")
                .append(fileSeparator).toString();
            String fileName =  new StringBuffer()
                .append(procedureName.replace('.',fileSeparator))
                .append(".xml").toString();
            DataDefXMLReader dataReader = new DataDefXMLReader(new StringBuffer()
            .append(initPath).append(fileName).toString());
            // The file must define an element "mockProcedure" that casts to KeyedCollection, or
            // the call fails before anything is cached.
            KeyedCollection mockProcedure = (KeyedCollection)dataReader.readObject("mockProcedure");
            itsMockProcedurePool.put(procedureName,mockProcedure);
        }
    }
    
    /**
     * Returns the value under data as a String, or the literal text "null" when replace is null or
     * the key is missing. Every caller passes "null" for replace, so in practice only a missing
     * key gives "null".
     */
    private String nvl(KeyedCompoundedElement kColl,String data,String replace){
        try {
            if(replace != null){
                return (String)kColl.getValueAt(data);
            }else{
                return "null";
            }
        } catch (CTEObjectNotFoundException ex) {
            return "null";
        }
    }

    /**
     * Context counterpart of the nvl above, with the same "null" fallback for a missing key.
     */
    private String nvl(Context context,String data,String replace){
        try {
            if(replace != null){
                return (String)context.getValueAt(data);
            }else{
                return "null";
            }
        } catch (CTEObjectNotFoundException ex) {
            return "null";
        }
    }
    
    private void prepareInputParams(JDBCProcedureDefine factory,
                                    Context context,StringBuffer outString) {
        outString.append("-----Input paramaters-----\n");
        
        // Only names declared as inputs by the procedure definition are reported, one "name =
        // value" line each; values are never changed here.
        Vector inParam = factory.getInputs();
        for(int i=0;i<inParam.size();i++){
            String inputParam = (String) inParam.get(i);
            outString.append(inputParam).append(" = ").append(nvl(context,inputParam,"null")).append("\n");
        }
        outString.append("\n");
    }

    private void prepareInputParams(JDBCProcedureDefine factory,
                                    KeyedCompoundedElement kColl,StringBuffer outString) {
        outString.append("-----Input paramaters-----\n");
        
        // Same reporting as the Context version; a declared input missing from kColl prints as
        // "null".
        Vector inParam = factory.getInputs();
        for(int i=0;i<inParam.size();i++){
            String inputParam = (String) inParam.get(i);
            outString.append(inputParam).append(" = ").append(nvl(kColl,inputParam,"null")).append("\n");
        }
        outString.append("\n");
    }
    
    private void prepareOutputParams(JDBCProcedureDefine factory,
                                     Context context,StringBuffer outString) throws CTEObjectNotFoundException, CTEBizRuleException {
        outString.append("-----Output paramaters-----\n");
        
        KeyedCollection mock = (KeyedCollection)itsMockProcedurePool.get(factory.getProcedureName());
        // The mock must contain a keyed collection "kOutput"; each element's name is the output
        // field and its value is used as given.
        KeyedCollection output = (KeyedCollection)mock.getElement("kOutput");
        for(int i = 0 ;i<output.size();i++){
            DataElement outputParam = output.getElementAt(i);
            String fieldName = outputParam.getName();
            String fieldValue = (String)outputParam.getValue();
            outString.append(fieldName).append(" = ").append(fieldValue).append("\n");
            // Outside debug mode each mock value overwrites the same-named field in the context;
            // in debug mode the context is left untouched.
            if(!isDebugMode){
                context.setValueAt(fieldName,fieldValue);
            }
        }
        outString.append("\n");
    }

    private void prepareOutputParams(JDBCProcedureDefine factory,
                                     KeyedCompoundedElement kColl,StringBuffer outString) throws CTEObjectNotFoundException, CTEBizRuleException {
        outString.append("-----Output paramaters-----\n");
        
        KeyedCollection mock = (KeyedCollection)itsMockProcedurePool.get(factory.getProcedureName());
        // Same "kOutput" requirement as the Context version; the value cast to String fails if the
        // mock holds a non-String value.
        KeyedCollection output = (KeyedCollection)mock.getElement("kOutput");
        for(int i = 0 ;i<output.size();i++){
            DataElement outputParam = output.getElementAt(i);
            String fieldName = outputParam.getName();
            String fieldValue = (String)outputParam.getValue();
            outString.append(fieldName).append(" = ").append(fieldValue).append("\n");
            // Writes back only after init has cleared the debug flag.
            if(!isDebugMode){
                kColl.setValueAt(fieldName,fieldValue);
            }
        }
        outString.append("\n");
    }

    private void prepareResultSet(JDBCProcedureDefine factory,
                                  Context context,StringBuffer outString) throws CTEObjectNotFoundException{
        Vector results = factory.getResultSets();
        // With no declared result sets, the method returns before the resultSets header is added
        // to the report.
        if(results == null || results.size() <=0 ){
            return;
        }
        KeyedCollection mock = (KeyedCollection)itsMockProcedurePool.get(factory.getProcedureName());
        // Result sets are matched by position: the i-th ResultSetDefine takes the i-th entry of
        // "iResultSet", so the mock must list at least as many sets, in the same order.
        IndexedCollection resultSets = (IndexedCollection)mock.getElement("iResultSet");
        outString.append("-----Output resultSets-----\n");
        for(int i=0;i < results.size();i++){
            ResultSetDefine rds = (ResultSetDefine)results.elementAt(i);
            String iCollName = rds.getICollName();
            IndexedCollection currentIcoll = (IndexedCollection)context.getElementAt(iCollName);
            // The target collection is emptied even in debug mode, so a debug run leaves it empty
            // while still printing the mock rows.
            currentIcoll.removeAll();
            IndexedCollection currentResultSet = (IndexedCollection)resultSets.getElementAt(i);
            outString.append("-----").append(iCollName).append("-----\n");
            for(int j=0;j<currentResultSet.size();j++){
                KeyedCollection singleResult = (KeyedCollection)currentResultSet.getElementAt(j);
                // After removeAll the size is at most j on each pass, so outside debug mode every
                // mock row is added; e.g. 3 mock rows give a collection of 3 entries.
                if(!isDebugMode && currentIcoll.size() <=j){
                    currentIcoll.addElement(singleResult);
                }
                // Each field of the row is printed as "name = value", and a blank line separates
                // rows.
                for(int k=0;k<singleResult.size();k++){
                    DataElement singleResultField = (DataElement)singleResult.getElementAt(k);
                    String fieldName = singleResultField.getName();
                    String fieldValue = (String)singleResultField.getValue();
                    outString.append(fieldName).append(" = ").append(fieldValue).append("\n");
                }
                outString.append("\n");
            }
        }
    }

    private void prepareResultSet(JDBCProcedureDefine factory,
                                  KeyedCompoundedElement kColl,StringBuffer outString) throws CTEObjectNotFoundException{
        Vector results = factory.getResultSets();
        if(results == null || results.size() <=0 ){
            return;
        }
        KeyedCollection mock = (KeyedCollection)itsMockProcedurePool.get(factory.getProcedureName());
        // Same positional matching against "iResultSet" as the Context version.
        IndexedCollection resultSets = (IndexedCollection)mock.getElement("iResultSet");
        outString.append("-----Output resultSets-----\n");
        for(int i=0;i < results.size();i++){
            ResultSetDefine rds = (ResultSetDefine)results.elementAt(i);
            String iCollName = rds.getICollName();
            IndexedCollection currentIcoll = (IndexedCollection)kColl.getElementAt(iCollName);
            // Emptied before filling, so rows from an earlier call never remain.
            currentIcoll.removeAll();
            IndexedCollection currentResultSet = (IndexedCollection)resultSets.getElementAt(i);
            outString.append("-----").append(iCollName).append("-----\n");
            for(int j=0;j<currentResultSet.size();j++){
                KeyedCollection singleResult = (KeyedCollection)currentResultSet.getElementAt(j);
                // Appends every mock row outside debug mode, since the collection was emptied just
                // above.
                if(!isDebugMode && currentIcoll.size() <=j){
                    currentIcoll.addElement(singleResult);
                }
                for(int k=0;k<singleResult.size();k++){
                    DataElement singleResultField = (DataElement)singleResult.getElementAt(k);
                    String fieldName = singleResultField.getName();
                    String fieldValue = (String)singleResultField.getValue();
                    outString.append(fieldName).append(" = ").append(fieldValue).append("\n");
                }
                outString.append("\n");
            }
        }
    }

}
