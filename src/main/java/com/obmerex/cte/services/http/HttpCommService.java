/*
 * Sends an HTTP request to one URL and returns the response body as text, decoded with the charset
 * from CTEConstance. As a group member, sendAndWait takes the method, proxy, proxy credentials and
 * default timeouts from the owning group, and it marks this resource down on failure. inform and
 * informByProxy POST to any URL using this service's own timeouts and optional proxy. Both paths
 * go through the private send, which writes a body only for POST and reads the whole response
 * before disconnecting.
 */
package com.obmerex.cte.services.http;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;

import org.w3c.dom.Node;

/**
 *   通过Http协议通信的一个资源(一个URL).<br>
 *   1、作为HttpResouceGroup的成员,向httpURL发送报文并取得返回报文.<br>
 *   2、inform/informByProxy向指定的URL直接(或通过代理)发送请求.<br>
 */
public class HttpCommService extends Service
{
    /**
     * 该资源是否可用,通信失败时置为false,由所在组的心跳检查恢复
     */
    public boolean isRight = true;

    /**
     * 当前并发数,由HttpResouceGroup.getResouce()增加,通信结束时减少
     */
    public int curConn = 0;

    /**
     * Target of sendAndWait; inform and informByProxy take their URL as a parameter instead.
     */
    public String httpURL = null;

    /**
     * This proxy and these timeouts serve only inform and informByProxy; sendAndWait uses the
     * group's values. Each default stays when its attribute is missing or not numeric.
     */
    String reqProxyIP = null;
    int reqProxyPort = -1;
    int connectTimeout = 4000;
    int soTimeout = 30000;

    public HttpCommService()
    {
    }

    public HttpCommService(String name) throws IOException
    {
        super(name);
    }

    public Object persistentFrom(Node aNode) throws CTEException
    {
        super.persistentFrom(aNode);
        httpURL = getNodeAttributeValue(aNode, "httpURL");
        reqProxyIP = getNodeAttributeValue(aNode, "reqProxyIP");
        try
        {
            reqProxyPort = Integer.parseInt(getNodeAttributeValue(aNode, "reqProxyPort"));
        }
        catch (Exception e)
        {
        }
        try
        {
            connectTimeout = Integer.parseInt(getNodeAttributeValue(aNode, "connectTimeout"));
        }
        catch (Exception e)
        {
        }
        try
        {
            soTimeout = Integer.parseInt(getNodeAttributeValue(aNode, "soTimeout"));
        }
        catch (Exception e)
        {
        }
        return this;
    }

    /**
     * 按所在组的请求方式和代理向httpURL发送报文
     * @param group 所在的资源组
     * @param msg 发送报文
     * @param connectTimeout 建立链接的超时 毫秒,-1取组的设置
     * @param soTimeout 读报文的超时 毫秒,-1取组的设置
     * @return 返回报文
     * @throws CTEException 通信失败,该资源置为不可用并启动组的心跳检查
     */
    public String sendAndWait(
        HttpResouceGroup group,
        String msg,
        int connectTimeout,
        int soTimeout,
        Object dataColl)
        throws CTEException
    {
        try
        {
            Proxy proxy = Proxy.NO_PROXY;
            // A proxy is used only when the group sets both an address and a positive port;
            // otherwise the request goes direct.
            if (group.reqProxyIP != null && group.reqProxyPort > 0)
            {
                proxy = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(group.reqProxyIP, group.reqProxyPort));
            }
            String author = null;
            // Any casing of "true" turns on proxy authentication, with Basic credentials built
            // from user:password.
            if ("true".equalsIgnoreCase(group.useProxyAuthor))
            {
                author = group.proxyUserName + ":" + group.proxyUserPass;
            }
            // A timeout of -1 selects the group's value, so -1 with a group connectTimeout of 5000
            // gives 5000; any other value, including 0, goes to HttpURLConnection as is.
            return send(httpURL, group.reqMethod, msg, proxy, author,
                connectTimeout == -1 ? group.connectTimeout : connectTimeout,
                soTimeout == -1 ? group.soTimeout : soTimeout);
        }
        catch (Exception e)
        {
            // Every failure, including an HTTP error status, takes this resource out of service
            // and calls start on the group before rethrowing as CTEException.
            isRight = false;
            group.start();
            Trace.trace("", "H", "E", "", "Http Service " + getID() + "[" + httpURL + "] error:" + e);
            throw new CTEException("Http Service " + getID() + "[" + httpURL + "] error:" + e.getMessage());
        }
        finally
        {
            // Releases the slot counted for this resource on every outcome; locking on the group
            // serializes the update with other threads using that group, and the check keeps the
            // count from going below zero.
            synchronized (group)
            {
                if (curConn > 0)
                {
                    curConn--;
                }
            }
        }
    }

    /**
     * 向url直接发送请求
     * @param url 请求地址
     * @param params 请求内容,为null时不发送内容
     * @return 返回内容
     */
    public String inform(String url, String params) throws Exception
    {
        return send(url, "POST", params, Proxy.NO_PROXY, null, connectTimeout, soTimeout);
    }

    /**
     * 通过配置的代理(reqProxyIP,reqProxyPort)向url发送请求
     */
    public String informByProxy(String url, String params) throws Exception
    {
        // Fails before opening any connection when no usable proxy is configured.
        if (reqProxyIP == null || reqProxyPort <= 0)
        {
            throw new CTEException("Http Service " + getID() + " has no proxy!");
        }
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(reqProxyIP, reqProxyPort));
        return send(url, "POST", params, proxy, null, connectTimeout, soTimeout);
    }

    private String send(String url, String method, String msg, Proxy proxy, String author,
        int connectTimeout, int soTimeout) throws IOException
    {
        // The same charset encodes the credentials and body and decodes the response, so both ends
        // must agree on it.
        String charSet = CTEConstance.getCharSet(false);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(proxy);
        try
        {
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(soTimeout);
            con.setRequestMethod(method);
            con.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; HttpCommService)");
            if (author != null)
            {
                con.setRequestProperty("Proxy-Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(author.getBytes(charSet)));
            }
            // A GET or any other method never sends a body, even when msg is non-null.
            if (msg != null && method.equalsIgnoreCase("POST"))
            {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=" + charSet);
                OutputStream out = con.getOutputStream();
                out.write(msg.getBytes(charSet));
                out.close();
            }
            // For an error status, HttpURLConnection throws IOException here instead of returning
            // the error body.
            InputStream in = con.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Reads until end of stream in 4096-byte chunks, so the whole response is buffered in
            // memory before decoding.
            for (int n = in.read(b); n != -1; n = in.read(b))
            {
                buf.write(b, 0, n);
            }
            in.close();
            return new String(buf.toByteArray(), charSet);
        }
        finally
        {
            // Runs even when reading fails, so the underlying connection is released on every
            // path.
            con.disconnect();
        }
    }
}
