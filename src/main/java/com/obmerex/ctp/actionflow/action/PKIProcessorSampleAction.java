/*
 * Sample PKIProcessor implementation; verifySignData receives the signed text, the signature and
 * the client certificate and returns 0.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.pki.PKIProcessor;

/**
 * PKIProcessor 接口样例
 */
public class PKIProcessorSampleAction
    implements PKIProcessor
{

    public int verifySignData(String signData, String signedData, String clientCertData)
    {
    	// TODO 实现从客户端收到的签名报文和客户端的证书，根据业务特点进行Pki校验。签名报文如果被篡改或不是该客户端报文，则返回失败
        return 0;
    }

}
