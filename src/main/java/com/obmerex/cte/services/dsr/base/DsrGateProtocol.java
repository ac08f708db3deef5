/*
 * Speaks the dsr gateway's packet protocol over one TCP socket. connect opens the socket and its
 * data streams, and it must run before write, read or isExpire, which all use them. write splits
 * an outgoing buffer into acknowledged chunks, and read reassembles chunks sent the other way and
 * acknowledges each one. Every chunk follows a DsrPkgHead holding the application number, a status
 * flag, a CRC of the chunk and its length, and both directions reuse and overwrite the one head
 * object. write and read each reset the socket timeout to commTimeout, so the short timeout that
 * isExpire sets does not carry over.
 */
package com.obmerex.cte.services.dsr.base;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * dsr网关协议类
 */

public class DsrGateProtocol {

    /** 最大数据包大小值 */
    public final static int MAX_DATA_SIZE = 10240;
    /** 通讯包结束包标志 */
    public final static int PACKAGE_END = 0;

    /** 通讯包继续标志 */
    public final static int PACKAGE_CNT = 1;

    /** 通讯包要求重发标志 */
    public final static int PACKAGE_REP = 2;

    /** 通讯包大小 */
    private int packSize = 4096;

    /** 通讯超时 默认70000毫秒*/
    private int commTimeout = 70000;

    /** 与dsr网关通讯用的Socket */
    private Socket dsrSock = null;

    /**
     * out is buffered, so a header and its chunk reach the socket only at flush; in is unbuffered.
     */
    private DataOutputStream out;
    private DataInputStream in;


    /** dsr网关通用头结构 */
    private DsrPkgHead head = new DsrPkgHead();

    /** host ip address of dsr server */
    private String hostIp = null;

    /** host port */
    private int hostPort;


    /**
     * 以网关地址和端口实例化。
     */
    public DsrGateProtocol(String ip, int port) {
		hostIp = ip;
		hostPort = port;
    }

    /**
     * 连接网关。
     * @throws UnknownHostException 主机地址无法解析
     * @throws IOException 通讯异常
     */
    public void connect() throws UnknownHostException, IOException {
        dsrSock = new Socket(hostIp, hostPort);

		out = new DataOutputStream(new BufferedOutputStream(
				dsrSock.getOutputStream()));
		in = new DataInputStream(dsrSock.getInputStream());
    }

    /**
     * 获取通讯包大小。
     * @return 通讯包大小
     */
    public int getPackSize() {
        return packSize;
    }

    /**
     * 设置通讯包大小。
     * @param size 设置通讯包大小
     * @throws DsrGateProtocolException 通讯包长度非法
     */
    public void setPackSize(int size) throws DsrGateProtocolException {
        // Valid sizes run from 1 to MAX_DATA_SIZE inclusive; any other value is rejected and the
        // old size is kept.
        if (size > MAX_DATA_SIZE || size <= 0) {
            throw new DsrGateProtocolException("设置通讯包长度非法");
        }
        packSize = size;
    }

    /**
     * 获取通讯超时时间。
     * @return 通讯超时时间
     */
    public int getCommTimeout() {
        return commTimeout;
    }

    /**
     * 设置通讯超时时间。
     * @param sec 通讯超时时间
     */
    public void setCommTimeout(int sec) {
        // Negative values are ignored; the value goes to Socket.setSoTimeout, which reads it as
        // milliseconds and treats 0 as no timeout.
        if (sec >= 0) {
            this.commTimeout = sec;
        }
    }

    /**
     * 网关写数据。
     * 发送报文，这样就能按照dsr网关的协议向dsr网关发送数据。
     * @param buf byte[] 待发送的数据
     * @param appno int 应用号
     * @throws DsrGateProtocolException 通讯协议异常
     * @throws IOException 网络通讯异常
     */
    public void write(byte[] buf, int appno)
    		throws DsrGateProtocolException, IOException {
        int bufflen = 0;
        int packets = 0;
        int packlen = 0;

        //设置通讯超时时间
        dsrSock.setSoTimeout(commTimeout);

        byte[] databuf = buf;
        int len = databuf.length;

        if (appno < 1) {
        	throw new DsrGateProtocolException("非法应用号");
        }

        //数据过长
        if (len > DsrGateProtocol.MAX_DATA_SIZE) {
            throw new DsrGateProtocolException("上送数据过长");
        }

        // Each pass sends one chunk starting at bufflen. With packSize 4096 and 5000 bytes, pass
        // one sends 4096 bytes marked PACKAGE_CNT, pass two sends 904 bytes marked PACKAGE_END,
        // and pass three sends an empty PACKAGE_END packet and stops without waiting for a reply.
        for (; ; ) {
            //应用号
            head.type = appno;

            //确定上送数据包的状态
            if (len - bufflen > packSize) {
                //下面还有数据需继续上送.
                head.status = PACKAGE_CNT;
                head.dataLen = packSize;
            }
            else {
                //数据上送完毕.
                head.status = PACKAGE_END;
                head.dataLen = len - bufflen;
            }

            //根据指定的数据中拷贝数据内容到snddata中.
            byte[] snddata = new byte[head.dataLen];
            try {
                System.arraycopy(databuf, bufflen, snddata, 0, head.dataLen);
            }
            catch (Exception e) {
                throw new DsrGateProtocolException("拷贝数据出错");
            }

            //将crc编码赋值到requestHead里面.
            head.crcCode = CRC32.getCRCValue(snddata);

            try {
                //将requestHead内容送走.
            	head.writeHeadBuffer(this.out);
                //将上送数据发送给dsr网关...             
                out.write(snddata, 0, head.dataLen);
                //清空缓冲区中的内容
                out.flush();
            }
            catch (IOException ioe) {
                throw ioe;
            }

            //判断是否已经将数据全部发送完毕.
            if (head.dataLen == 0 && (bufflen != 0 || ++packets > 1)) {
                break;
            }

            //处理后续工作.
            packlen = head.dataLen;

            // The gateway answers each data chunk with a header, and its status decides whether
            // the same chunk is sent again.
            try {
                //读取是否正确.
                head.readHeadBuffer(in);
            }
            catch (IOException ioe) {
                throw ioe;
            }

            // PACKAGE_REP leaves bufflen unchanged, so the next pass rebuilds and resends the same
            // chunk; any other status advances by packlen, which was saved before the reply header
            // overwrote dataLen.
            if (head.status == PACKAGE_REP) {
                //需要重发数据.
                continue;
            }

            bufflen += packlen;
        }
    }

