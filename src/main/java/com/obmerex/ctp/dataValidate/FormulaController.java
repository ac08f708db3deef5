/*
 * Resolves the functions and variables that formula evaluation asks for, reading values from one
 * request Context. Three built-in checks (IsNull, IsNumeric, IsDateTime) look up a context value
 * by the name given as their first argument. Any other function name is looked up as a child of a
 * static XML node and run by reflection. Variables named with a leading "$" are read from the
 * context as strings. addErrorMessage gathers per-field messages into a "fieldErrorMsg" collection
 * in the same context, and Validator hands this controller to CFormula for both roles.
 */
package com.obmerex.ctp.dataValidate;

import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.ide.editor.XMLElementObjectMaker;
import com.obmerex.ide.editor.XMLNode;
import com.obmerex.util.formula.FormulaValue;
import com.obmerex.util.formula.Function;
import com.obmerex.util.formula.FunctionController;
import com.obmerex.util.formula.VariableController;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Vector;

public class FormulaController implements FunctionController , VariableController
{
	private Context context;
	/**
	 * Static, so every instance shares it; while it is null, only the three built-in names are
	 * served and any other name gets null.
	 */
	private static XMLNode functionNode ;
	public FormulaController( Context ctx )
	{
		this.context = ctx ;
	}

	///////////////////////////////
	//方法 從函式XML 配置文檔中,根據函數名,獲取到函數真正的执行者,然後傳入参数,並給出處理結果
	//执行的方式：函数执行者是在配置文件中定義的（函数名到函数执行类的名称一一對應），然後使用反射機制動態讀取到函数真正的执行類，進行執行！
	//////////////////////////////
	public FormulaValue getFunctionValue(String functionName, Vector args)
	{
		FormulaValue stResult = new FormulaValue();
		// Type 6 is what the caller gets back unchanged when the argument count is wrong.
		stResult.nDataType = 6;
		
		


		if("IsNull".equals(functionName))
		{
			if(args.size()!=1){
        return stResult;
			}
			
			// Switches to the type that Validator.validate reads as a boolean and defaults to
			// false, so a null name yields false; an exception below reverts the type to 6.
			stResult.nDataType = 3;
			stResult.bBooleanValue(false);
			FormulaValue dataNameValue = (FormulaValue)args.elementAt(0);
			String dataName = dataNameValue.sStringValue();
			if(dataName==null){
				return stResult;
			}
			try{
				// The cast expects a String; any other stored value throws ClassCastException,
				// which is caught and returns type 6.
				String value= (String)this.context.getValueAt(dataName);
				if(value==null || value.length()==0){
					stResult.bBooleanValue(true);
				}
			}
			catch(Exception e){
				stResult.nDataType = 6 ;
				return stResult;
			}
      return stResult;
		}
    else if("IsNumeric".equals(functionName))
		{
			if(args.size()!=2){
        return stResult;
			}

			stResult.nDataType = 3;
			stResult.bBooleanValue(false);
			FormulaValue dataNameValue = (FormulaValue)args.elementAt(0);
			String dataName = dataNameValue.sStringValue();
			FormulaValue fmtValue = (FormulaValue)args.elementAt(1);
      String fmt = fmtValue.sStringValue();
			if(dataName==null){
				return stResult;
			}
			try{
				String value= (String)this.context.getValueAt(dataName);
				if(value!=null && value.length()>0 ){
					ParsePosition pos = new ParsePosition(0);
					// An empty or null format falls back to a default DecimalFormat for the
					// default locale.
					DecimalFormat df = (fmt==null || fmt.length()==0) ? new DecimalFormat() : new DecimalFormat(fmt);
					df.parse(value, pos);
					// Requires the whole text to parse: "12.5" gives index 4 equal to length 4, so
					// true, while "12.5x" stops at index 4 of length 5, so false.
					stResult.bBooleanValue(pos.getErrorIndex()<0 && pos.getIndex()==value.length());
				}
			}
			catch(Exception e){
				stResult.nDataType = 6 ;
				return stResult;
			}
      return stResult;
    }
		else if("IsDateTime".equals(functionName))
		{
			if(args.size()!=2){
        return stResult;
			}

			stResult.nDataType = 3;
			stResult.bBooleanValue(false);
			FormulaValue dataNameValue = (FormulaValue)args.elementAt(0);
			String dataName = dataNameValue.sStringValue();
			FormulaValue fmtValue = (FormulaValue)args.elementAt(1);
    	String fmt = fmtValue.sStringValue();
			if(dataName==null){
				return stResult;
			}
			try{
				String value= (String)this.context.getValueAt(dataName);
				if(value!=null && value.length()>0 ){
					SimpleDateFormat sdf = (fmt==null || fmt.length()==0) ? new SimpleDateFormat() : new SimpleDateFormat(fmt);
					// Non-lenient parsing makes out-of-range fields, such as a thirteenth month,
					// return null instead of rolling over.
					sdf.setLenient(false);
					ParsePosition pos = new ParsePosition(0);
					// As with IsNumeric, trailing text after a valid date leaves the index short
					// of the length and gives false.
					stResult.bBooleanValue(sdf.parse(value, pos)!=null && pos.getIndex()==value.length());
				}
			}
			catch(Exception e){
				stResult.nDataType = 6 ;
				return stResult;
			}
      return stResult;
    }
		else if(functionNode!=null){
			// An undefined name returns null rather than a FormulaValue.
			XMLNode funcNode = functionNode.findChildNodeNamed(functionName);
			if (funcNode == null) {
				System.out.println("Server data validator function ["+functionName+"] not defined!");
			    return null;
			}
			String funcClassName = funcNode.getAttrValue("className");
			if(funcClassName == null)
			{
				System.out.println("Server data validator function ["+functionName+"]'s className not defined!");
			    return null;
			}

			try{
			    // A new instance is made per call through the no-arg constructor and given this
			    // controller and the raw argument vector before getValue computes the result; on
			    // any exception the message is printed and control falls through to the final null
			    // return.
			    Function function = (Function)Class.forName(funcClassName).newInstance();
			    function.functionController = this;
			    function.setArgs(args);

			    return function.getValue();
			}catch(Exception e){
				System.out.println("Exception from FormulaController, in get fucntion value, Exception: "+e);
			}
		}
		System.out.println("Server data validator function define not initialized!");
		return null;
	}

