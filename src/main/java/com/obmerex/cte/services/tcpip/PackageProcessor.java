/*
 * Contract that handles one input package, given an output stream, and returns bytes.
 */
package com.obmerex.cte.services.tcpip;

import java.io.OutputStream;

public interface PackageProcessor
{
	public byte[] processNewPackage(byte[] inputPackage, OutputStream os) throws Exception;
}
