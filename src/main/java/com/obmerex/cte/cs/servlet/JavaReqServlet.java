/*
 * Supplies Java-client channel entities to the inherited request handling, built from the request,
 * the response, this servlet and the transaction type.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.cs.java.JavaChannelEntity;

public class JavaReqServlet extends com.obmerex.cte.cs.servlet.CSReqServlet {

	public ChannelEntity createChannelEntity(Object request, Object response, int transactionType) throws Exception {
		return new JavaChannelEntity(request, response, this, transactionType);

	}
}
