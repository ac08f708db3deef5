/*
 * Declares a servlet that inherits all behaviour from CSReqServlet unchanged.
 */
package com.obmerex.cte.cs.servlet;

public class SignOffServlet extends CSReqServlet {
}
