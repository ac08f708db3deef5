/*
 * Copies one file between a local path and an FTP server using Apache Commons Net, with the server
 * address and credentials read from the configuration node. Each FtpFile call opens its own
 * client, logs in, switches to passive mode and to the remote directory, and moves the file. It
 * then logs out and disconnects, and each failed step maps to a numeric result code.
 */
package com.obmerex.cte.services.ftp;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.w3c.dom.Node;

/**
 * FTP文件传输服务,配置: hostName port userName password
 * <FtpFileService id="ftpFileService" hostName="localhost" port="21" userName="user" password="pwd"/>
 */
public class FtpFileService extends Service {

	private String hostName = null;
	/**
	 * Stays 21 when the port attribute is absent or not a number, because persistentFrom swallows
	 * the parse error.
	 */
	private int port = 21;
	private String userName = null;
	private String password = null;

	public FtpFileService() {
	}

	public FtpFileService(String name) throws IOException {
		super(name);
	}

	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);
		hostName = getNodeAttributeValue(aNode, "hostName");
		userName = getNodeAttributeValue(aNode, "userName");
		password = getNodeAttributeValue(aNode, "password");
		try {
			port = Integer.parseInt(getNodeAttributeValue(aNode, "port"));
		} catch (Exception e) {
		}
		return this;
	}

	/**
	 * 在本地文件与FTP服务器文件之间传输
	 * @param fileType "A"为文本(ASCII)方式,其它为二进制方式
	 * @param tranType "put"上传本地文件, "get"下载远程文件
	 * @return 0成功; 1连接失败; 2登录失败; 3远程目录不存在; 4文件传输失败; -1其它错误
	 */
	public int FtpFile(String fileType, String tranType, String localFile, String localPath,
			String remoteFile, String remotePath) {
		FTPClient ftp = new FTPClient();
		try {
			try {
				ftp.connect(hostName, port);
			} catch (IOException e) {
				trace("connect to " + hostName + ":" + port + " fail: " + e);
				return 1;
			}
			// A socket connection can succeed while the server's greeting reply refuses the
			// session; that case reports the same code 1.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				return 1;
			}
			if (!ftp.login(userName, password)) {
				return 2;
			}
			// Passive mode is set before any data transfer, so the client opens the data
			// connection itself.
			ftp.enterLocalPassiveMode();
			if (!ftp.changeWorkingDirectory(remotePath)) {
				return 3;
			}
			// The comparison ignores case, so "a" also selects ASCII; any other value, including
			// null, selects binary.
			ftp.setFileType("A".equalsIgnoreCase(fileType) ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
			File file = new File(localPath, localFile);
			boolean done = false;
			if ("put".equalsIgnoreCase(tranType)) {
				InputStream in = new FileInputStream(file);
				try {
					done = ftp.storeFile(remoteFile, in);
				} finally {
					in.close();
				}
			} else if ("get".equalsIgnoreCase(tranType)) {
				// Creates missing local directories before the output stream opens, so a download
				// into a new folder does not fail.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					done = ftp.retrieveFile(remoteFile, out);
				} finally {
					out.close();
				}
				if (!done) {
					// Removes the partly written or empty local file left by a failed download.
					file.delete();
				}
			}
			// A tranType other than put or get leaves done false, so it also returns 4.
			if (!done) {
				trace(tranType + " " + remotePath + "/" + remoteFile + " fail: " + ftp.getReplyString());
				return 4;
			}
			return 0;
		} catch (Exception e) {
			// Exceptions such as a missing local file for put end here with -1.
			trace(tranType + " " + localPath + localFile + " error: " + e);
			return -1;
		} finally {
			// Runs on every return path, including the early error codes, so a still-connected
			// control session is released; errors while closing are ignored.
			try {
				if (ftp.isConnected()) {
					ftp.logout();
					ftp.disconnect();
				}
			} catch (IOException e) {
			}
		}
	}

	private void trace(String info) {
		Trace.trace("->FtpFileService", "M", "W", Configs.getTID(), info);
	}
}
