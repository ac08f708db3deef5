package com.obmerex.cte.services.vhost;

import java.net.Socket;

/**
 * Callback used by the listen thread: one call per accepted socket, plus status messages.
 */
public interface ServerListener 
{
	
	//When a Socket is accepted this mehtod is called
    public void newSocketAccepted(Socket newSocket);
	// When a message is to be written, eg. start/end of Login thread message etc then this mehtod is called
	public void showMessage(String message);
};
