/*
 * Registry of HTTP resource groups keyed by id, built from child configuration elements and
 * published as the global CTEConstance.HTTPCommPool when loaded. Callers name a group id, and the
 * pool forwards header lookups and send-and-wait requests to that group.
 */
package com.obmerex.cte.services.http;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.PersistentObject;
import com.obmerex.cte.base.Service;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 *   Http通信资源池,按id管理HttpResouceGroup.<br>
 *   读入时登记为全局的CTEConstance.HTTPCommPool,供HttpCommAction使用.<br>
 */
public class HttpCommPoolService extends Service
{
    /**
     * 资源组id到HttpResouceGroup的映射
     */
    private Hashtable groups = new Hashtable();

    public HttpCommPoolService()
    {
    }

    public HttpCommPoolService(String name) throws IOException
    {
        super(name);
    }

    public Object persistentFrom(Node aNode) throws CTEException
    {
        super.persistentFrom(aNode);
        // Publishing here makes the pool reachable as soon as its node is read; terminate clears
        // the reference again.
        CTEConstance.HTTPCommPool = this;
        return this;
    }

    public void addElement(PersistentObject element)
    {
        // Children of other types are ignored, and a second group with the same id replaces the
        // first.
        if (element instanceof HttpResouceGroup)
        {
            groups.put(((HttpResouceGroup) element).getID(), element);
        }
    }

    private HttpResouceGroup getGroup(String resId) throws CTEException
    {
        HttpResouceGroup group = (HttpResouceGroup) groups.get(resId);
        if (group == null)
        {
            // getHeadParams and sendAndWait both go through this lookup, so an unknown id surfaces
            // as a CTEException rather than a null.
            throw new CTEException("Http resouce group " + resId + " not found!");
        }
        return group;
    }

    public Vector getHeadParams(String resId) throws CTEException
    {
        return getGroup(resId).getHeadParams();
    }

    public String sendAndWait(String resId, String msg, int connectTimeout, int soTimeout, Object dataColl)
        throws CTEException
    {
        return getGroup(resId).sendAndWait(msg, connectTimeout, soTimeout, dataColl);
    }

    /**
     * 停止各资源组,清除全局引用
     */
    public void terminate() throws CTEException
    {
        for (Enumeration e = groups.elements(); e.hasMoreElements();)
        {
            ((HttpResouceGroup) e.nextElement()).terminate();
        }
        CTEConstance.HTTPCommPool = null;
    }
}
