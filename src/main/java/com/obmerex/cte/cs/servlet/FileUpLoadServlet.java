/*
 * Admits upload requests based on per-type configuration and a running count, runs the configured
 * handler class, and copies its fields and first file path into the request business data. The
 * type comes from the query string, the "fileType" attribute or "others", and fileUpLoadCfg.<type>
 * supplies maxContentLenth in kilobytes, paraNum as the parallel limit, and the processor class. A
 * rejected request is still parsed in error mode so its fields reach the business data, and the
 * rejection is thrown afterwards. createChannelEntity builds the HtmlChannelEntity, runs
 * parseRequestData and reports failures through handleException before rethrowing.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.clientserver.CTEMultiChannelEntity;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.cs.html.HtmlChannelEntity;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * FileUpLoadServlet 主要是对上传请求进行控制和处理
 * <P>
 */

public class FileUpLoadServlet extends CSReqServlet {

	/**
	 * Upload type to number of uploads of that type in progress, shared by all requests through
	 * this servlet instance.
	 */
	public Hashtable hTable = new Hashtable(3);

	public void parseRequestData(ChannelEntity channelEntity) throws Exception {
		boolean isLock = false;
		String proceType = null;
		Exception oe=null;
		int maxL = -1;
		try {
			HttpServletRequest httpServletRequest = (HttpServletRequest) channelEntity
					.getChannelRequest();
			proceType = httpServletRequest.getQueryString();
			if (proceType == null || proceType.trim().length() == 0)
				proceType = (String) httpServletRequest
						.getAttribute("fileType");

			if(proceType == null || proceType.trim().length() == 0)
				proceType = "others";
	
			DataElement tmpEl = Configs.getSettings().getElement("fileUpLoadCfg."+proceType);

			// maxContentLenth is in kilobytes: "100" gives 102400 bytes. Going over only records
			// the error; the body is still read in error mode.
			long maxContent = 1024l * Long.valueOf((String)tmpEl.getParameters().get("maxContentLenth"));		
			if (httpServletRequest.getContentLength() > maxContent){
				oe = new TranFailException(
					"FileUpload-ERR-00002",
					"FileUploadServlet.parseRequestData()",
					"file content bytes "+httpServletRequest.getContentLength()+" exceed max limited length "+maxContent,
					"");			
			}
						
			// 0 forbids uploads of this type; a negative value skips the count and so sets no
			// limit.
			maxL = Integer.valueOf((String)tmpEl.getParameters().get("paraNum"));
			
			if (maxL == 0)
				oe = 
					new TranFailException(
					"FileUpload-ERR-00001",
					"FileUploadServlet.parseRequestData()",
					"file upload operation unallowed!",
					"");
			else if (maxL > 0) {
				// Check and increment happen under one lock. Example: paraNum 2 with 2 running
				// rejects the third request, reporting vi as 2.
				synchronized (hTable) {
					if (hTable.get(proceType) == null) {
						hTable.put(proceType, new Integer(1));

						isLock = true;
					} else {
						int vi = ((Integer) hTable.get(proceType)).intValue();
						if (vi < maxL) {
							hTable.put(proceType, new Integer(vi + 1));
							isLock = true;
						} else
							oe = new TranFailException(
									"FileUpload-ERR-00003",
									"FileUploadServlet.parseRequestData()",
									"file upload instance "+vi+" exceed max parallel nums "+maxL,
									"");
					}

				}
			}

			String tmpprc = (String) tmpEl.getParameters().get("processor");
			FileUpLoadHandler fileUpLoadHandler = (FileUpLoadHandler) Class
					.forName(tmpprc).newInstance();
			String string1 = "";
			// A rejection found earlier takes precedence over an exception from the handler.
			try{
				if(oe == null)
					fileUpLoadHandler.processHttpRequest(httpServletRequest);
				else
					fileUpLoadHandler.processHttpRequestAsErr(httpServletRequest);
			}catch(Exception eee){
				if(oe == null)
					oe = eee;
			}
			KeyedCollection keyedCollection = channelEntity
					.getRequestBizData();
			if (keyedCollection == null) {
				keyedCollection = new KeyedCollection();
				((CTEMultiChannelEntity) channelEntity)
						.setChannelRequestBizData(keyedCollection);
			}
			
			
			//添加请求参数，并设置会话ID和网络类型
			Hashtable parameters = fileUpLoadHandler.getParameters();
			Enumeration enumeration = parameters.keys();
			while (enumeration.hasMoreElements()) {
				string1 = (String) enumeration.nextElement();
				Object string2 = fileUpLoadHandler.getParameter(string1);
				// A value may be a String or a String[] for a repeated field.
				keyedCollection.addElement(new DataElement(string1, string2));
			}
			httpServletRequest.setAttribute("dse_sessionId", parameters.get("dse_sessionId"));
			httpServletRequest.setAttribute("netType", parameters.get("netType"));
			
			Vector files = fileUpLoadHandler.getFiles();
			if (files.size() > 0) {
				// Only the first uploaded file's path is passed on.
				keyedCollection.addElement("fileName", (String) files
						.elementAt(0));
			}	
			if(oe != null){
				throw oe;
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			// isLock is true only when this call took a slot, so rejected calls leave the count
			// alone.
			if (isLock) {
				synchronized (hTable) {
					int vi = ((Integer) hTable.get(proceType)).intValue();
					hTable.put(proceType, new Integer(vi - 1));
				}
			}
		}
	}

	public ChannelEntity createChannelEntity(Object httpservletrequest,
			Object httpservletresponse, int trxType) throws Exception {
		ChannelEntity ent = new HtmlChannelEntity(httpservletrequest,
				httpservletresponse, this, trxType);
		try {
			parseRequestData(ent);
		} catch (Exception e) {
			//上传被拒绝时, 由频道回复错误页面(service 拿不到 ent)
			handleException(ent, e);
			// handleException runs first so the channel sends the error page, as service never
			// receives ent.
			throw e;
		}
		return ent;
	}
}
