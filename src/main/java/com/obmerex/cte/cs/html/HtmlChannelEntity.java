/*
 * Adapts a servlet request to the multi-channel entity. analyse copies every request parameter,
 * decoded, into the request business-data collection and makes sure a dse_pageId entry exists.
 * getRequestValue reads that collection and falls back to raw parameters and attributes.
 * queryChannelType maps the User-Agent header to a handler name and checks that the settings
 * register it, adding client details to the error otherwise.
 */
package com.obmerex.cte.cs.html;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.clientserver.CTEMultiChannelEntity;
import com.obmerex.cte.clientserver.CTERegisteredChannelTypeException;
import com.obmerex.cte.clientserver.ChannelAdaptor;
import com.obmerex.util.charset.Decode;

import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class HtmlChannelEntity extends CTEMultiChannelEntity {
	public HtmlChannelEntity(
		Object multiChannelRequest,
		Object multiChannelResponse,
		ChannelAdaptor channelAdaptor,
		int trxType)
		throws Exception {
		super(multiChannelRequest, multiChannelResponse, channelAdaptor, trxType);
	}
	
	/**
	 * Any exception from the collection lookup, not only a missing name, triggers the fallback:
	 * parameter first, then attribute, else null.
	 */
	public Object getRequestValue(String name) {
    		try {
    			return getRequestBizData().getValueAt(name);
        	} catch (Exception e) {
        		if (this.getChannelRequest()==null)return null;
        		String value = ((HttpServletRequest) this.getChannelRequest())
					.getParameter(name);
        		if (value==null)
        			value = (String)(((HttpServletRequest)this.getChannelRequest()).getAttribute(name));
			//value could be null
	    		return value;
        	}
	}
	
	public void analyse() throws CTEException {
		HttpServletRequest request = (HttpServletRequest) this.getChannelRequest();
		String encoding = "";
		KeyedCollection bizData = this.getRequestBizData();
		if (bizData == null) {
			bizData = new KeyedCollection();
			this.setChannelRequestBizData(bizData);
		}
		try {
			Enumeration enu = request.getParameterNames();
			while (enu.hasMoreElements()) {
				String key = (String) enu.nextElement();
				String[] values = request.getParameterValues(key);
				DataField dataField = new DataField();
				dataField.setName(key);
				// Each value is decoded in place before it is stored.
				for (int i = 0; i < values.length; i++) {
					values[i] = Decode.decode(values[i]);
				}
				if (values != null) {
					// A single value is stored as a String; several values are stored as the
					// array, except for keys in CTPKey.CSKeys, which keep only the first value.
					if (values.length == 1) {
						dataField.setValue(values[0]);
					} else {
						if (CTPKey.CSKeys.contains(key))
							dataField.setValue(values[0]);
						else
							dataField.setValue(values);
					}
				}
				bizData.addElement(dataField);
			}
			// Page id precedence: request attribute, then the next page id for the session, else
			// "1"; with no attribute and no dse_sessionId the field becomes "1".
			if (!bizData.isElementExist("dse_pageId")) {
				String page = (String)((HttpServletRequest) this.getChannelRequest()).getAttribute("dse_pageId");
				String pageId="1";
				if(page!=null){
					pageId=page;
				}else if(bizData.isElementExist("dse_sessionId")){
					pageId=RequestValidationServices.getNextPageId((String)bizData.getValueAt("dse_sessionId")); 
				}
				bizData.addDataField("dse_pageId", pageId);
			}
		} catch (CTEException ctee) {
			// CTEException passes through unchanged so its message is kept; anything else is
			// wrapped in one.
			throw ctee;
		} catch (Exception e) {
			throw new CTEException("CTEMultiChannelEntity.analyse() error,Exception: " + e.toString());
		}
	}
	
	/**
	 * @description:判断UserAgent类型，web,CS, wml
	 * @throws CTERegisteredChannelTypeException
	 */
	public String queryChannelType() throws CTERegisteredChannelTypeException {
		String channelHandlerName = "";
		HttpServletRequest httpRequest = (HttpServletRequest) this.getChannelRequest();
		String agent = httpRequest.getHeader("User-Agent");
		if (agent == null) {
			agent = "";
		}
		String userAgent = agent;
		// Order matters: only an exact "CSClient" means java, and any agent containing "Mozilla"
		// is html before later tests run. A missing header becomes "" and ends as wml, as does any
		// unmatched agent.
		if (userAgent.equals("CSClient")) {
			channelHandlerName = "java";
		} else if (userAgent.indexOf("Mozilla") > -1) {
			channelHandlerName = "html";
		} else if (userAgent.indexOf("MSIE") > -1){
			channelHandlerName = "html";
		} else if (userAgent.indexOf("Opera") > -1){
			channelHandlerName = "html";	
		} else if (userAgent.equals("XMLClient")){
			channelHandlerName = "xml";			
		}else if (userAgent.indexOf("KJava")!=-1) {
			channelHandlerName = "KJava";
		} else if(userAgent.indexOf("MIDP")!=-1){
			channelHandlerName = "KJava";
		}  
		else {
			channelHandlerName = "wml";
		}
		// The looked-up element is discarded; only whether a lookup throws matters, and the
		// exception is raised only when both the adaptor and handler entries are missing.
		try {
			// look up a channel adaptor
			Configs.getSettings().getElementAt("channelAdaptors." + channelHandlerName);
		} catch (Exception e) {
			try {
				// fall back to a channel handler
				Configs.getSettings().getElementAt("channelHandlers." + channelHandlerName);
			} catch (Exception ex) {
				throw new CTERegisteredChannelTypeException("Channel Handler was not found in server ini file " + Configs.getIniFileName() + " for user agent: " + userAgent + " and channel: " + channelHandlerName + ".Request Message[" + getClientInfo(httpRequest) + "]");
			}
		}
		return channelHandlerName;
	}

	/**
	 * Returns "ClientUser=..,ClientAddr=..,ClientHost=.." followed by ",key=value" for each
	 * comma-separated name in the reqKeyNames setting; for "a,b" with b absent it ends
	 * ",a=1,b=null". Failures are swallowed, so partial text may be returned.
	 */
	private String getClientInfo(HttpServletRequest req) {
		String info = "";

		try {
			String reqKeyNames = (String) Configs.getSettings().getValueAt("reqKeyNames");
			if (reqKeyNames != null) {
				StringTokenizer st = new StringTokenizer(reqKeyNames, ",");
				while (st.hasMoreElements()) {
					String key = (String) st.nextElement();
					String value = req.getParameter(key);
					info += "," + key + "=" + value;
				}
			}
		} catch (Exception e) {
		}

		try {
			info = "ClientUser=" + req.getRemoteUser() + ",ClientAddr=" + req.getRemoteAddr() + ",ClientHost=" + req.getRemoteHost() + info;
		} catch (Exception e) {
		}

		return info;
	}

}
