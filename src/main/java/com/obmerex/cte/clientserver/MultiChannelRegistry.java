/*
 * Keeps one shared root registry that maps each channel type to its own registry instance, built
 * from the settings on first request. createMultiChannelRegistry reads the channel's settings
 * collection and instantiates the request handler and the response handlers or beans from their
 * class names. It stores any other entry as a plain value. The static lookups fetch the
 * per-channel instance from the root and ask it for a handler, a named bean, or the cookies and
 * runInSession flags. The root and the per-channel objects share this class but fill different
 * fields: the root fills only channelHandlers, while each channel instance fills the handler
 * fields and the value table.
 */
package com.obmerex.cte.clientserver;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CompoundedElement;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.KeyedCompoundedElement;
import com.obmerex.cte.base.session.CTESessionEstablishedException;

import java.util.Hashtable;

/**
 * 用于注册Channel的请求处理类。
 */
public class MultiChannelRegistry {
	private ChannelRequestHandler channelRequestHandler;
	/**
	 * Per-channel table from names to instantiated response handlers or beans; each
	 * responseHandler or presentationHandler setting entry replaces it whole.
	 */
	private Hashtable channelResponseHandler;
	/**
	 * Plain setting values of the channel, keyed by setting name, such as "cookies" or
	 * "runInSession".
	 */
	private Hashtable ht;
	/**
	 * Used on the root only: maps each channel type to that channel's MultiChannelRegistry.
	 */
	Hashtable channelHandlers = new Hashtable(1);
	/**
	 * The root instance that every static method reads; getInstance creates it on first use.
	 */
	static MultiChannelRegistry handlerRegistry = null;
	public MultiChannelRegistry() {
		ht = new Hashtable();
	}
private	ChannelResponseHandler getChannelResponseHandler() {
	// The "responseHandler" key wins, and a simple (non-compound) entry is always stored under it;
	// "presentationHandler" exists only as the name of a compound entry's child.
	ChannelResponseHandler handler = (ChannelResponseHandler) channelResponseHandler.get("responseHandler");
	if (handler==null)
		handler = (ChannelResponseHandler) channelResponseHandler.get("presentationHandler");
	return handler;
}
	/**
	 * 根据名字返回对应的结果类。
	 * @param beanName String
	 * @return com.obmerex.cte.clientserver.ChannelResponseBean
	 */
private	ChannelResponseBean getChannelResponseBean(String beanName) {
		ChannelResponseBean handlerClass = (ChannelResponseBean) channelResponseHandler.get(beanName);
	return handlerClass ;
}
	/**
			 * 根据名字，获得在通道的小配置文件中定义的相应类
			 * @param channelType String
			 * @param beanName String
			 * @return ChannelResponseBean
			 */
	public static ChannelResponseBean getChannelResponseBean(String channelType,String beanName) {
		MultiChannelRegistry channelhandler = handlerRegistry.getChannelRegistry(channelType);
		// The bean name is the child name given under a compound response entry in the settings.
		return channelhandler.getChannelResponseBean(beanName);
	}
	private ChannelRequestHandler getChannelRequestHandler() {
		return channelRequestHandler;
	}
	public static ChannelRequestHandler getChannelRequestHandler(String channelType)
		throws CTERegisteredHandlerException {
			MultiChannelRegistry rh = handlerRegistry.getChannelRegistry(channelType);
			ChannelRequestHandler handler = rh.getChannelRequestHandler();
			// Null here means the channel's settings had no requestHandler entry.
			if (handler==null)
			throw new CTERegisteredHandlerException(new StringBuffer()
					.append("Request Handler was not found in the server inifile ")
					.append(Configs.getIniFileName())
					.append(" for channel: ")
					.append(channelType).toString());
			
			return handler;
	}
	public Object getValueAt(String key) {
		return ht.get(key);
	}
	public void setChannelResponseHandler(Hashtable responseHandler) {
		this.channelResponseHandler = responseHandler;
	}
	public void setChannelRequestHandler(ChannelRequestHandler requestHandler) {
		this.channelRequestHandler = requestHandler;
	}
	public void setValueAt(String key, Object value) {
		ht.put(key, value);
	}
	public static MultiChannelRegistry getInstance() {
		// Not locked itself; createMultiChannelRegistry calls it while holding the class lock.
		if (handlerRegistry == null)
			handlerRegistry = new MultiChannelRegistry();
		return handlerRegistry;
	}
	public static void resetInstance() {
		handlerRegistry = null;
	}

