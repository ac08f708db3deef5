/*
 * Declares a servlet that inherits all behaviour from CSEstablishSessionServlet unchanged.
 */
package com.obmerex.cte.cs.servlet;

public class JavaEstablishSessionServlet extends CSEstablishSessionServlet {
}
