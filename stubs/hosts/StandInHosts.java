package hosts;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Starts on this machine the hosts that the mail, FTP and HTTP jobs reach (the settings point there):
 * SMTP: GreenMail on localhost:19425 (user mailer / mailpwd);
 * FTP: Apache FtpServer on localhost:19421 (user ftpuser / ftppwd, passive ports 19430-19439, home = the
 * folder given, target/ftphome by default);
 * the HTTP gateway stand-in (HttpGatewayHost) on localhost:19480;
 * a forward HTTP proxy (Jetty ProxyServlet) on localhost:19481 for HttpCommService.informByProxy.
 * The web app sends mail to port 19425 when started with -Dmail.smtp.port=19425.
 * main: starts them and runs until stopped.
 */
public class StandInHosts {

	public static GreenMail smtp;
	public static FtpServer ftp;
	public static HttpGatewayHost gateway;
	public static Server proxy;

	public static void start(File ftpHome) throws Exception {
		smtp = new GreenMail(new ServerSetup(19425, "localhost", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		smtp.setUser("mailer", "mailer", "mailpwd");

		ftpHome.mkdirs();
		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		listener.setPort(19421);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassivePorts("19430-19439");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		ftpFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("ftppwd");
		user.setHomeDirectory(ftpHome.getAbsolutePath());
		user.setAuthorities(java.util.Collections.<Authority>singletonList(new WritePermission()));
		ftpFactory.getUserManager().save(user);
		ftp = ftpFactory.createServer();
		ftp.start();

		gateway = new HttpGatewayHost(19480);

		proxy = new Server(new java.net.InetSocketAddress("localhost", 19481));
		ServletContextHandler proxyCtx = new ServletContextHandler();
		proxyCtx.addServlet(ProxyServlet.class, "/*");
		proxy.setHandler(proxyCtx);
		proxy.start();
	}

	public static void stop() throws Exception {
		if (proxy != null)
			proxy.stop();
		if (gateway != null)
			gateway.stop();
		if (ftp != null)
			ftp.stop();
		if (smtp != null)
			smtp.stop();
		proxy = null;
		gateway = null;
		ftp = null;
		smtp = null;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "target/ftphome"));
		System.out.println("SMTP localhost:19425, FTP localhost:19421, HTTP gateway localhost:19480, proxy localhost:19481");
	}
}
