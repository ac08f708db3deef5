/*
 * Declares a callback that receives a CSSessionTimeoutEvent through its single handler method.
 */
package com.obmerex.cte.base.session;

public interface CSSessionTimeoutListener{

	public void handleCSSessionTimeoutEvent(CSSessionTimeoutEvent csEvent);


}
