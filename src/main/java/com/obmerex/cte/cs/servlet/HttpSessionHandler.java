/*
 * Declares an empty class with no fields or methods in this package.
 */
package com.obmerex.cte.cs.servlet;

public class HttpSessionHandler {
}