	public MultiChannelRegistry getChannelRegistry(String channelType) {
		MultiChannelRegistry mr =
			(MultiChannelRegistry) channelHandlers.get(channelType);
		return mr;
	}
	public void setChannelHandler(String channelType, Object handler) {
		synchronized (channelHandlers) {
			channelHandlers.put(channelType, handler);
		}
	}
/**
 * Builds and registers the handlers of a channel type from the settings, if not yet registered.
 */
public static synchronized void createMultiChannelRegistry(final String channelType) throws CTEException {
      final String type = channelType;
      MultiChannelRegistry handlerregistry = MultiChannelRegistry.getInstance();
	try {
	MultiChannelRegistry channelhandler = handlerregistry.getChannelRegistry(type);
	if (channelhandler == null) {
		channelhandler = new MultiChannelRegistry();
		KeyedCollection kColl = null;
        try {
			// The "channelAdaptors." path is tried first; any exception there, such as a missing
			// element or a failed cast, falls back to "channelHandlers." for the same type, and a
			// second failure reaches the outer catch.
			kColl = (KeyedCollection)Configs.getSettings().getElementAt("channelAdaptors."+type); 	
        }
        catch (Exception eee) {
			kColl = (KeyedCollection)Configs.getSettings().getElementAt("channelHandlers."+type);
        }
		for (int i=0;i<kColl.size();i++) {
            DataElement handlerItem = kColl.getElementAt(i);
			// The entry name decides its role: requestHandler is instantiated by class name, the
			// two response names build the response table, and any other entry is kept as a raw
			// value.
			if (handlerItem.getName().equals("requestHandler")) {
			ChannelRequestHandler requesthandler =
						(ChannelRequestHandler) Class
						.forName((String) handlerItem.getValue())
						.newInstance();
					channelhandler.setChannelRequestHandler(requesthandler);
			} else if ((handlerItem.getName().equals("responseHandler"))||
			handlerItem.getName().equals("presentationHandler")){
				Hashtable handlerClasses = new Hashtable(1);
				// Each such entry makes a fresh table, so if both names appear, the later entry
				// replaces the earlier one.
				channelhandler.setChannelResponseHandler(handlerClasses);
				if (handlerItem instanceof CompoundedElement) {
				   KeyedCompoundedElement tmk = (KeyedCompoundedElement) handlerItem;
				   for (int j=0;j<tmk.size();j++) {
					   DataElement ef = tmk.getElementAt(j);
					   // Each child's value is a class name, and the new object is stored under
					   // the child's name; a bean receives the child's parameters before it is
					   // stored.
					   Object obj = Class.forName((String) ef.getValue()).newInstance();
					   if (obj instanceof ChannelResponseBean)
						((ChannelResponseBean) obj).setParameter(ef.getParameters());
					   handlerClasses.put(ef.getName(),obj);
				   }
				} else {
					Object obj = Class.forName((String) handlerItem.getValue()).newInstance();
					// A simple entry yields one object under "responseHandler", whichever of the
					// two setting names it used.
					handlerClasses.put("responseHandler",obj);}
			    }
			else {
			channelhandler.setValueAt(handlerItem.getName(), handlerItem.getValue());
			}
		}
		// registered only once all its handlers are loaded, so a failed load is tried again
		handlerregistry.setChannelHandler(type, channelhandler);
	}
	} catch (CTEException ee) {
	   // A CTEException passes through unchanged; any other failure, such as an unknown class
	   // name, is wrapped with its text.
	   throw ee;
	} catch (Exception e) {
	   throw new CTEException(new StringBuffer().append("Create Channel Handler Error:").append(e.toString()).toString());	
	}
}

	public static ChannelResponseHandler getChannelResponseHandler(String channelType)
		throws CTERegisteredHandlerException  {
			MultiChannelRegistry rh = handlerRegistry.getChannelRegistry(channelType);
			ChannelResponseHandler handler = rh.getChannelResponseHandler();
			if (handler==null)
				throw new CTERegisteredHandlerException(
					"A registered request handler was not found for a device of type: "
						+ channelType);
			return handler;
	
	} 
	/**
	 * @return boolean
	 */
	public static boolean usingCookie(String channelType) {
		boolean result = false;
		MultiChannelRegistry emr = getInstance();
		MultiChannelRegistry cr = emr.getChannelRegistry(channelType);
		// Only the exact string "true" enables cookies: "TRUE" or a missing value gives false.
		if (cr.getValueAt("cookies")!=null) {
			String cookies = (String) cr.getValueAt("cookies");
			result = cookies.equals("true");
		}
		return result;
	}
	/**
	 * @return boolean
	 */
	public static boolean runInSession(String channelType) throws CTESessionEstablishedException {
		// Defaults to true when unset; parsing ignores case, so "TRUE" gives true and any other
		// text gives false.
		boolean result = true;
		MultiChannelRegistry cr = handlerRegistry.getChannelRegistry(channelType);
		if (cr.getValueAt("runInSession")!=null) {
			String s = (String) cr.getValueAt("runInSession");
			result = new Boolean(s).booleanValue();
		}
		return result;
	}
}
