package com.obmerex.cte.cs.servlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Contract for upload parsers. Form fields go into the parameters Hashtable and the names of saved
 * files go into the files Vector.
 */
public interface FileUpLoadHandler
{
	public void processHttpRequest(HttpServletRequest request) throws Exception;
	//process request,put parameters into parameters Hashtable and save files,
	// put names into files Vector
	public void processHttpRequestAsErr(HttpServletRequest request)
			throws Exception;
	//just discard request data

	public Vector getFiles();
	//if return size==0 no files is uploaded,if >0 the fist element is just the
	//last uploaded file
	//users should get name and delete it after corresponding operation
	public Hashtable getParameters();

	public Object getParameter(String paraName);
}
