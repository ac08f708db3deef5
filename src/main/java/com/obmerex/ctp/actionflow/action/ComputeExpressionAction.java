/*
 * Evaluates the expression in param exp with Arithmetic.compute, after replacing each parameter
 * name in it with that field's context value, and stores the result as text in the context field
 * named by param para.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.util.algorithm.Arithmetic;

public class ComputeExpressionAction extends CTEAction
{
	public int execute(Context context) throws Exception
	{
		KeyedCollection kc = getParams();

		try
		{			
			String para = (String) kc.getValueAt("para");
			String exp = (String) kc.getValueAt("exp");

			String tmp = "";
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < exp.length(); i++)
			{
				char c = exp.charAt(i);

				// A run of characters that are neither spaces nor what Arithmetic treats as
				// numbers or operators forms a name, and the next other character flushes it; with
				// amt holding 10.5, amt*2 becomes 10.5*2.
				if (isParameter(c))
				{
					sb.append(c);
					if (i != exp.length() - 1)
					{
						continue;
					}

					// A name at the very end has nothing after it, so a space is substituted to
					// flush it: a+b with a=1 and b=2 becomes "1+2 ".
					c = ' ';
				}

				String paraName = sb.toString();
				String paraValue = "";
				if (paraName.trim().equals(""))
				{
					// do nothing
				}
				else
				{
					paraValue = (String) context.getValueAt(paraName);
				}

				tmp = tmp + paraValue + c;
				sb = new StringBuffer();
			}

			context.setValueAt(para, String.valueOf(Arithmetic.compute(tmp)));

			return 0;

		}
		catch (Exception tempE)
		{
			context.setValueAt("CTEException", new TranFailException("ComputeExpressionAction001", "ComputeExpressionAction.execute()", "表达式求值错误."
					+ tempE.getMessage(), CTEConstance.getThrowableStackMsg(tempE)));

			return -1;
		}
	}

	/**
	 * 判断字符是否属于参数名
	 */
	private boolean isParameter(char c)
	{
		if (c != ' ' && !Arithmetic.isNumber(c) && !Arithmetic.isOperator(c))
		{
			return true;
		}
		
		return false;
	}

}
