/*
 * Runs stored procedures over JDBC connections taken from the shared pool in
 * CTEConstance.JDBCPool. It builds a call string with one placeholder per input, per output and,
 * except on DB2, per result set. Inputs come from a Context or a KeyedCompoundedElement,
 * optionally one row at a time from a named indexed collection, and outputs and result-set rows
 * are written back into the same structures. The driver type, read from the DriverType attribute
 * in persistentFrom or given to setDriverType, decides how cursors are registered and fetched. The
 * main overload commits or rolls back according to the error text the definition maps to the
 * return code.
 */
package com.obmerex.cte.services.jdbc;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.IndexedCompoundedElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.KeyedCompoundedElement;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ProcedureAccessService extends Service{ 
	/**
	 * Defaults to 0, the ORACLE value, so cursor out-parameters are used until a different driver
	 * type is set; every non-Oracle type reads result sets through getResultSet.
	 */
	private int iDriveType = 0;
	static int ORACLE = 0;
	static int DB2 = 1;
	static int INFORMIX = 2;
	static int JDBCODBC = 3;
	
	public ProcedureAccessService(){
		super();
	}
	public ProcedureAccessService(String aConfigFileName) throws IOException{
		super(aConfigFileName);
	}
	
	/**
	 * Both convenience overloads take the data source name from the definition itself and delegate
	 * to the three-argument version.
	 */
	public int executeProcedure(JDBCProcedureDefine procedureDefine,
			Context context) throws TranFailException, Exception {
			String dbResourceName = procedureDefine.getDBResourceName();
			return executeProcedure(dbResourceName,procedureDefine, context);
	}
	public int executeProcedure(JDBCProcedureDefine procedureDefine,
			KeyedCollection kColl) throws TranFailException, Exception {
			String dbResourceName = procedureDefine.getDBResourceName();
			return executeProcedure(dbResourceName,procedureDefine, kColl);
	}
	/**
	 * 执行存储过程
	 * 若定义了iCollName,则逐条取该集合中的记录作为输入
	 * @param dbResourceName 数据源名
	 * @param procedureDefine 存储过程定义类 
	 * @param dataColl  存储过程输入输出数据需和dataColl交互,
	 * 					可为Context或KeyedCompoundedElement
	 * @return 存储过程的返回码,部分情况下为0
	 * @throws TranFailException
	 * @throws Exception
	 */
	public int executeProcedure(String dbResourceName,
				JDBCProcedureDefine procedureDefine,
				Object dataColl) throws TranFailException, Exception {
			Connection connection = null;
			CallableStatement call = null;
			//dataColl 为 Context 时存入 ctx,否则存入 kColl,另一个保持为 null
			KeyedCompoundedElement kColl = null;
			Context ctx = null;
			// Built up front so the same exception serves both the null case and an unrecognised
			// collection type.
			CTEException ctee = new CTEException(
					"ProcedureAccessService.executeProcedure(...)提供的参数中存在系统无法识别的数据集合类型！");
			if (dataColl == null) {
				throw ctee;
			} else if (dataColl instanceof Context) {
				ctx = (Context) dataColl;
			} else if (dataColl instanceof KeyedCompoundedElement) {
				kColl = (KeyedCompoundedElement) dataColl;
			} else {
				throw ctee;
			}
			try{
				connection = this.getConnection(dbResourceName);
	
				String procedureName = procedureDefine.getProcedureName();
				// With two inputs, one output and one Oracle result set this grows to "{ call P
				// (?, ?, ?, ?, ", and the trailing comma is blanked below, giving "{ call P (?, ?,
				// ?, ?  ) }".
				StringBuffer param = new StringBuffer("{ call "+procedureName+" (");
				Vector inParam = procedureDefine.getInputs();
				for(int i = 0; i < inParam.size(); i++) {
					param = param.append("?, ");
				}
				Vector results = procedureDefine.getResults();
				for(int i = 0; i < results.size(); i++) {
					param = param.append("?, ");
				}
				Vector resultSets = procedureDefine.getResultSets();
				//DB2 的结果集不作为参数传入
				if (iDriveType != DB2)
					for(int i = 0; i < resultSets.size(); i++) {
						param = param.append("?, ");
					}
				// With no parameters at all the character at len-2 is the space before "(", so
				// nothing is replaced and the result is "{ call P () }".
				int len = param.length();
				if( param.charAt(len-2)==',')
					param.setCharAt(len-2,' ');
				param = param.append(") }");
				
				call = connection.prepareCall(param.toString());
				// JDBC parameter indexes are 1-based and outputs follow all inputs, so with three
				// inputs the first output is index 4.
				int outIdx = inParam.size()+1;
				for(int i = 0; i < results.size(); i++) {
					//simple datatype use Types.VARCHAR,complex type use Type.cursor 
					if(this.iDriveType == this.ORACLE){
						call.registerOutParameter(outIdx++, Types.VARCHAR);
					}else{
						call.registerOutParameter(outIdx++, Types.VARCHAR);
					}
				}
				// Only Oracle binds result sets as CURSOR out-parameters after the scalar outputs;
				// other drivers return them as statement result sets.
				if (iDriveType == this.ORACLE)
					for(int i = 0; i < resultSets.size(); i++) {
						call.registerOutParameter(outIdx++, oracle.jdbc.OracleTypes.CURSOR);
					}
				int iCnt = 0;
				//若指定了 iCollName,则取其中的记录逐条作为输入
                String iPData = procedureDefine.iCollName;
				IndexedCompoundedElement iColl = null;
				KeyedCompoundedElement kcoll = null;
				// With a non-blank iCollName the first row is loaded here and iCnt becomes 1;
				// without it iCnt stays 0 and the loop body runs exactly once.
				if ( iPData!=null && iPData.trim().length()!=0 ) {
	                iColl = (IndexedCompoundedElement)(ctx==null?
	                		  kColl.getElementAt(iPData)
	                		  :ctx.getElementAt(iPData));
	                if (iColl.size()<=0) {
	                   throw new Exception("no input values!iColl.size()<=0");
	                }
	                kcoll = (KeyedCompoundedElement)iColl.getElement(iCnt++); 
				}
				do{
					for(int i = 0; i < inParam.size(); i++) {
						String aParamSrc = (String)inParam.elementAt(i);
						// Each input name is looked up first in the current row kcoll, then in the
						// top-level collection.
						setInputValues(connection,call,aParamSrc,i+1,ctx,kColl,kcoll);
					}
					call.execute();
					// With no outputs and no result sets there is nothing to read back, so the
					// single call or the last row commits and returns 0 here.
					if (results.size()==0 && resultSets.size()==0 
					    && (iCnt == 0 || iCnt >= iColl.size()) ) {
						connection.commit();
						call.close();
						releaseConnection(dbResourceName, connection);
						connection = null;
						return 0;
					}
					outIdx = inParam.size()+1;
					String retCode = "0";
					// A failure while reading the first output is swallowed, leaving retCode at
					// "0" and outIdx at the first output, so the loop below reads that output
					// again.
					if( results.size()!=0 ) {
						try {
							outIdx = inParam.size()+1;
							retCode = call.getString(outIdx);
							//第一个输出参数为返回码,同时存入数据集合
							String errCodeName = (String)results.elementAt(0);
							try {
								if ( ctx==null ) {
									// setValueAt fails when the item does not exist yet, and the
									// catch then adds it.
									kColl.setValueAt(errCodeName,retCode);
								}
								else {
									ctx.setValueAt(errCodeName,retCode);
								}
							} catch(Exception ex) {
								if ( ctx==null ) {
									kColl.addElement(errCodeName,retCode);
								}
								else {
									ctx.getKeyedCollection().
										addElement(errCodeName,retCode);
								}
							}
						} catch (Exception ex) {}
					}
					//根据返回码对应的错误信息判断是否出错
					String errorCode = procedureDefine.getErrorCode(retCode);
					// A non-blank message mapped from the return code marks the call as failed.
					boolean isError
						 = errorCode!=null && errorCode.trim().length()!=0;
					for(int i = 0; i < results.size(); i++) {
						String paramName = (String)results.elementAt(i);
						String value = call.getString(outIdx++);
						// In row mode the value goes into the current row, otherwise into the
						// top-level collection.
						setValueByName(ctx,kColl,paramName,value,kcoll);
						// The error message field is additionally written at top level, so it
						// stays visible outside the current row.
						if(procedureDefine.errorMsgField!=null && 
								procedureDefine.errorMsgField.equals(paramName)) 
						{
							try {
								if ( ctx==null ) kColl.setValueAt(paramName,value);
								else ctx.setValueAt(paramName,value);
							} catch(Exception ex) {
								if ( ctx==null ) kColl.addElement(paramName,value);
								else ctx.getKeyedCollection().addElement(paramName,value);
							}
						}
					}
					
					//results Dataset
					for(int i = 0; i < resultSets.size(); i++) {
						ResultSetDefine resultSetDefine = (ResultSetDefine)resultSets.elementAt(i);
						ResultSet rset = null;
						try {
							// Oracle reads the cursor from its out-parameter; other drivers take
							// the current result set and call getMoreResults before every result
							// set after the first.
							if(iDriveType == this.ORACLE){
								rset = (ResultSet)call.getObject(outIdx++);
							}else{
								if (iDriveType == DB2 ){
									if (i>0) call.getMoreResults();
									rset = call.getResultSet();
								}else {
									if (i>0) call.getMoreResults();
									rset = call.getResultSet();
								}
							}
						} catch(SQLException sqlEx) {
							//取不到结果集时,非追加模式下清空原有数据
							String iCollName = resultSetDefine.getICollName();
							boolean isAppend = resultSetDefine.getIsAppend();
							IndexedCollection aColl = null;
			                // The target collection is looked up inside the current row first, so
			                // each input row can receive its own result rows.
			                if ( kcoll!=null ) {
			                    aColl = (IndexedCollection)
			                      kcoll.getElementAt(iCollName);               	
			                }
			                else {
								aColl = (IndexedCollection)(ctx==null?
										kColl.getElementAt(iCollName):
										ctx.getElementAt(iCollName)
									);
			                }
							if (!isAppend) aColl.removeAll();
							continue;
						}
						String aCollName = resultSetDefine.getICollName();
						boolean isAppend = resultSetDefine.getIsAppend();
						Vector paramNames = resultSetDefine.getParams();
						IndexedCollection aColl = null;
		                if ( kcoll!=null ) {
		                    aColl = (IndexedCollection)
		                        kcoll.getElementAt(aCollName);               	
		                }
		                else {
							aColl = (IndexedCollection)(ctx==null?
									kColl.getElementAt(aCollName):
									ctx.getElementAt(aCollName)
								);
		                }
		                int arows = 0;
		                KeyedCollection tmpKcoll = null;
		                //以第一条记录为模板复制新记录
		                if (aColl.size()>0)
		                	tmpKcoll = (KeyedCollection)(aColl.getElement(0)).clone();
						while( rset.next() ) {
							KeyedCollection aKColl = null;
							//非追加模式下先覆盖已有记录,不够时再新增
		                    if (!isAppend && arows<aColl.size())
		                    	aKColl = (KeyedCollection)aColl.getElementAt(arows);
		                    else {
			                    if (tmpKcoll!=null)
			                    	aKColl = (KeyedCollection)tmpKcoll.clone();
			                    else aKColl = new KeyedCollection();
								aColl.addElement(aKColl);
							}
							// Columns are mapped by position, so the j-th declared name receives
							// column j; SQL NULL becomes "".
							for( int j=1;j<=paramNames.size();j++ ) {
								String dataName = (String)paramNames.elementAt(j-1);
								String tmpValue = rset.getString(j);
								if( tmpValue==null ) tmpValue = "";
		                        try {
			                          aKColl.setValueAt(dataName,tmpValue);
		                        } catch(Exception ex) {
		                            //数据项不存在时新增
			                        aKColl.addElement(dataName,tmpValue);
		                        }
							}
							arows++;
						}
						//非追加模式下删除未被覆盖的旧数据
						if (!isAppend) {
							// When no rows were returned at all, the whole collection is cleared
							// instead of trimmed.
							if (arows!=0) {
								for (int k=aColl.size()-1;k>=arows;k--)
									aColl.removeElementAt(k);
							}
							else aColl.removeAll();
						}
						rset.close();
					}
					//根据错误信息决定提交或回滚
					if (iCnt==0) {
						Integer ret = Integer.valueOf(retCode); //返回码不是数字时不提交
						if ( isError )
							connection.rollback();
						else
							connection.commit();
						return ret;
					}
					// After the last row the final commit or rollback happens, and in batch mode
					// an error also returns its code instead of 0.
					if (iCnt>=iColl.size()) {
						if ( isError )
							connection.rollback();
						else
							connection.commit();
						if ( procedureDefine.trxType!=null && 
							 procedureDefine.trxType.equalsIgnoreCase("batch") && isError) {
							return Integer.valueOf(retCode);
						}
						return 0;
					}
					//batch 模式下出错立即回滚并返回
					if ( procedureDefine.trxType!=null && 
						 procedureDefine.trxType.equalsIgnoreCase("batch")) {
						if ( isError ) {
							connection.rollback();
							return Integer.valueOf(retCode);
						}
					} else if ( isError )
						connection.rollback();
					else
						connection.commit();
					// iCnt counts rows already loaded, so after the last row it equals
					// iColl.size() and the end-of-rows branch above runs on the next pass.
					kcoll = (KeyedCompoundedElement)iColl.getElement(iCnt++);
				}while(iCnt!=0 && iCnt<=iColl.size());
				return 0;
			} catch(TranFailException te){
				try {
					if(call!=null)
						call.close();
				} catch(Exception e){}
				if(connection!=null) {
					releaseConnection(dbResourceName, connection);
					// Setting the reference to null keeps the finally block from releasing the
					// same connection a second time.
					connection = null;
				}
				throw te;
			} catch(Exception exception) {
				Trace.trace(
					"Exception from ProcedureAccessService.executeProcedure [ "+
					procedureDefine.getProcedureName()+"] exception: "+exception);
				try {
					if(call!=null)
						call.close();
				} catch(Exception e){}
				if(connection!=null) {
					releaseConnection(dbResourceName, connection);
					connection = null;
				}
				throw new TranFailException(
					"ProcedureAccessService001",
					"ProcedureAccessService.executeProcedure",
					exception.getMessage(),
					CTEConstance.getExceptionStackMsg(exception));
			} finally {
				// Runs on every exit; the success paths and the catch blocks null out connection,
				// so only paths that did not release it release it here.
				try {
					if(call!=null)
						call.close();
				} catch(Exception e){}
				try {
					if(connection!=null) {
						releaseConnection(dbResourceName, connection);
					}
				} catch(Exception e){}
			}
		}
	/**
	 * Null values are sent as an empty string, strings are trimmed, string arrays are encoded into
	 * one string, and byte arrays are bound as bytes; any other type throws.
	 */
	private void setInputValues(Connection connection,CallableStatement call,String aParamSrc,
							int idx,Context ctx,KeyedCompoundedElement kColl,KeyedCompoundedElement kInColl) 
			throws Exception {
		Object oValue = getValueByName(ctx,kColl,aParamSrc,kInColl);
		String aParam = "";
		if(oValue == null){
			call.setString(idx, aParam);
			CTEConstance.printDebugeMsg(aParamSrc+":"+aParam);
			return;
		}
		//String 和 String数组都以字符串方式传入
		if(oValue instanceof String){
			aParam = (String)oValue;
			if( aParam!=null)
				aParam = aParam.trim();
			else aParam = "";
			call.setString(idx, aParam);
		}else if(oValue instanceof String []){
			aParam = getStringFromArray((String[])oValue);
			call.setString(idx, aParam);
		}else if(oValue instanceof byte []){
			call.setBytes(idx, (byte [])oValue);
		}else{
			throw new Exception("The input data "+aParamSrc +"'s value  unsurported!");
		}
		CTEConstance.printDebugeMsg(aParamSrc+":"+aParam);
	}
	
	/**
	 * Prefixes the element count and joins with "$|$", for example {"a", null, "c"} becomes
	 * "3$|$a$|$$|$c"; a null or empty array gives "".
	 */
	public static String getStringFromArray(String []aSrc){
		if( aSrc==null || aSrc.length==0 ) return "";
		String tmpStr = aSrc.length+"";
		for(int i=0;i<aSrc.length;i++){
			String ttx = aSrc[i]; if( ttx == null ) ttx = "";
			tmpStr = tmpStr+"$|$"+ttx; 
		}
		return tmpStr;

	}
	
	/**
	 * Returns null when no pool has been installed in CTEConstance.
	 */
	private Connection getConnection(String dbResourceName) throws TranFailException {
		JDBCConnectionPool pool = CTEConstance.JDBCPool;
		if(pool!=null) {
			Connection connection
				  = pool.getConnection(dbResourceName);
			return connection; 
		} else {
			return null;
		}
	}
	/**
	 * 先从输入集合kInColl取数据,取不到时再从ctx或kColl取
	 */
	private Object getValueByName(Context ctx,KeyedCompoundedElement kColl, 
			String dataName,KeyedCompoundedElement kInColl) 
	throws CTEObjectNotFoundException, CTEInvalidRequestException, Exception {
		// When kInColl is null the call throws NullPointerException, which the catch treats like a
		// missing item and falls back to ctx or kColl.
		try {
			return kInColl.getValueAt(dataName);
		} catch(Exception ex) {
			return ctx==null? kColl.getValueAt(dataName) : ctx.getValueAt(dataName);
		}
	}
	/**
	 * The DriverType attribute must be present on the node, since its value is read before the
	 * superclass parses the rest.
	 */
	public Object persistentFrom(Node aNode) throws CTEException {
		NamedNodeMap attrMap = aNode.getAttributes();
		setDriverType(attrMap.getNamedItem("DriverType").getNodeValue().trim());
		return super.persistentFrom(aNode);
	}
	
	private void releaseConnection(String dbResourceName, Connection connection) {
		JDBCConnectionPool pool = CTEConstance.JDBCPool;
		if(pool!=null) pool.releaseConnection(dbResourceName, connection);
	}
	
	/**
	 * Matching ignores case, and an unrecognised name leaves the current driver type unchanged.
	 */
	public void setDriverType( String driverType ){
		if ( driverType.compareToIgnoreCase("ORACLE")==0) 
			iDriveType = ORACLE;
		else if ( driverType.compareToIgnoreCase("DB2")==0 ) 
			iDriveType = DB2;
		else if ( driverType.compareToIgnoreCase("INFORMIX")==0 ) 
			iDriveType = INFORMIX;
	}
	/**
	 * 有输入集合kInColl时赋值到kInColl,否则赋值到ctx或kColl,数据项不存在时新增
	 */
	private void setValueByName(Context ctx,KeyedCompoundedElement kColl, 
			String dataName, String dataValue,KeyedCompoundedElement kInColl) 
	throws CTEException, CTEInvalidRequestException, 
	   CTEObjectNotFoundException, Exception {
		// Row mode takes priority, so while iterating input rows, outputs never reach the
		// top-level collection through this method.
		if (kInColl!=null) {
			try {
				kInColl.setValueAt(dataName,dataValue);
			} catch(Exception ex) {
			   kInColl.addElement(dataName,dataValue);
			}
		}
		else if (ctx==null) {
			try {
				kColl.setValueAt(dataName,dataValue);
			} catch(Exception ex) {
			   kColl.addElement(dataName,dataValue);
			}
		}
		else {
			try {
				ctx.setValueAt(dataName,dataValue);
			} catch(Exception ex) {
				ctx.getKeyedCollection().addElement(dataName,dataValue);
			}
		}
	}
	/**
	 * A positional variant: inputs come from aInputValue, and outputs are copied in order into
	 * aOutputValue, whose length fixes the number of output parameters; this method issues no
	 * commit or rollback.
	 */
	public int executeProcedure(String dbResourceName,
			String procedureName, String [] aInputValue, String[] aOutputValue)
			throws TranFailException, Exception {
			Connection connection = null;
			CallableStatement call = null;
			KeyedCompoundedElement kColl = null;
			try{
				connection = this.getConnection(dbResourceName);
	
				StringBuffer param = new StringBuffer("{ call "+procedureName+" (");
	
				for(int i = 0; i < aInputValue.length; i++) {
					param = param.append("?, ");
				}
	
				for(int i = 0; i < aOutputValue.length; i++) {
					param = param.append("?, ");
				}
				int len = param.length();
				if( param.charAt(len-2)==',')
					param.setCharAt(len-2,' ');
				param = param.append(") }");
	
				call = connection.prepareCall(param.toString());
				int outIdx = aInputValue.length+1;
				for(int i = 0; i < aOutputValue.length; i++) {
					//simple datatype use Types.VARCHAR,complex type use Type.cursor 
					if(this.iDriveType == this.ORACLE){
						call.registerOutParameter(outIdx++, Types.VARCHAR);
					}else{
						call.registerOutParameter(outIdx++, Types.VARCHAR);
					}
				}
	
				// Each input is trimmed, and null is sent as an empty string.
				for(int i = 0; i < aInputValue.length; i++) {
					String aParam = aInputValue[i];  
					if( aParam!=null)
						aParam = aParam.trim();
					else aParam = "";
					call.setString(1+i, aParam);
					CTEConstance.printDebugeMsg(aInputValue[i]+":"+aParam);
				}
	
				call.execute();
	
				// Without outputs there is no return code, so 0 is returned.
				if (aOutputValue.length==0) {
					call.close();
					releaseConnection(dbResourceName, connection);
					return 0;
				}
	
				String retCode = "0";
				if( aOutputValue.length!=0 ) {
					try {
						outIdx = aInputValue.length+1;
						// The first output doubles as the return code; the parse only tests it and
						// its result is discarded, and a non-numeric code still reaches valueOf
						// below.
						retCode = call.getString(outIdx);
						Integer.parseInt(retCode);
					} catch (Exception ex) {}
				}
	
				for(int i = 0; i < aOutputValue.length; i++) {
					// outIdx still points at the first output, so aOutputValue[0] receives the
					// return code as well.
					String value = call.getString(outIdx++);
					aOutputValue[i] = value;
				}
	
				call.close();
				releaseConnection(dbResourceName, connection);
				return Integer.valueOf(retCode);
			}catch(TranFailException te){
				try {
					if(call!=null)
						call.close();
				} catch(Exception e){}
				if(connection!=null) {
					releaseConnection(dbResourceName, connection);
				}
				throw te;
			} catch(Exception exception) {
				Trace.trace(
					"Exception from ProcedureAccessService.executeProcedure [ "+
					procedureName+"] exception: "+exception);
				try {
					if(call!=null)
						call.close();
				} catch(Exception e){}
				if(connection!=null) {
					releaseConnection(dbResourceName, connection);
				}
				throw new TranFailException(
					"ProcedureAccessService001",
					"ProcedureAccessService.executeProcedure",
					exception.getMessage(),
					CTEConstance.getExceptionStackMsg(exception));
			}
		}
}
