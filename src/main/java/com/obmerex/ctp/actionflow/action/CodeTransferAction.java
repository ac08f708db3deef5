/*
 * Translates coded field values into display text and writes the text back over each field. The
 * action's params name the fields: keyedDataName lists fields held directly in the context, and
 * iCollName with indexedDataName names a list whose rows are translated field by field. Each
 * lookup key joins the transaction code, the field name and the current value. That key is tried
 * first in the shared table from CTEConstance, then in a per-net-type table cached in a static
 * map. On failure execute stores a TranFailException in the context under "CTEException" and
 * returns 1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.base.international.MessageResources;
import com.obmerex.cte.base.international.MessageResourcesFactory;
import com.obmerex.cte.base.session.MultiChannelSessionManager;

/**
 * 对于国际化传过来的字段转换的Action,支持公共的字段直接输入的方式和作为在一个明细中出现的列表的字段
 * 配置的名称为
 *   普通字段 keyedDataName
 *   列表字段 iCollName 
 *   竖线分隔 indexedDataName
 */

public class CodeTransferAction extends CTEAction
{
	public int execute(Context context) throws Exception
	{
		try
		{
			String keyedDataName = null;
			String iCollName = null;
			String indexedDataName = null;

			try
			{
				// Each param is read in its own try block, so a missing param or a blank value
				// just leaves that name null and only the configured parts run.
				iCollName = (String) (this.getParams()).getValueAt("iCollName");

				if (iCollName.trim().length() == 0)
				{
					iCollName = null;
				}
			}
			catch (Exception tempE)
			{
			}

			try
			{
				keyedDataName = (String) (this.getParams()).getValueAt("keyedDataName");

				if (keyedDataName.trim().length() == 0)
				{
					keyedDataName = null;
				}
			}
			catch (Exception tempE)
			{
			}

			try
			{
				indexedDataName = (String) (this.getParams()).getValueAt("indexedDataName");

				if (indexedDataName.trim().length() == 0)
				{
					indexedDataName = null;
				}
			}
			catch (Exception tempE)
			{
			}

			// With nothing configured there is nothing to translate, and the action still reports
			// success.
			if (iCollName == null && keyedDataName == null && indexedDataName == null)
			{
				return 0;
			}

			// List translation needs both the list name and its field names; either one alone is
			// ignored.
			if (iCollName != null && indexedDataName != null)
			{
				this.transferIndexedColl(context, iCollName, indexedDataName);
			}

			if (keyedDataName != null)
			{
				this.transferKeyedColl(context, keyedDataName);
			}

			return 0;
		}
		catch (Exception tempE)
		{
			// The exception is not rethrown; it is recorded in the context together with the
			// current language value, and the method returns 1.
			context.setValueAt("CTEException", new TranFailException("CodeTransferOp001", "CodeTransferOp.execute()", "code tran error!",
					CTEConstance.getThrowableStackMsg(tempE), (String) context.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"))));
		}

		return 1;
	}

	/**
	 * 转换一个IndexedCollection iCollString: 列表名称 indexString:
	 * 以|分隔的字段名
	 */
	public int transferIndexedColl(Context context, String iCollString, String indexString) throws Exception
	{
		try
		{
			// 构造索引域名称指针数组
			String[] dataNames = new String[50]; // 最多只有50个域名

			int idx = 0;
			int idx2 = 0;
			int count = 0;

			// Splits indexString on "|", so "status|type" gives dataNames {"status","type"} and
			// count 2. An empty string yields one empty name. The loop stops at 50 names, and any
			// text after the 50th separator is ignored.
			do
			{
				idx2 = indexString.indexOf("|", idx);
				if (idx2 == -1)
				{
					dataNames[count++] = indexString.substring(idx);
					break;
				}

				dataNames[count++] = indexString.substring(idx, idx2);
				idx = idx2 + 1;
			}
			while (count < 50);

			IndexedCollection iColl = null;

			try
			{
				// The list is looked up in the current context first; if that throws, it is taken
				// from the session context found through the sessionId key.
				KeyedCollection kColl = context.getKeyedCollection();

				iColl = (IndexedCollection) kColl.getElementAt(iCollString);
			}
			catch (Exception e1)
			{
				Context sessCtx = MultiChannelSessionManager.getCurrentContextForSession((String) context.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.sessionId")));

				iColl = (IndexedCollection) sessCtx.getElementAt(iCollString);
			}

			String tranCode = (String) context.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.tranCode"));
			String cnEn = (String) context.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"));

			for (int i = 0; i < iColl.size(); i++)
			{
				KeyedCollection aKColl = (KeyedCollection) iColl.getElementAt(i);

				for (int j = 0; j < count; j++)
				{
					// For example, tranCode "T01", field "status" and value "1" build the key
					// "T01-status-1".
					String tranFieldName = tranCode + "-" + dataNames[j] + "-" + aKColl.getValueAt(dataNames[j]);
					String tranValue = CTEConstance.getResourceTableCodeTran().getMessage(CTEConstance.getDefaultLocale(cnEn), tranFieldName);

					// An empty or null answer from the shared table falls back to the net-type
					// table. A null from that table becomes "", so the field is overwritten even
					// when no translation exists.
					if (tranValue == null || tranValue.trim().length() == 0)
					{
						tranValue = this.getResourceTableCodeTran(context).getMessage(CTEConstance.getDefaultLocale(cnEn), tranFieldName);
					}

					if (tranValue == null)
					{
						tranValue = "";
					}
					aKColl.setValueAt(dataNames[j], tranValue);
				}
			}

			return 0;
		}
		catch (Exception tempE)
		{
			throw tempE;
		}
	}

	/**
	 * Splits aString on "|" the same way as the list version, with the same 50-name limit. It then
	 * translates each named field held directly in the context and writes the result back there,
	 * using the same two-table lookup and the same empty-string default.
	 */
	public int transferKeyedColl(Context context, String aString) throws Exception
	{
		try
		{
			String[] dataNames = new String[50]; // 最多只有50个域名

			int idx = 0;
			int idx2 = 0;
			int count = 0;

			do
			{
				idx2 = aString.indexOf("|", idx);
				if (idx2 == -1)
				{
					dataNames[count++] = aString.substring(idx);
					break;
				}

				dataNames[count++] = aString.substring(idx, idx2);
				idx = idx2 + 1;
			}
			while (count < 50);

			String tranCode = (String) context.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.tranCode"));
			String cnEn = (String) context.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"));

			for (int j = 0; j < count; j++)
			{
				String tranFieldName = tranCode + "-" + dataNames[j] + "-" + context.getValueAt(dataNames[j]);
				String tranValue = CTEConstance.getResourceTableCodeTran().getMessage(CTEConstance.getDefaultLocale(cnEn), tranFieldName);

				if (tranValue == null || tranValue.trim().length() == 0)
				{
					tranValue = this.getResourceTableCodeTran(context).getMessage(CTEConstance.getDefaultLocale(cnEn), tranFieldName);
				}

				if (tranValue == null)
				{
					tranValue = "";
				}
				context.setValueAt(dataNames[j], tranValue);
			}

			return 0;
		}
		catch (Exception tempE)
		{
			throw tempE;
		}
	}

	/**
	 * 取得对应的TranCode转换表
	 */
	private static java.util.Hashtable codeMapTables = new java.util.Hashtable();

	public MessageResources getResourceTableCodeTran(Context context)
	{
		String netType = "";
		String proName = "appCodeTran";

		try
		{
			// A missing netType leaves it as "", which selects the plain settings key.
			netType = (String) context.getValueAt("netType");
		}
		catch (Exception e)
		{
		}

		try
		{
			if (netType == null)
			{
				netType = "";
			}

			// The settings key is "sessionCfg.appCodeTran" followed by the net type, so netType
			// "web" reads "sessionCfg.appCodeTranweb". If the read throws, proName keeps
			// "appCodeTran".
			proName = (String) Configs.getSettings().getValueAt("sessionCfg.appCodeTran" + netType);
		}
		catch (Exception e)
		{
		}

		// one table per net type: the settings may name another table for each
		MessageResources codeMapTable = (MessageResources) codeMapTables.get(proName);
		// Each table name is built once and then kept in the static map, which is shared by every
		// instance of the action.
		if (codeMapTable == null)
		{
			codeMapTable = MessageResourcesFactory.createFactory().createResources(proName);
			codeMapTables.put(proName, codeMapTable);
		}
		return codeMapTable;
	}

}
