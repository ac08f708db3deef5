/*
 * One step of the validation chain, configured from XML attributes: a boolean formula, an error
 * code and message, an optional error field, and transition targets. validate evaluates the
 * formula with FormulaController as both variable and function resolver. It returns "true" or
 * "false", which OpDataValidateAction passes to getTransition to choose the next step.
 */
package com.obmerex.ctp.dataValidate;

import com.obmerex.util.formula.CFormula;
import com.obmerex.util.formula.FormulaValue;
import com.obmerex.util.formula.LexicalAnalyser;

import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;

public class Validator
{
	private String validateFormula;//验证表达式,布尔型表达式
	private String errorCode;
	private String errorMessage;
	private String name;
	private Validator next;
	private String errorField;
	/**
	 * Keys "true", "false" and "Other" map to a validator id or the word "next".
	 */
	private Hashtable transitions = new Hashtable();//条件状态转移表
	public Validator(){
		
	}	
	
	public void initialize(org.w3c.dom.Node node)  throws Exception {
		NamedNodeMap nm = node.getAttributes();
		// With no attributes every field stays null, so validate returns null and the chain stops
		// here.
		if(nm==null) return ;
		org.w3c.dom.Node aNode = nm.getNamedItem("id");
		if(aNode!=null) this.name = aNode.getNodeValue();
		//获取其中的errorCode字段
		aNode = nm.getNamedItem("errorCode");
		if(aNode!=null) errorCode = aNode.getNodeValue();
		//获取其中的errorMessage字段
		aNode = nm.getNamedItem("errorMessage");
		if(aNode!=null) errorMessage = aNode.getNodeValue();
		//获取其中的validateFormula字段
		aNode = nm.getNamedItem("validateFormula");
		if(aNode!=null) validateFormula = aNode.getNodeValue();
		//获取其中的errorField字段
		aNode = nm.getNamedItem("errorField");
		if(aNode!=null) errorField = aNode.getNodeValue();
		aNode = nm.getNamedItem("ontrueDo");
		if(aNode!=null) transitions.put("true",aNode.getNodeValue());
		aNode = nm.getNamedItem("onfalseDo");
		if(aNode!=null) transitions.put("false",aNode.getNodeValue());
		aNode = nm.getNamedItem("onOtherDo");
		if(aNode!=null) transitions.put("Other",aNode.getNodeValue());
	}
	
	public String validate(FormulaController controller){
		if(this.validateFormula==null) return null;
		
		LexicalAnalyser lexical = new LexicalAnalyser();
		lexical.string2TokenSequence( this.validateFormula);
		if( lexical == null )
		{
			return null;
		}
		else
		{
			CFormula valueFormula = new CFormula();
			valueFormula.setVariableController( controller ) ;
			valueFormula.setFunctionController( controller ) ;
			valueFormula.setContent(lexical);
			FormulaValue value = valueFormula.getValue();
			// Only a boolean-typed result counts; any other type returns null.
			if( value.nDataType == 3)
			{
				boolean bValue = value.bBooleanValue();
				// A failure with an errorField records the message under that field; a null
				// errorMessage is dropped by addErrorMessage.
				if(!bValue && errorField!=null){
					controller.addErrorMessage(errorField,this.errorMessage);
				}
				// Yields "true" or "false", matching the transition keys set in initialize.
				return String.valueOf(bValue);
			}
			else
				return null;
		}
	}
	
	public String getTransition(String condition){
		return (String)transitions.get(condition);
	}
	
	public String getErrorCode() {
	  return errorCode;
	}

	public String getErrorMessage() {
	  return errorMessage;
	}
	
	public Validator getNext(){
		return this.next;
	}
	
	public void setNext(Validator value){
		this.next = value;
	}
	public String getName() {
		return name;
	}

	public String getErrorField() {
		return errorField;
	}
	

	public void setErrorField(String errorField) {
		this.errorField = errorField;
	}
	public String toString(){
		return "Validator validateFormula: "+this.validateFormula;
	}
}
