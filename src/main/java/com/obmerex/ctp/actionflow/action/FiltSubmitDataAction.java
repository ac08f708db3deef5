/*
 * Filters or merges two indexed collections of keyed records from the context. selectedRecords
 * names the chosen records and wholeRecords the full set; a record's key is its keyName field, or
 * its first value when keyName is unset. The result goes into a fresh copy named targetRecords
 * when that parameter is given, otherwise wholeRecords itself is changed. The action parameter
 * picks the mode: "in" (the default) keeps target records whose key is selected, "-" drops them,
 * and "+" appends selected records whose key the target lacks.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.TranFailException;

import java.util.HashSet;
import java.util.Set;

public class FiltSubmitDataAction extends CTEAction {
    public FiltSubmitDataAction()  {
    }

    public int execute(Context context) throws Exception {
        try {
            String selectedICollName = (String)this.getParams().getValueAt(
                "selectedRecords");
            String wholeICollName = (String)this.getParams().getValueAt("wholeRecords");
            String keyName = null;
            String targetRecords = null;
            String action = null;
            // keyName, targetRecords and action are optional: a failed read leaves them null.
            try{
            	keyName = (String)this.getParams().getValueAt("keyName");
            }catch(Exception e){}
            try{
            	targetRecords = (String)this.getParams().getValueAt("targetRecords");
            }catch(Exception e){}
            try{
            	action = (String)this.getParams().getValueAt("action");
            }catch(Exception e){}

            Context currCtx = context;

            IndexedCollection selectedIColl = null;
            IndexedCollection wholeIColl = null;
            // A missing collection is left null here; a null selection then counts as empty in
            // every mode.
            try{
	            selectedIColl = (IndexedCollection)currCtx.
	                getElementAt(
	                	selectedICollName);
            }
            catch(Exception e){}
            try{
	            wholeIColl = (IndexedCollection)currCtx.
	                getElementAt(wholeICollName);
            }
            catch(Exception e){}

            IndexedCollection targetIColl = null;
            
            // Any element already named targetRecords is removed, then replaced by a clone of
            // wholeRecords, or by an empty collection when wholeRecords is missing, so each run
            // starts again from the full set.
            if(targetRecords != null && targetRecords.trim().length() != 0) {
                try{
	                targetIColl = (IndexedCollection)currCtx.
	                    getElementAt(targetRecords);
            	}
            	catch(Exception e){}
                if(targetIColl != null){
                	currCtx.removeAt(targetRecords);
                }
                
                if(wholeIColl == null)
                	targetIColl = new IndexedCollection();
                else
                	targetIColl = (IndexedCollection)wholeIColl.clone();
                targetIColl.setName(targetRecords);
                currCtx.addElement(targetIColl);
            }
            else{
            	// Without targetRecords the mode works on wholeRecords in place; if that is
            	// missing too, the mode methods fail on the null target and execute returns -1.
            	targetIColl = wholeIColl;
            }
            if(action == null || action.trim().length() == 0){
            	action = "in";
            }
            // An action other than "in", "+" or "-" changes nothing beyond the target setup and
            // still returns 0.
            if("in".equals(action)){// in模式
            	doIn(wholeIColl,selectedIColl,keyName,targetIColl);
            }
            else if("+".equals(action)){// 相加模式
            	doMerge(wholeIColl,selectedIColl,keyName,targetIColl);            	
            }
            else if("-".equals(action)){// 剔除模式
            	doNotIn(wholeIColl,selectedIColl,keyName,targetIColl);      
            }
        } catch (Exception e) {
            context.setValueAt("CTEException",
                               new TranFailException("FiltSubmitDataAction001",
                    "FiltSubmitDataAction.execute()",
                    "copy dataValue error." + e.getMessage(),
                    CTEConstance.
                    getThrowableStackMsg(e),
                    (String) context.getValueAt( (String) Configs.getSettings().
                                                getValueAt("CTPKey.international"))));
            return -1;
        }
        return 0;
    }
    /**
     * Target keys A, B, C with B selected leave A and C.
     */
    private void doNotIn(IndexedCollection wholeIColl,
			IndexedCollection selectedIColl, String keyName, IndexedCollection targetIColl) throws CTEObjectNotFoundException {
		Set<String> values = new HashSet<String>();
		for(int i=0;selectedIColl != null && i < selectedIColl.size();i++){
			String value = keyName==null?(String)((KeyedCollection)selectedIColl.getElement(i)).getValueAt(0):((String)((KeyedCollection)selectedIColl.getElement(i)).getValueAt(keyName));
			values.add(value);
		}
		// Walking backwards keeps unvisited indices stable when a record is removed.
		for(int i=targetIColl.size()-1;i>=0;i--){
			String keyValue = keyName==null?(String)((KeyedCollection)targetIColl.getElement(i)).getValueAt(0):((String)((KeyedCollection)targetIColl.getElement(i)).getValueAt(keyName));
			if(values.contains(keyValue))
				targetIColl.removeElementAt(i);
		}
	}
	/**
	 * Target A, B, C with selected B, D gives A, B, C, D; the key set is not updated while adding,
	 * so two selected records sharing a new key are both appended.
	 */
	private void doMerge(IndexedCollection wholeIColl,
			IndexedCollection selectedIColl, String keyName, IndexedCollection targetIColl) throws CTEObjectNotFoundException {
		Set<String> values = new HashSet<String>();
		for(int i=0;i < targetIColl.size();i++){
			String value = keyName==null?(String)((KeyedCollection)targetIColl.getElement(i)).getValueAt(0):((String)((KeyedCollection)targetIColl.getElement(i)).getValueAt(keyName));
			values.add(value);
		}
		for(int i=0;selectedIColl != null && i < selectedIColl.size();i++){
			String keyValue = keyName==null?(String)((KeyedCollection)selectedIColl.getElement(i)).getValueAt(0):((String)((KeyedCollection)selectedIColl.getElement(i)).getValueAt(keyName));
			if(!values.contains(keyValue))
				targetIColl.addElement((KeyedCollection)selectedIColl.getElement(i));
		}
	
	}
	/**
	 * Target A, B, C with B selected leaves B; an empty or missing selection empties the target.
	 */
	private void doIn(IndexedCollection wholeIColl,
			IndexedCollection selectedIColl, String keyName, IndexedCollection targetIColl) throws CTEObjectNotFoundException {
		Set<String> values = new HashSet<String>();
		for(int i=0;selectedIColl != null && i < selectedIColl.size();i++){
			String value = keyName==null?(String)((KeyedCollection)selectedIColl.getElement(i)).getValueAt(0):((String)((KeyedCollection)selectedIColl.getElement(i)).getValueAt(keyName));
			values.add(value);
		}
		for(int i=targetIColl.size()-1;i>=0;i--){
			String keyValue = keyName==null?(String)((KeyedCollection)targetIColl.getElement(i)).getValueAt(0):((String)((KeyedCollection)targetIColl.getElement(i)).getValueAt(keyName));
			if(!values.contains(keyValue))
				targetIColl.removeElementAt(i);
		}
	}

}
