/*
 * Sends a request over a plain TCP socket and unpacks the reply into the context. The
 * sendFormatName format builds the request text, which is stored with its byte length as
 * agentPackageData and agentPackageLen. The agentTransferSendAgainFmt format then wraps it before
 * sending. The reply goes to the receiveFormatName format's unformat. The result is 0 on success,
 * or -1 after a TranFailException is stored under "CTEException".
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.TranFailException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * <p>
 * 通过Socket发送报文并接收返回报文 配置以下参数： sendFormatName:
 * 发送格式化名称 receiveFormatName: 接收格式化名称 hostName: 远端服务器IP port: 服务器端口 timeOut:
 * 超时时间
 * </p>
 *
 */
public class SocketPackageAction extends CTEAction
{

	public int execute(Context context) throws Exception
	{
		String sendFormatName = null;
		String receiveFormatName = null;
		int timeOut = 90000;
		String hostName = null;
		int port = 80;

		//从document中获取参数
		try
		{
			// These four parameters are required: a missing one makes the cast or trim throw,
			// which ends the action with -1.
			try
			{
				sendFormatName = ((String) this.getParams().getValueAt(
						"sendFormatName")).trim();
				receiveFormatName = ((String) this.getParams().getValueAt(
						"receiveFormatName")).trim();
				hostName = ((String) this.getParams().getValueAt("hostName"))
						.trim();
				port = Integer.parseInt(((String) this.getParams().getValueAt(
						"port")).trim());
			}
			catch (Exception e)
			{
				throw e;
			}

			//如果不设置等待时间，默认为1.5分钟
			try
			{
				// timeOut is optional; a missing or non-numeric value keeps the 90000 ms default
				// used as the read timeout.
				timeOut = Integer.parseInt(((String) this.getParams()
						.getValueAt("timeOut")).trim());
			}
			catch (Exception e)
			{
			}

			//获取要发送的报文数据
			FormatElement sendFormatElement = context.getFormat(sendFormatName);
			String message = "";
			try
			{
				message = (String) sendFormatElement.format(context);
			}
			catch (Exception e)
			{
				throw e;
			}

			//将报文数据放入再发送格式agentTransferSendAgainFmt中
			context.setValueAt("agentPackageData", message);
			// The length counts bytes in the platform default charset, the same encoding
			// getBytes() uses when sending, so a multibyte character adds more than one.
			context.setValueAt("agentPackageLen", String
							.valueOf(message.getBytes().length));

			// The wrapping format runs after agentPackageData and agentPackageLen are set, so it
			// formats the context that already holds them.
			FormatElement sendAgainFormatElement = context
					.getFormat("agentTransferSendAgainFmt");
			message = (String) sendAgainFormatElement.format(context);

			//建立SocketClient连接
			Socket clientSocket = new Socket(hostName, port);
			try
			{
			// A read that waits longer than timeOut throws SocketTimeoutException, which reaches
			// the outer catch and gives -1.
			clientSocket.setSoTimeout(timeOut);
			DataOutputStream outputStream = new DataOutputStream(clientSocket
					.getOutputStream());
			DataInputStream inputStream = new DataInputStream(clientSocket
					.getInputStream());

			//发送报文
			byte[] sendBytes = message.getBytes();
			outputStream.write(sendBytes, 0, sendBytes.length);
			outputStream.flush();

			long beginTime = System.currentTimeMillis();

			boolean receiveFlag = false;

			//接收到的报文信息，先读取前4个字节
			String recMsg = null;
			byte[] buff1 = new byte[4];
			// readFully blocks until all four bytes arrive, or throws at end of stream; these
			// bytes become the start of the reply text.
			inputStream.readFully(buff1);
			recMsg = new String(buff1);

			String recMessages;
			do
			{
				recMessages = null;
				byte[] buff = new byte[2048];
				// A single read of up to 2048 bytes follows and is appended to the 4-byte prefix;
				// a -1 at end of stream is clamped to 0 by Math.max, leaving only the prefix.
				int len = inputStream.read(buff);

				long usedTime = System.currentTimeMillis() - beginTime;

				recMessages = new String(buff, 0, Math.max(len, 0));
				recMessages = recMsg + recMessages;
			}
			while (recMessages == null);

			//解包返回信息
			try
			{
				FormatElement receiveFormatElement = context
						.getFormat(receiveFormatName);
				receiveFormatElement.unformat(recMessages, context);
			}
			catch (Exception e)
			{
				throw e;
			}

			outputStream.close();
			inputStream.close();

			return 0;
			}
			finally
			{
				// The socket is closed whether the exchange returns or throws.
				clientSocket.close();
			}
		}
		catch (Exception e)
		{
			context
					.setValueAt(
							"CTEException",
							new TranFailException(
									"SocketPackageAction001",
									"SocketPackage.execute()",
									e.getMessage(),
									CTEConstance
											.getThrowableStackMsg(e)));
			return -1;
		}
	}

}
