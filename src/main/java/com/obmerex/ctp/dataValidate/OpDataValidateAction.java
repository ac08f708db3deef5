/*
 * Runs a chain of Validators built from the child elements of this action's configuration node, so
 * persistentFrom must run before execute. Each step's "true"/"false" result picks the next step
 * through its transitions. A run that ends on "true" returns 0. Any other ending, or an exception,
 * stores a TranFailException under "CTEException" in the context and returns -1.
 */
package com.obmerex.ctp.dataValidate;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.mci.base.MCIAction;

import java.util.Hashtable;

//过滤器
public class OpDataValidateAction extends MCIAction
{

	/**
	 * Validators keyed by id, used when a transition names a target other than "next".
	 */
	private Hashtable validators = new Hashtable();
	/**
	 * Head of the chain, the first element child seen by persistentFrom; with none, execute
	 * succeeds at once.
	 */
	private Validator firstValidator;
	
	
	
	public int execute( Context context) throws Exception
	{
		
		try{
			if(firstValidator==null) return 0;
			Validator validator = firstValidator;
			
			// 变量控制器, 处理变量值
			
			FormulaController controller = new FormulaController( context );
			
			// Context fields that receive the code and message of each validator that returns
			// "false" and has an error code.
			String errorCodeField=this.getParamater("errorCodeField");
			String errorMsgField=this.getParamater("errorMsgField");
			String value = null;
			// A null result (no formula or non-boolean value) stops the loop. The transition is
			// looked up by the exact result, then "Other"; no match stops it too. Example: A
			// returns "false" with onfalseDo="B" and the loop jumps to validator B;
			// onfalseDo="next" moves to the following element.
			while(validator!=null){
				value = validator.validate(controller);
				if(value==null)
					break;
				if("false".equals(value) && validator.getErrorCode()!=null)
				{					
					context.setValueAt(errorCodeField, validator.getErrorCode());
					context.setValueAt(errorMsgField, validator.getErrorMessage());
				}
				String dst=validator.getTransition(value);
				if(dst==null) dst=validator.getTransition("Other");
				if(dst ==null) break;
				if("next".equals(dst)){
					validator = validator.getNext();	
					continue;
				}
				validator = (Validator)validators.get(dst); 
			}
			// Only a final "true" is success; stopping on "false" or a null result is failure.
			if("true".equals(value)) return 0;

			// Defaults to code OpDataValidateAction002 and to the context value under the key
			// named by setting CTPKey.international.
			String ec=validator.getErrorCode()==null?"OpDataValidateAction002":validator.getErrorCode();
			String em=validator.getErrorMessage()==null?(String)context.getValueAt((String)Configs.getSettings().getValueAt( "CTPKey.international")):validator.getErrorMessage();
			context.setValueAt("CTEException"
                            , new TranFailException(ec
                            ,"OpDataValidateAction.execute()"
                            ,"validate data error."
                            ,""
                            ,  em ));
			return -1 ;
		}catch(Exception e){
			context.setValueAt("CTEException"
                            , new TranFailException("OpDataValidateAction001"
                            ,"OpDataValidateAction.execute()"
                            ,"validate data error."+e.getMessage()
                            ,CTEConstance.getThrowableStackMsg(e)
                            ,(String)context.getValueAt((String)Configs.getSettings().getValueAt( "CTPKey.international")) ));
			return -1 ;
		}
	}

  public Object persistentFrom( org.w3c.dom.Node node)
  {
    super.persistentFrom(node);
    
		try
		{
		  org.w3c.dom.NodeList children = node.getChildNodes();
      int childrenSize = children.getLength();
      Validator preValidator = null;
			// Non-element children such as text are skipped; validators are linked in document
			// order, and those without an id are reachable only through "next".
			for(int i=0;i<childrenSize;i++){
				org.w3c.dom.Node child = children.item(i);
        if( child.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE ) continue;
				Validator validator = new Validator();
				validator.initialize(child);				
				
				if(firstValidator==null) firstValidator = validator;
				if(validator.getName()!=null)
					validators.put(validator.getName(),validator);
				if(preValidator!=null)
					preValidator.setNext(validator);
				preValidator  =validator;
			}
		}catch(Exception e){
      System.out.println( e );
    }
    return null;
  }
}
