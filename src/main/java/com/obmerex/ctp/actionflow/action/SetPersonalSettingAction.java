/*
 * Stores a personal setting for a user through CPCustSettingsService. The GroupID, Logon_ID,
 * SettingName and DataField parameters each name a context key, and the values under those keys
 * are passed to setPersonalSettingValue. A blank parameter or blank context value skips the call
 * and returns 0. A non-zero service result gives 1. A TranFailException is stored as is, other
 * exceptions are wrapped, and both return -1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.personality.CPCustSettingsService;

public class SetPersonalSettingAction extends CTEAction{

    public int execute(Context context) throws Exception {

        try
        {
            CPCustSettingsService service =
                (CPCustSettingsService)context.getService("CPCustSettingsService");

            // A missing parameter that makes getValueAt throw goes to the general handler and
            // returns -1. This differs from a blank parameter, which returns 0.
            String dataField = (String)getParams().getValueAt("DataField");
            String settingNameField = (String)getParams().getValueAt("SettingName");
            String groupIDField = (String)getParams().getValueAt("GroupID");
            String logonIDField = (String)getParams().getValueAt("Logon_ID");

            if(dataField == null || dataField.trim().length() == 0
               || settingNameField == null
               || settingNameField.trim().length() == 0
               || groupIDField == null || groupIDField.trim().length() == 0
               || logonIDField == null
               || logonIDField.trim().length() == 0)
            {
                return 0;
            }

            String data = (String)context.getValueAt(dataField);
            String settingName = (String)context.getValueAt(settingNameField);
            String groupID = (String)context.getValueAt(groupIDField);
            String logonID = (String)context.getValueAt(logonIDField);

            // The action is optional: when any value is null or whitespace-only, it returns 0
            // without touching the service, just as it does for success.
            if(data == null || data.trim().length() == 0
               || settingName == null || settingName.trim().length() == 0
               || groupID == null || groupID.trim().length() == 0
               || logonID == null || logonID.trim().length() == 0)
            {
                return 0;
            }
            int retValue = service.setPersonalSettingValue(groupID,logonID,settingName,data);

            // The service's exact non-zero code is not kept; every non-zero result is reported as
            // 1.
            if(retValue != 0)
                return 1;
            else
                return 0;
        }catch(TranFailException e)
        {
            context.setValueAt("CTEException",e);
            return -1;
        }catch(Exception e)
        {
            context.setValueAt("CTEException", new TranFailException("SetPersonalSettingAction001","SetPersonalSettingAction.execute()","personality setting tranfail." + e.getMessage(),
                    CTEConstance.getThrowableStackMsg(e),(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));

            return -1;
        }
    }

}
