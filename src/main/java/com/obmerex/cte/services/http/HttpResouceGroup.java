/*
 * Groups HTTP communication services loaded from configuration and hands out one service per
 * request in round-robin order, capping each member at a number of concurrent requests.
 * persistentFrom reads the group's proxy, timeout, header and limit attributes, and addElement
 * collects the member services that getResouce cycles through. sendAndWait picks a member and
 * delegates the send to it, passing the group so the member can use the group's settings. A
 * background heart-check thread started by start() periodically probes members marked unavailable
 * and marks them available again once a probe succeeds. That thread ends itself when a pass finds
 * no failing member, or when terminate() interrupts it.
 */
package com.obmerex.cte.services.http;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.JavaExtensions;
import com.obmerex.cte.base.PersistentObject;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *   该类代表一个通过Http协议通信的资源组.<br>
 *   1、代表一组通过Http协议得到的资源.<br>
 *   2、通过该类设定通信代理.<br>
 */
public class HttpResouceGroup extends Service
{

    /**
     * Member services in insertion order; getResouce and heartCheck cast every entry to
     * HttpCommService, so only such services should be added.
     */
    private Vector vResouce = new Vector(1);

    /**
     * Proxy host and port; the port stays -1 when unset or when the configured value is not an
     * integer.
     */
    public String reqProxyIP = null;
    public int reqProxyPort = -1;
    public String reqMethod = "POST";
    
    public String useProxyAuthor = null;
    public String proxyUserName = null;
    public String proxyUserPass = null;

    /**
     * 与服务端建立socket链接的超时时间,毫秒
     */
    public int connectTimeout = 4000;

    /**
     * 从服务端读报文的超时时间,毫秒
     */
    public int soTimeout = 3000;
    /**
     * ture,不延迟发送
     */
    public boolean soNodelay = true; //是否不延迟发送


    /**
     * Header parameter strings split from the pipe-separated headParams attribute; null until that
     * attribute is present.
     */
    Vector headParam = null; // 报文头参数

    /**
     * Round-robin cursor holding the index getResouce tries next; it wraps to 0, so it stays
     * within 0..size-1.
     */
    private int count = 0;

   /**
     * 默认的group重获取,心跳检查循环
     * 毫秒
     */
    public int heartInteval = 300000;
    /**
     * Current heart-check thread, or null when none is running; start() creates one only when this
     * is null, and both terminate() and a successful check reset it, so a later start() can launch
     * a new one.
     */
    Thread heartThread = null;

    /**
     * 最大并发数
     */
    int MAX_REQ = 10;
    
	  /**
   * ture,表示使用负载平衡方案
   */
    public boolean balance=false; 


    /**
     * HttpResouceGroup的固定心跳检查线程
     */
    public class HeartTest implements Runnable
    {
        int checkInteval = 300000;
        HttpResouceGroup group = null;

        public HeartTest(HttpResouceGroup resouceGroup, int inteval)
        {
            group = resouceGroup;
            checkInteval = inteval;
        }

        /**
         * Sleeps first, so the first check runs one full interval after start. A true result from
         * heartCheck means no probed member failed, so the loop interrupts and clears the
         * enclosing group's thread reference and exits. An interrupt during the sleep, as sent by
         * terminate, also ends the loop, while any other exception is traced and the loop
         * continues.
         */
        public void run()
        {
            System.out.println(
                "Heart check thread for HttpResouceGroup "
                    + group.getID()
                    + " is running.....");
            
            while (true)
            {               
                try
                {
                    Thread.sleep(checkInteval);                	                	
                    if( group.heartCheck() )
                    {
                    	try
                        {                        	
                            // heartThread here is the enclosing group's field; the break that
                            // follows ends the loop whether or not this succeeds.
                            heartThread.interrupt();		
                            heartThread = null;
                            System.out.println(
                                "Heart check thread for HttpResouceGroup "
                                    + group.getID()
                                    + " is stopped.");
                        }
                        catch (Exception e)
                        {

                        }                    	
                    	break;                    	
                    }	
                    
                }
                catch (InterruptedException ie)
                {
                    break;
                }
                catch (Exception ee)
                {
                    Trace.trace(
                        "Http resouce Group heart check error!");
                }
                
            }

        }
    }

    public HttpResouceGroup()
    {

    }

    public HttpResouceGroup(String name)
    {
        super(name);
    }

