/*
 * Formats the current operation's data with a named format and either keeps it in the context or
 * persists it through OpDataService. The format name comes from the dataFormatName parameter, or
 * OpDataFmt when that parameter cannot be read. String output is converted to bytes. When
 * SessionPersistentManager reports the session as not persistent, the operation name and the data
 * are left in the context and the action returns 0; otherwise it returns the service's update
 * result. Format failures map to SaveOpDataAction001 and later failures to SaveOpDataAction002,
 * each returning -1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.base.session.SessionPersistentManager;
import com.obmerex.cte.services.synch.trandata.OperationDataService;

/**
 *
 * <p>Title: SaveOpDataAction</p>
 * <p>Description: 渠道保存当前流程操作数据</p>
 *
 */
public class SaveOpDataAction extends CTEAction {
	public int execute(Context context) throws Exception {
		String fmtName="";
		try{
			fmtName=(String) this.getParams().getValueAt("dataFormatName");
		}catch (Exception e){
			fmtName="OpDataFmt";
		}
		try{
			FormatElement pkElement = context.getFormat(fmtName);
			Object fmtData="";
			try{
				fmtData=pkElement.format(context);
				if(fmtData instanceof String){
					fmtData=((String)fmtData).getBytes();
				}
			}catch(Exception e){
				context.setValueAt("CTEException", new TranFailException("SaveOpDataAction001", "SaveOpDataAction.execute()",
						e.getMessage(),
						CTEConstance.getThrowableStackMsg(e),(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
				return -1;
			}
			//取SessionPersistentManager判断当前sessionid及opid的操作是否需要持久化
			if(!SessionPersistentManager.isSessionPersistent((String)context.getValueAt("dse_sessionId"),null)){
				//设置临时数据
				String operationId=(String)context.getValueAt("dse_operationName");
            	// On the non-persistent path, the operation name and the formatted data stay in
            	// the context under these fixed keys and nothing is written through the service.
            	context.setValueAt("dynamicOpId",operationId);//操作id
            	context.setValueAt("dynamicOpData",fmtData);            		
				return 0;
			}
			OperationDataService service = (OperationDataService) context.getService("OpDataService");
			String sessionId = (String)context.getValueAt("dse_sessionId");
			String operationId=(String)context.getValueAt("dse_operationName");
			// The cast to byte[] holds only if format returned bytes or a String; any other type
			// throws ClassCastException, which becomes SaveOpDataAction002.
			return service.updateOperationData(sessionId, (byte[])fmtData,fmtName,operationId);
		}catch(TranFailException te){
			context.setValueAt("CTEException",te);
			return -1;
		}catch(Exception e){
			context.setValueAt("CTEException", new TranFailException("SaveOpDataAction002", "SaveOpDataAction.execute()",
					e.getMessage(),
					CTEConstance.getThrowableStackMsg(e),(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
			return -1;
		}
	}
}
