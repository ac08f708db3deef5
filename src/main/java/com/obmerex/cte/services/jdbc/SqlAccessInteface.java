/*
 * Contract for running one SQL request, passed as any object.
 */
package com.obmerex.cte.services.jdbc;

import com.obmerex.cte.base.TranFailException;

public interface SqlAccessInteface
{
	public void executeSQL(Object sql) throws TranFailException, Exception;
}
