/*
 * Sends one parameter string to every host in a configured comma-separated list over HTTP and
 * collects a result line for each host. persistentFrom fills in the host list, request path and
 * optional URI prefix, with fallbacks. syncSystemData builds each host's URL from them and calls
 * the inherited inform or informByProxy, depending on the communication type.
 */
package com.obmerex.cte.services.http;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.TranFailException;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SystemDataSyncByHttpService extends HttpCommService
{
    String hostList = null;
    String requestURL = "";
    String requestURI = "";

    public SystemDataSyncByHttpService()
    {

    }

    public SystemDataSyncByHttpService(String name) throws IOException
    {
        super(name);
    }

    public Object persistentFrom(Node aNode)
            throws CTEException
    {

		super.persistentFrom(aNode);
        NamedNodeMap attrMap = aNode.getAttributes();

        try
        {
            hostList = attrMap.getNamedItem("hostList").getNodeValue();
        }
        catch (Exception e)
        {
            hostList = "127.0.0.1";
        }
        try
        {
            requestURL = attrMap.getNamedItem("requestURL").getNodeValue();
        }
        catch (Exception e)
        {
            requestURL = "servlet/com.obmerex.cte.cs.servlet.NoSessionReqServlet";
        }
        requestURL=requestURL.trim();
        try
        {
        	requestURI = attrMap.getNamedItem("uri").getNodeValue();
        }
        catch (Exception e)
        {
        	
        }
        return null;
    }/**
     * 向配置的hostList中的所有主机分别发送传入的paramStr参数。使用commType代表的通讯方式。
     * @param commType 通讯方式
     * @param paramStr 要发送的参数。通常是个xml文档的内容.
     * @return 通讯结果的Hashtable。每个Hashtable的元素的key是http://java host 地址的http connent
     * 格式的请求串，value为字符串，表示对该地址请求除去后的返回数据。
     * @throws TranFailException
     * @throws Exception 返回通信异常和交易异常。
     */
    public Hashtable syncSystemData(String commType, String paramStr)
            throws TranFailException, Exception
    {

        // Hosts are processed in list order, and a failure on one host is recorded in its message
        // instead of stopping the others.
        StringTokenizer tock = new StringTokenizer(hostList, ",");
        Hashtable table = new Hashtable();
        while (tock.hasMoreElements())
        {

            String hostURL = (String) tock.nextElement();
            hostURL = hostURL.trim();
            hostURL = "http://" + hostURL
                    + (requestURI.length() == 0 && !requestURL.startsWith("/") ? "/" : "")
                    + requestURI + requestURL;
            String message = "[" + hostURL + "]";
            try
            {
                // Type "1" sends directly and "2" sends through the proxy; any other type records
                // only the bracketed URL.
                if (commType.equals("1"))
                {
                    message = message + " ReceiveMsg:" +
                            inform(hostURL, paramStr);
                }
                else if (commType.equals("2"))
                {
                    message = message + " ReceiveMsg:" +
                            informByProxy(hostURL, paramStr);
                }
            }
            catch (Exception et)
            {
                message = message + "Exception:" + et.toString();
            }
            if (message == null)
            {
                message = "";
            }
            // A host listed twice keeps only the result of its last occurrence, since the URL is
            // the key.
            table.put(hostURL, message);
        }
        return table;
    }
}
