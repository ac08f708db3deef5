/*
 * Drops the first element of the indexed collection named by the iCollName parameter. A null or
 * empty collection is left alone, and the action still returns 0. Any exception, such as the
 * element not being an IndexedCollection, is wrapped as RemoveIColl0ElementAction001 and returns
 * 1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.TranFailException;

/**
 * <p>Title: RemoveIColl0ElementAction</p>
 *<p>Description: 将移一个接收发起报文过程中创建的下标元素的容器中的第一个元素删除，回应报文处理时，去除其中的冗余元素</p>
 * 
 */
public class RemoveIColl0ElementAction extends CTEAction
{
	public int execute(Context context) throws Exception
	{
		try
		{
			String iCollName = (String)this.getParams().getValueAt("iCollName");
			IndexedCollection iColl = (IndexedCollection)context.getElementAt(iCollName);
			if(iColl != null){
				// Only index 0 is removed, so each run shortens the collection by at most one
				// element and the later elements shift down.
				if(iColl.getSize()>0) iColl.removeElementAt(0);
			}
			return 0;
		}catch(Exception e){
			context.setValueAt("CTEException", new TranFailException("RemoveIColl0ElementAction001", "RemoveIColl0ElementAction.execute()", 
					e.getMessage(), 
					CTEConstance.getThrowableStackMsg(e),(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international")))); 
			return 1;
		}
	}

}
