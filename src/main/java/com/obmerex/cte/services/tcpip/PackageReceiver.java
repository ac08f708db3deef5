/*
 * Callback contract given a new package's bytes together with an output stream.
 */
package com.obmerex.cte.services.tcpip;

import java.io.OutputStream;

public interface PackageReceiver
{
	public void newPackageReceived(byte[] bNew, OutputStream os) throws Exception;
}
