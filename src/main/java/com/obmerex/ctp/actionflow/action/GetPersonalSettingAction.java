/*
 * Reads one personal setting for a group and logon ID from CPCustSettingsService and stores it in
 * the context. The four parameters are names of context fields. Blank parameters or blank field
 * values end the action with 0 and nothing written, a null from the service returns 1, and
 * exceptions store a TranFailException under CTEException and return -1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.personality.CPCustSettingsService;

public class GetPersonalSettingAction extends CTEAction {
	public int execute(Context context) throws Exception {
		try {
			
			// The service is looked up before any parameter is checked, so its absence fails the
			// action even when the blank-configuration check would have skipped the work.
			CPCustSettingsService service=(CPCustSettingsService)context.getService("CPCustSettingsService");
			
			String dataField = (String) getParams().getValueAt("DataField");

			String settingNameField = (String) getParams().getValueAt("SettingName");

			String groupIDField=(String) getParams().getValueAt("GroupID");

			String logonIDField=(String) getParams().getValueAt("Logon_ID");
			
            //空指针预防
            if ((dataField == null || dataField.trim().length() == 0) ||
                    (settingNameField == null || settingNameField.trim().length() == 0) ||
                    (groupIDField == null || groupIDField.trim().length() == 0)||
                    (logonIDField == null || logonIDField.trim().length() ==0)) {
                    return 0;
            }
		
			String settingName= (String)context.getValueAt(settingNameField);
			String groupID= (String)context.getValueAt(groupIDField);
			String logonID= (String)context.getValueAt(logonIDField);
			
			if((settingName!=null && settingName.trim().length() !=0 ) &&
				(groupID!=null && groupID.trim().length() !=0 ) &&
				(logonID!=null && logonID.trim().length() !=0 )){
				
				String getValue=service.getPersonalSettingValue(groupID,logonID,settingName);

				// A missing setting returns 1 without setting CTEException and leaves the data
				// field unchanged.
				if(getValue==null){
					return 1;
				}
				context.setValueAt(dataField,getValue);
			}
		} 
		catch (TranFailException e) {
			TranFailException tfe = new TranFailException(
					"GetPersonalSettingAction001", "GetPersonalSettingAction.execute()",
					"personality getting tranfail."+e.getMessage(), CTEConstance.getThrowableStackMsg(e),
					(String) (context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
			context.setValueAt("CTEException", tfe);
			return -1;
		}catch (Exception e) {
			TranFailException tfe = new TranFailException(
					"GetPersonalSettingAction002", "GetPersonalSettingAction.execute()",
					"personality getting error."+e.getMessage(), CTEConstance.getThrowableStackMsg(e),
					(String) (context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
			context.setValueAt("CTEException", tfe);
			return -1;
		}
		return 0;
	}
}
