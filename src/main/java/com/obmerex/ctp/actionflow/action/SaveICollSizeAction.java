/*
 * Writes the size of a named indexed collection into a context field as a fixed-width decimal
 * string padded with zeros. The iCollName, dataField and len parameters must all be set. Missing
 * parameters, a non-numeric len and any other failure are wrapped as SaveICollSizeAction001 and
 * return 1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.TranFailException;

/**
 *<p>Description: 将移一个接收发起报文过程中创建的下标元素的容器中元素个数保存到字段dataField</p>
 * 需要配置参数：
 * <p>iCollName:待统计大小的IndexedCollection名称</p>
 * <p>dataField:接收IndexedCollection大小的数据字段名/种</p>
 * <p>len:dataField长度：默认左不足部分补足0</p>
 */
public class SaveICollSizeAction extends CTEAction
{
	public int execute(Context ctx) throws Exception
	{
		try{
			String iCollName=getParamater("iCollName");
			String fieldName=getParamater("dataField");
			String lenStr=getParamater("len");
			if(iCollName==null || fieldName==null || lenStr==null)
				throw new Exception("iCollName of dataField paramater not set for SaveICollSizeAction");
			int len=Integer.parseInt(lenStr);
			IndexedCollection iColl=(IndexedCollection)ctx.getElementAt(iCollName);
			String sizeStr=String.valueOf(iColl.size());
			byte[] sizeBuf=new byte[len];
			for(int i=0;i<len;i++){
				sizeBuf[i]='0';
			}
			// The digits are right-aligned: with len 4 and size 7, the buffer 0000 becomes 0007.
			// If the size has more digits than len, the start index goes negative, arraycopy
			// throws, and the action returns 1.
			System.arraycopy(sizeStr.getBytes(), 0, sizeBuf, len-sizeStr.length(), sizeStr.length());
			ctx.setValueAt(fieldName, new String(sizeBuf));
			return 0;
		}catch (Exception e) {
			ctx.setValueAt("CTEException", new TranFailException("SaveICollSizeAction001", "SaveICollSizeAction.execute()", 
					e.getMessage(), 
					CTEConstance.getThrowableStackMsg(e),(String)ctx.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international")))); 
			return 1;
		}
	}

}
