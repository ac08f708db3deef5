/*
 * Mutable holder for one gateway exchange: getHead returns the application number and getContent
 * the payload bytes, and each setter replaces its value.
 */
package com.obmerex.cte.services.dsr.base;

import com.obmerex.cte.services.dsr.base.pool.Message;

public final class DsrMessage implements Message {

    private int appNo; //应用号
    private byte[] tradeData; //数据
    
    public DsrMessage() {
    }

    public int getHead() {
        return appNo;
    }

    public void setHead(int head) {
        this.appNo = head;
    }

    public byte[] getContent() {
        return tradeData;
    }
    public void setContent(byte[] content) {
        tradeData = content;
    }
}