    /**
     * Reads the group's settings from the XML element's attributes after the base class has read
     * its own; unknown attributes are ignored, and a value that fails to parse leaves the field at
     * its current value.
     */
    public Object persistentFrom(org.w3c.dom.Node aNode)
        throws com.obmerex.cte.base.CTEException
    {
        super.persistentFrom(aNode);
        NamedNodeMap attrMap = aNode.getAttributes();
        int len = attrMap.getLength();
        for (int i = 0; i < len; i++)
        {

            Node tmpNode = attrMap.item(i);
            String nodeName = tmpNode.getNodeName().trim();
            String nodeValue = tmpNode.getNodeValue();
            if (nodeName.equals("reqMethod"))
            {
                reqMethod = nodeValue;
            }
            else if (nodeName.equals("reqProxyIP"))
            {
                reqProxyIP = nodeValue;
            }
            else if (nodeName.equals("reqProxyPort"))
            {
                try
                {
                    // A non-numeric port is swallowed, leaving reqProxyPort at -1 unless it was
                    // set earlier.
                    reqProxyPort = (new Integer(nodeValue)).intValue();
                }
                catch (Exception e)
                {
                }
            }
            else if (nodeName.equals("useProxyAuthor"))
            {
                useProxyAuthor = nodeValue;
            }
            else if (nodeName.equals("proxyUserName"))
            {
                proxyUserName = nodeValue;
            }
            else if (nodeName.equals("proxyUserPass"))
            {
                proxyUserPass = nodeValue;
            }
            else if (nodeName.equals("connectTimeout"))
            {
                try
                {
                    connectTimeout = Integer.parseInt(nodeValue);
                    // Zero or negative values fall back to 400 ms rather than the 4000 ms field
                    // default; e.g. connectTimeout="0" yields 400.
                    if (connectTimeout <= 0)
                    {
                        connectTimeout = 400;
                    }
                }
                catch (Exception Ex)
                {
                }
            }
            else if (nodeName.equals("soTimeout"))
            {
                try
                {
                    soTimeout = Integer.parseInt(nodeValue);
                    // Likewise a non-positive soTimeout becomes 300 ms, not the 3000 ms default.
                    if (soTimeout <= 0)
                    {
                        soTimeout = 300;
                    }
                }
                catch (Exception Ex)
                {
                }
            } else if (nodeName.equals("soNodelay")) {
                try {
                    // Any value other than a case-insensitive "true" turns the no-delay option
                    // off.
                    soNodelay = nodeValue.equalsIgnoreCase("true");
                }
                catch (Exception Ex) {
                }
            }
            else if (nodeName.equals("headParams"))
            {
                try
                {
                    if (nodeValue != null)
                    {
                        // Each headParams attribute replaces the list; "a|b|c" gives three entries
                        // a, b, c, and StringTokenizer drops empty segments between adjacent
                        // pipes.
                        headParam = new Vector();
                        StringTokenizer toker =
                            new StringTokenizer(nodeValue, "|");
                        while (toker.hasMoreElements())
                        {
                            String params = (String) toker.nextElement();
                            headParam.addElement(params);
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
            else if (nodeName.equals("size"))
            {
                try
                {
                    // The size attribute sets the per-member concurrent request cap that
                    // getResouce checks.
                    MAX_REQ = Integer.parseInt(nodeValue);
                }
                catch (Exception e)
                {
                }
            }
            else if (nodeName.equals("heartInteval"))
            {
                try
                {
                    heartInteval = Integer.parseInt(nodeValue);
                }
                catch (Exception e)
                {
                }
            }
            else if (nodeName.equals("balance") ) {
                try {
                    balance =  nodeValue.equalsIgnoreCase("true");
                }
                catch (Exception Ex) {
                }
            }            
        }
        // Returns the group itself as the loaded object.
        return this;
    }

    public void addElement(PersistentObject element)
    {
        if (element != null)
        {
            vResouce.addElement(element);
        }
    }

    /**
     * Synchronized so concurrent callers see a consistent cursor and per-member count. Starting
     * from the cursor, it walks the members at most once around: each candidate advances the
     * cursor, and the first member that is marked available and below MAX_REQ has its curConn
     * raised and is returned. With three members and count=1 it tries indices 1, 2, 0; after index
     * 0 the cursor is back at 1, equal to the saved start, so it throws.
     */
    public synchronized HttpCommService getResouce() throws CTEException
    {
        int cnt = count;
        	while (true)
        	{
	            HttpCommService srv =
	                (HttpCommService) vResouce.elementAt(count++);
	            // Wrapping right after the increment makes the next call start at index 0 once the
	            // last member has been taken.
	            if (count >= vResouce.size())
	            {
	                count = 0;
	            }
	            if (srv.isRight)
	            {
	                if (srv.curConn < MAX_REQ)
	                {
	                    srv.curConn++;
	                    return srv;
	                }
	                else
	                {
	                    Trace.trace(
	                        "",
	                        "H,M,L",
	                        "D,I,W,E,S,T",
	                        "",
	                        "Http Service "
	                            + srv.getID()
	                            + "["
	                            + srv.httpURL
	                            + "] Connection up to limit:"
	                            + srv.curConn);
	                }
	            }
	            else
	            {
	                Trace.trace(
	                    "",
	                    "H,M,L",
	                    "D,I,W,E,S,T",
	                    "",
	                    "Http Service "
	                        + srv.getID()
	                        + "["
	                        + srv.httpURL
	                        + "] not available!");
	            }
	            // The cursor returning to its starting value means every member was tried in this
	            // call without success.
	            if (count == cnt)
	            {
	                throw new CTEException(
	                    "Http comm service in group "
	                        + getID()
	                        + " all not available!,please check network!");
	            }
        	}
        
    }

    /**
     * @param msg 发送报文
     * @param connectTimeout 与服务端建立socket链接的超时 毫秒
     * @param soTimeout 从服务端读报文的超时时间 毫秒
     * @return 返回报文
     * @throws CTEException
     */
    public String sendAndWait(
        String msg,
        int connectTimeout,
        int soTimeout,
        Object dataColl)
        throws CTEException
    {
        // A value of -1 for either timeout means use the group's configured value; any other
        // value, including 0, is passed through as given.
        if (connectTimeout == -1)
        {
        	connectTimeout = this.connectTimeout;
        }

        if (soTimeout == -1)
        {
            soTimeout = this.soTimeout;
        }

        // The chosen member performs the exchange and receives this group, so it can read
        // group-level settings such as the header parameters.
        return getResouce().sendAndWait(
            this,
            msg,
            connectTimeout,
            soTimeout,
            dataColl);
    }

    public Vector getHeadParams()
    {
        return headParam;
    }

    /**
     * Builds an XML-like element from the group's attributes, followed by each member's own
     * toString, using the attribute names persistentFrom reads.
     */
    public String toString()
    {
        String ret = "<HttpResouceGroup";
        ret = ret + " id=" + JavaExtensions.doubleQuote(getID());
        ret = ret + " reqProxyIP=" + JavaExtensions.doubleQuote(reqProxyIP);
        ret = ret +
            " reqProxyPort=" + JavaExtensions.doubleQuote(String.valueOf(reqProxyPort));
        ret = ret +
            " useProxyAuthor=" + JavaExtensions.doubleQuote(useProxyAuthor);
        ret = ret +
            " proxyUserName=" + JavaExtensions.doubleQuote(proxyUserName);
        ret = ret +
            " proxyUserPass=" + JavaExtensions.doubleQuote(proxyUserPass);
        ret = ret +
            " connectTimeout=" + JavaExtensions.doubleQuote(String.valueOf(connectTimeout));
        ret = ret +
            " soTimeout=" + JavaExtensions.doubleQuote(String.valueOf(soTimeout));
        ret = ret +
            " soNodelay=" + JavaExtensions.doubleQuote(String.valueOf(soNodelay));            
        // headParams is rejoined with | so it reads back the same way through persistentFrom, and
        // it is omitted when the list is null or empty.
        if (headParam != null && headParam.size()>0)
        {
            String tmp =(String) headParam.elementAt(0);
            for (int i = 1; i < headParam.size(); i++)
            {
                tmp = tmp + "|" + headParam.elementAt(i);
            }
            ret = ret + " headParams=" + JavaExtensions.doubleQuote(tmp);
        }
        ret = ret + ">";
        if (vResouce != null)
        {
            for (int i = 0; i < vResouce.size(); i++)
            {
                ret = ret + vResouce.elementAt(i).toString();
            }
        }
        ret = ret + "</HttpResouceGroup>";
        return ret;
    }

  /**
   * 定时检查异常Service并尝试加以修复
   * heartInteval 规定的间 隔检查一次,
   *
   */
  public boolean heartCheck()
  {
  	// Probes each member marked unavailable by sending a fixed placeholder message, and marks the
  	// member available again when the probe returns. Returns false if any probe failed, and true
  	// otherwise, including when no member needed probing.
  	boolean isGoog = true;
  	if(vResouce != null)
  	{
		for (int i = 0; i < vResouce.size(); i++)
		{
	        HttpCommService srv = (HttpCommService) vResouce.elementAt(i);
	    	if( !srv.isRight )
	    	{
	    		// 如果服务端的socket不存在,就应该无法发起请求
	    		try
				{
					// Only a thrown exception counts as failure; the reply content is not
					// examined.
					srv.sendAndWait(this, "########", -1, -1, null );
					srv.isRight = true;
				}
	    		catch( Exception ee )
				{
					isGoog = false;
	    			Trace.trace(
	    					"",
	    					"H,M,L",
	    					"D,I,W,E,S,T",
	    					"",
	    					"Http Service "
	    					+ srv.getID()
	    					+ "["
	    					+ srv.httpURL
	    					+ "] not available!Heart check fail!Exception:"
	    					+ ee.getMessage());
				}
	    	}
		}		    
  		return isGoog;
  	}
  	else
  	{
  		return isGoog;
  	}
  	
  }  
    
    
    
    
    /**
     * 启动心跳检查线程
     */
    public void start() {
        // Guards against starting a second checker while one is already running.
        if (heartThread == null)
        {
            heartThread =new Thread(new HeartTest(this,heartInteval));
            heartThread.setName(
                "Heart check thread for HttpResouceGroup " + getID());            
            heartThread.start();
        }
    }

    /**
     * 停止心跳检查线程
     */
    public void terminate() throws com.obmerex.cte.base.CTEException {
        if (heartThread != null)
        {
        	try
            {
	        	// Interrupting wakes the checker from its sleep, and its InterruptedException
	        	// handler ends the loop.
	        	heartThread.interrupt();
	            heartThread = null;	            
            }
            catch (Exception e)
            {
                
            }
        }
    }
}
