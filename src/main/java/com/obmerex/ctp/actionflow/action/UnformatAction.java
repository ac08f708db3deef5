/*
 * Parses a message held in the context back into data elements with the format named by
 * formatName. The message is read from the item named by packMsgGetFrom. dataCollType "context",
 * the default, unpacks into the context itself. "kColl" unpacks into the keyed collection named by
 * kCollName, or into the context's own keyed collection when that name is blank. The result is 0
 * on success or -1 with a TranFailException under "CTEException".
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;

public class UnformatAction extends CTEAction {
	public int execute(Context context) throws Exception {
		try {
			//dataCollType可以取值： context|kColl
			String dataType = "context";
			try{
				dataType = (String) this.getParams().getValueAt("dataCollType");
			}catch(Exception e){				
			}
			String dataElement = (String) this.getParams().getValueAt("packMsgGetFrom");
            String formatName = (String) this.getParams().getValueAt("formatName");
            String kCollName = null;
            try{
	            kCollName = (String) this.getParams().getValueAt("kCollName");            	
            }catch(Exception e){
            	
            }
			FormatElement format = context.getFormat(formatName);
			Object fmtStr = context.getValueAt(dataElement);
			// A null dataCollType makes equals throw and ends in -1; any other unmatched value
			// unpacks nothing and still returns 0.
			if (dataType.equals("context")){
				
				format.unformat(fmtStr, context);
			}else if (dataType.equals("kColl")){
				KeyedCollection kColl = null;
				if(kCollName != null && kCollName.trim().length() != 0){
					kColl = (KeyedCollection)context.getElementAt(kCollName);
				}else{
					kColl = context.getKeyedCollection();
				}
			    // Only the kColl path traces the raw message before unpacking it.
			    Trace.trace("true", "L", "T","","UNFMTString:" + fmtStr);				
				format.unformat(fmtStr, kColl);
		    }
			return 0;
		} catch (Exception e) {
			context.setValueAt("CTEException", 
				new TranFailException("UnformatAction001", "UnformatAction.execute()", 
					"unformat data error." , CTEConstance.getThrowableStackMsg(e), 
					(String)context.getValueAt((String)Configs.getSettings()
						.getValueAt("CTPKey.international"))));
			return -1;
		}
	}
}
