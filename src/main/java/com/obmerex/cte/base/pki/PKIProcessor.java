/*
 * Declares one method that takes data, a second string and a certificate, and returns an int.
 */
package com.obmerex.cte.base.pki;

public interface PKIProcessor{
	public int verifySignData(String data,String sanData,String cert);

	}
