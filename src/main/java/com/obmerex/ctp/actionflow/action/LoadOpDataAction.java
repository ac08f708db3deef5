/*
 * Restores saved operation data into the context by unformatting it with the format named by
 * dataFormatName, or OpDataFmt when that lookup throws. For a session that is not persistent, the
 * data must already be in the context as dynamicOpData, tagged by dynamicOpId with the current
 * operation name. For a persistent session it is loaded from OpDataService by session and
 * operation. It returns 0 once data is unpacked and -1 otherwise, storing a TranFailException
 * under CTEException.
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

public class LoadOpDataAction extends CTEAction
{
	public int execute(Context context) throws Exception
	{
		String fmtName = "";

		try
		{
			fmtName = (String) getParams().getValueAt("dataFormatName");
		}
		catch (Exception e)
		{
			fmtName = "OpDataFmt";
		}
		try
		{
			FormatElement pkElement = context.getFormat(fmtName);

			String sessionId = (String) context.getValueAt("dse_sessionId");
			String operationId = (String) context.getValueAt("dse_operationName");
			boolean isLongSession;
			isLongSession = SessionPersistentManager.isSessionPersistent((String) context.getValueAt("dse_sessionId"), null);
			// A matching id with data unpacks and returns at once; an operation mismatch is
			// reported as LoadOpDataAction001 before a missing payload, which is
			// LoadOpDataAction005.
			if (!isLongSession)
			{
				String opId = (String) context.getValueAt("dynamicOpId");
				Object opData = context.getValueAt("dynamicOpData");
				if (opId.equals(operationId) && opData != null)
				{
					pkElement.unformat(opData, context);
					return 0;
				}
				if (!opId.equals(operationId))
				{
					throw new TranFailException("LoadOpDataAction001",
							"LoadOpDataAction.execute()",
							"operation name in session " + opId +
							" not the same operation " + operationId,
							"operation name in session " + opId +
							" not the same operation " + operationId
							);
				}
				throw new TranFailException("LoadOpDataAction005",
						"LoadOpDataAction.execute()",
						"dynamic Data is null",
						"dynamic opData is null"
			);
			}
			
			Object fmtData = "";
			OperationDataService service = (OperationDataService) context.getService("OpDataService");
			fmtData = service.loadOperationData(sessionId, operationId);
			// A null result from the service is reported as LoadOpDataAction002 instead of being
			// unpacked.
			if (fmtData != null)
			{
				pkElement.unformat(fmtData, context);
			}
			else
			{
				throw new TranFailException("LoadOpDataAction002",
						"LoadOpDataAction.execute()",
						"fmtData is null",
						"fmtData is null"
				);
			}
			return 0;
		}
		catch (TranFailException te)
		{
			context.setValueAt("CTEException", te);
			return -1;
		}
		catch (Exception e)
		{
			context.setValueAt("CTEException", new TranFailException(
					"LoadOpDataAction004",
					this.getClass().getName() + ".execute()",
					e.toString(),
					CTEConstance.getThrowableStackMsg(e),
					(String) context.getValueAt( (String) Configs.getSettings().getValueAt("CTPKey.international"))
			));
			return -1;
		}
	}
}