	////////////////////////////////
	//方法 根據传入的参数名,然後从上下文中读取值,并且设定好数据类型
	//参数名在规定,前缀为$的话,作为上下文数据,只有$开始的参数名,才认为是标准参数名,
	// 否则的话 一律都认为是不合法的参数名
	///////////////////////////////////
	public FormulaValue getVariableValue( String variableName ) throws Exception
	{
		String key = variableName;
		// The first character is the prefix and the rest is the context key, so "$amount" reads
		// key "amount"; names without "$" get type 6 without touching the context.
		char prefix = key.charAt(0);
		key = key.substring(1);
		if (prefix == '$')
		{
			FormulaValue formulaValue = new FormulaValue();
			formulaValue.nDataType = 6 ;
			{
				try
				{
					String value=null ;
					value = (String)this.context.getValueAt( key );

	        // A missing value still comes back as type 2 holding null; only a lookup exception
	        // leaves type 6.
	        formulaValue.nDataType = 2;
					formulaValue.sStringValue( value );

				}
				catch(Exception e )
				{
					e.printStackTrace();
				}
			}
			return formulaValue ;
		} else
		{
			FormulaValue formulaValue = new FormulaValue();
			formulaValue.nDataType = 6 ;

			return formulaValue ;
		}

	}
	
	public static void intialize( String file ){
		try{
			new XMLElementObjectMaker();			
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	//将数据校验错误信息添加到上下文中
	public void addErrorMessage(String fieldName, String msg){
		// Null field names or messages are silently ignored.
		if(fieldName==null || msg ==null) return;
		try {
			KeyedCollection kColl = null;
			try{
				// A failed lookup counts as absent; the collection is then created and added once,
				// so later messages append to the same one.
				kColl = (KeyedCollection)this.context.getElementAt("fieldErrorMsg");
			}catch(Exception e){}

			if(kColl==null){
				kColl = new KeyedCollection("fieldErrorMsg");
				this.context.addElement( kColl );
			}

			DataField field = new DataField();
			field.setName( fieldName );
			field.setValue( msg );
			kColl.addElement( field );

		} catch (Exception e) {
		  e.printStackTrace();
		}
	}
	public Context getContext() {
	  return this.context;
	}
}
