/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package com.obmerex.cte.services.dsr.base.pool;

public interface Message {

}