    /**
     * 网关读数据。
     * 读取dsr网关返回的数据，并将数据存储到缓冲区中。
     *
     * @return 返回读取到的数据
     * @throws CgseCommException 向主机发送交易请求时失败
     * @throws IOException 网络通讯异常
     * @throws DsrGateProtocolException 网关通讯异常
     */
    public byte[] read()
    			throws CgseCommException, IOException, DsrGateProtocolException {
        int bufflen = 0; //保留读取到的字节数
        int crccode = 0;
        int len = 0;

        //临时缓冲区
        byte[] data = new byte[DsrGateProtocol.MAX_DATA_SIZE];

        //设置通讯超时时间
        dsrSock.setSoTimeout(commTimeout);

        for (; ; ) {
            try {
                head.readHeadBuffer(in);
            }
            catch (IOException ioe) {
                throw ioe;
            }

            if (0 == bufflen) { 
            	//第一个数据包去信息头
					if (0 == head.type) { 
						//此为接收包的应答信息
					}
			}

            len = head.dataLen;

            // A zero or oversized length ends reception once some data has arrived, but is an
            // error on the first packet.
            if (len == 0 || len > DsrGateProtocol.MAX_DATA_SIZE) {
                if (0 == bufflen)
                    throw new DsrGateProtocolException("从dsr网关接收到无效数据长度");
                break;
            }

            byte[] rcvdata = new byte[len];

            try {
                //将得到的数据读到临时缓存区中
            	in.readFully(rcvdata , 0, len) ;
            }
            catch (EOFException e1) {
                throw new DsrGateProtocolException("从dsr网关接收到的数据与长度不符");
            }
            catch (IOException ioe) {
                throw ioe;
            }

            //数据处理出错退出.
            if (head.status < 0) {
            	// A negative status means the gateway is reporting a failure, and the payload is
            	// its message text, decoded with the platform charset.
            	throw new CgseCommException(new String(rcvdata));
            }

            crccode = CRC32.getCRCValue(rcvdata);
            // On a CRC mismatch the chunk is dropped and the reply asks for it again; otherwise it
            // is appended, and the copy fails once the total would pass MAX_DATA_SIZE.
            if (crccode != head.crcCode) {
                //需要重发.
            	head.status = PACKAGE_REP;
            }
            else {
                try {
                    //将临时缓存中的内容赋值到全局缓冲区.
                    System.arraycopy(rcvdata, 0, data, bufflen, len);
                    bufflen += len;
                }
                catch (Exception e) {
                    throw new DsrGateProtocolException("拷贝数据出错");
                }
            }

            // The received header is echoed back with dataLen 0 as the acknowledgement, carrying
            // either the sender's status or PACKAGE_REP.
            head.dataLen = 0;
            try {
            	head.writeHeadBuffer(out);
                out.flush();
            }
            catch (IOException ioe) {
                throw ioe;
            }
            if (head.status != PACKAGE_END) {
                continue;
            }
            // After the last chunk the sender follows with an empty PACKAGE_END packet, as write
            // does, and that packet is read here and discarded.
            try {
            	head.readHeadBuffer(in);
            }
            catch (IOException ioe) {
                throw ioe;
            }
            break;
        }
        //将接收到的内容返回
        byte[] retdata = new byte[bufflen];
        try {
            System.arraycopy(data, 0, retdata, 0, bufflen);
        }
        catch (Exception e) {
            throw new DsrGateProtocolException("拷贝数据出错");
        }
        return retdata;
    }

    /**
     * 检查链接是否过期
     * @return boolean true:已经过期
     */
    public boolean isExpire() {
        // Tries a one-byte read with a 5 ms timeout: a timeout means the peer is silent and the
        // link counts as alive, while end of stream, a received byte or any other exception all
        // count as expired.
        try {
            //判断是否处于连接reset之后的过期状态
            dsrSock.setSoTimeout(5);
             int c=in.read();
             if (c == -1) {
                 return true;
             } else {
                 return true;
             }
        }
        catch (InterruptedIOException e) {
            //如果返回超时的异常，说明连接是正常的
            return false;
        }
        catch (Exception e) {
            //其他情况下返回通讯异常，通讯被关闭，连接是过期状态
            return true;
        }
    }

    /**
     * 关闭和网关的连接
     * @throws IOException 关闭网关的连接出现通讯
     */
    public void close() throws IOException {
        if (dsrSock != null) {
        	dsrSock.close();
        	dsrSock = null;
        }
    }

    /**
     * Closes the socket if the object is garbage-collected while the socket is still open.
     */
    protected void finalize() throws IOException {
    	close();
    }

}
