package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;

/**
 * Function description This Class packs data with a format:
 * 1.Find the format by the formatName.
 * 2.Format either the whole context or a keyed collection of the context.
 * 3.Save the result to the configured data name.
 * Return value:0 on success, -1 on error. Return type:int.
 */
public class FormatAction extends CTEAction {
	/**
	 * parameters:packMsgSaveTo - the data name to save the formatted data
	 * formatName - the format name
	 * kCollName - the name of the KeyedCollection in the context; if not given,
	 * the context's own KeyedCollection is used.
	 * dataCollType - context:format the context, this is the default.
	 * kColl:format the keyed collection.
	 */
	
	public int execute(Context context) throws Exception {
		Object fmtStr=null;
		KeyedCollection dataOfKColl=null;
		String dataCollType="context";
		try {
			try{
				// Optional parameter; if the lookup throws, the default "context" stays in effect.
				dataCollType = (String) getParams().getValueAt("dataCollType"); 
			}catch(Exception e){
				//parameter is optional, keep the default
			}
			String dataName = (String) getParams().getValueAt("packMsgSaveTo");
			/* 3.Get the format name. */
			String frmtName = (String) getParams().getValueAt("formatName");
			String kCollName = null;
			try{
				kCollName = (String) getParams().getValueAt("kCollName");
			}catch(Exception e){
				//no have attr KcollName 
			}
			/* 5.Get FormatElement instance with format name. */
			FormatElement formatPacker = context.getFormat(frmtName);
			/* 6.Pack the data. */
			/**
			 * do the pack work for context and kcoll separately.
			 * if kcoll name is not given, the context's keyed collection is packed.
			 * the result is saved in dataName
			 */
			if(dataCollType.equals("context")){
				fmtStr = formatPacker.format(context);
			}else{
				// Any dataCollType other than "context" or "kColl" leaves fmtStr null, and null is
				// then saved under packMsgSaveTo.
				if(dataCollType.equals("kColl")){
					KeyedCollection kColl=null;
					// A missing or blank kCollName falls back to the context's own keyed
					// collection. A named element that is not a KeyedCollection fails the cast and
					// ends in the error path.
					if((kCollName!=null)&&(kCollName.trim().length()!=0)){
						kColl = (KeyedCollection)context.getElementAt(kCollName);
					}else{
						kColl = context.getKeyedCollection();
					}
					fmtStr=formatPacker.format(kColl);
					Trace.trace("true","L","T","","FMTString:"+fmtStr);
				}
			}
			/* 7. Save the packed data to dataField in the context. */
			context.setValueAt(dataName, fmtStr);
		} catch (Exception e) {
			// Every failure, including a missing packMsgSaveTo or formatName, is stored as
			// "CTEException" and reported as -1 instead of being thrown.
			TranFailException ce = new TranFailException(
							"FormatAction001",
							"FormatAction.execute()",
							"format data error.",
							CTEConstance.getThrowableStackMsg(e),
							(String) (context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
			context.setValueAt("CTEException", ce);
			return -1;
		}
		return 0;
	}
}
