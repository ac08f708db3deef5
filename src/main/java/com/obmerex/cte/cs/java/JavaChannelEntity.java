/*
 * Parses a Java client request by reading five values, in a fixed order, from the binary body of
 * the HTTP request. It stores them in the request business data under the keys that the Java
 * request handler reads back.
 */
package com.obmerex.cte.cs.java;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.clientserver.ChannelAdaptor;
import com.obmerex.cte.cs.html.HtmlChannelEntity;
import com.obmerex.cte.cs.servlet.CSIOProcessor;

import java.io.DataInputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Channel entity that reads a Java client request from the binary request stream.
 */
public class JavaChannelEntity extends HtmlChannelEntity {

    public JavaChannelEntity(Object chReq, Object chResp, ChannelAdaptor ch, int trxType) throws Exception {
        super(chReq, chResp, ch, trxType);
    }

    public void analyse() throws CTEException {
        HttpServletRequest req = (HttpServletRequest) getChannelRequest();
        try {
            // Reuses any business data already attached to the entity. An empty collection is
            // created and attached only when none exists.
            KeyedCollection data = getRequestBizData();
            if (data == null) {
                data = new KeyedCollection();
                setChannelRequestBizData(data);
            }

            DataInputStream dis = new DataInputStream(req.getInputStream());

            CSIOProcessor ioProcessor = new CSIOProcessor();
            // The five receive calls read values in the order they arrive: operation name, request
            // format name, formatted data, parent context name, session id.
            ioProcessor.beginReceive(dis, req.getContentLength());
            data.addDataField("operationName", ioProcessor.receive());
            data.addDataField("requestFormatName", ioProcessor.receive());
            data.addDataField("formattedData", ioProcessor.receive());
            data.addDataField("parentContextName", ioProcessor.receive());
            data.addDataField("dse_sessionId", ioProcessor.receive());
        } catch (CTEException ex) {
            throw ex;
        } catch (Exception e) {
            throw new CTEException("JavaChannelEntity.analyse() error,Exception: " + e.toString());
        }
    }

}
