/*
 * Authentication hook whose authenticate method accepts every request by returning true without
 * reading it.
 */
package com.obmerex.ctp.portal.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BasicCredentialsProvider {
	
	public boolean authenticate(HttpServletRequest request, HttpServletResponse response) {	
		return true;
	}
		
}
