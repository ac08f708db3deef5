/*
 * Contract deciding, from raw input bytes, whether they form a target package.
 */
package com.obmerex.cte.services.tcpip;

public interface PackageIdentifier
{
	public boolean isTargetPackage(byte[] inputBytes);

}
