package com.obmerex.cte.services.dsr.base;

import com.obmerex.cte.services.dsr.base.pool.Message;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

/**
 * dsr网关连接类
 */

public class DsrGateConnection extends TCPConnection {

    /** 主机的特有message结构类的引用 */
    private DsrMessage dsrMsg = null;

    /**	主机特有的协议类的引用*/
    private DsrGateProtocol dsrProtocol = null;

    /**
     * to do nothing.
     */
    public DsrGateConnection() { }

    /**
     * 对象实例化。
     * @param ip String
     * @param port int
     */
    public DsrGateConnection(String ip, int port, int pri) {
        super(ip, port, pri);
    }

    /**
     * 连接dsr网关。
     * @throws UnknownHostException 主机地址无法解析
     * @throws IOException 通讯或创建Socket异常
     */
    public void connect() throws UnknownHostException, IOException {
        // Each call creates a new protocol object and replaces any earlier one held by this
        // connection.
        dsrProtocol = new DsrGateProtocol(hostIp, port);
        dsrProtocol.connect();
        
        // Reached only if the socket opened; a failed connect throws before the state changes.
        setConnectNormal();
    }

    /**
     * 发送数据。
     *
     * @param msg Message 实现Message接口的数据
     * @throws IOException 发送socket出错
     */
    public void send(Message msg) throws DsrGateProtocolException, IOException {
        // The message must be a DsrMessage. It is kept so that recv() can put the reply into the
        // same object, so recv() must follow a send().
        dsrMsg = (DsrMessage) msg;
        try {
            dsrProtocol.write(dsrMsg.getContent(), dsrMsg.getHead());
        }
        catch (IOException e) {
            // Only I/O failures mark the connection abnormal; protocol exceptions leave its state
            // unchanged.
            setConnectAbnormal();
            throw e;
        }
    }

    /**
     * 发送数据。
     * @param msg Message 实现Message接口的数据
     * @param timeout 该次操作的超时时间
     * @throws IOException 发送socket出错
     */
    public void send(Message msg, int timeout) throws DsrGateProtocolException, IOException {
        try {
            // The timeout stays in the protocol object and applies to later calls; negative values
            // are ignored.
            dsrProtocol.setCommTimeout(timeout);        
            
            send(msg);
        }
        catch (IOException e) {            
            setConnectAbnormal();
            throw e;
        }
    }
    
    /**
     * 接收数据。
     *
     * @return Message 实现Message接口的数据
     * @throws IOException 接收socket出错
     */
    public Message recv() throws CgseCommException, DsrGateProtocolException, IOException {
        try {
            // Overwrites the content of the message last sent with the reply.
            dsrMsg.setContent(dsrProtocol.read());        
        }
        catch (IOException e) {
            setConnectAbnormal();
            throw e;
        }
        return dsrMsg;
    }
    
    /**
     * 接收数据。
     * @param timeout 该次操作的超时时间
     * @return Message 实现Message接口的数据
     * @throws IOException 接收socket出错
     */
    public Message recv(int timeout)
            throws CgseCommException,
                   DsrGateProtocolException,
                   InterruptedIOException,
                   IOException {
        try {
            dsrProtocol.setCommTimeout(timeout);
            dsrMsg.setContent(dsrProtocol.read());
        }
        catch (InterruptedIOException e) {
            setConnectAbnormal();
            throw e;
        }
        catch (IOException e) {
            setConnectAbnormal();
            throw e;
        }
        return dsrMsg;
    }

    /**
     * 检查链接是否过期
     * @return boolean true:已经过期
     */
    public boolean isConnectExpire() {        
        // Reads from the socket, so a byte waiting to be read is consumed by this check.
        return dsrProtocol.isExpire();
    }
    
    /**
     * 关闭Connection包括Socket和InputStream和OutputStream等。
     *
     * @throws IOException 关闭connection出现异常
     */
    public void closeAll() throws IOException {
        // Closes only the socket; calling it again does nothing.
        dsrProtocol.close();
    }
}
