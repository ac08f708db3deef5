/*
 * Pool limits in counts and milliseconds; the ConnectionPool setters reject maxima above the MAX
 * value and values below the MIN ones.
 */
package com.obmerex.cte.services.dsr.base.pool;

public final class ConnectionPoolConstant {
	
	public static final int MAX_CONNECTION_NUM = 255;
	public static final int DEFAULT_CHECK_INTERVAL = 120000;
	public static final int DEFAULT_MAX_FREE_TIME = 300000;
	public static final int MIN_CONNECTION_NUM = 1;
	public static final int MIN_CHECK_INTERVAL = 1000;
	public static final int MIN_FREE_TIME = 10000;

}
