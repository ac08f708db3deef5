package com.obmerex.ctp.portal.util;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.session.ChannelSessionData;
import com.obmerex.cte.base.session.MultiChannelSessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * session mapping manager.
 * 管理和维护Session 映射。
 * 通过映射相应的local session 域和本地会话。
 */

public class LocalSessionManager implements Runnable {

	// for the Session mapping
	// key: id of the MainSession in Portal
	// entry: id of the Session in CTP system
	Hashtable sessionMapper = new Hashtable();

	// sessionMap check peroid
	long checkInterval = 1000*60;
	
	boolean stop = false;

	private static LocalSessionManager instance = null;
	
	private Thread thread = null;

	/**
	 * Only the first call builds the instance and starts its checker thread; later calls return
	 * that instance and ignore their checkInterval argument.
	 */
	public static synchronized LocalSessionManager getInstance(long checkInterval) {
		if (instance == null) {
			instance = new LocalSessionManager(checkInterval);
		}
		return instance;
	}


	/**
	 * constructor.
	 */
	private LocalSessionManager() {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * constructor.
	 */
	private LocalSessionManager(long checkInterval) {
		// The interval is set before the thread starts, so the very first sleep already uses it.
		this.checkInterval = checkInterval;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * @param mainSessionId the id of portal session.
	 * @return the id of the mapped local session, or null.
	 */
	public String getLocalSessionId(String mainSessionId) {
		return (String) sessionMapper.get(mainSessionId);
	}


	/**
	 * put one session mapping.
	 * @param mainSessionId the id of portal session.
	 * @param localSessionId the id of local session.
	 */
	public void addSessionMap(String mainSessionId, String localSessionId) {
		sessionMapper.put(mainSessionId, localSessionId);
	}


	/**
	 * Periodically removes mappings whose local session no longer exists.
	 */
	public void run() {
		while (!stop) {
			try {
				// An interrupt from setStop ends the sleep early; one more check pass still runs
				// before the loop sees stop and exits.
				Thread.sleep(checkInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			debug("Portal Session Mapper check start!");
			// Hashtable key enumerations are not fail-fast, so removing entries inside this loop
			// does not throw.
			Enumeration keys = sessionMapper.keys();
			while (keys.hasMoreElements()) {
				String mainSessionId = (String) (keys.nextElement());
				String localSessionId = (String) sessionMapper.get(mainSessionId);
				ChannelSessionData sessionEntry = null;
				try {
					sessionEntry = MultiChannelSessionManager.getSession(localSessionId);
				} catch (CTEException e) {
					e.printStackTrace();
				}
				// A lookup that throws also leaves sessionEntry null, so that mapping is dropped
				// as if its session had ended.
				if (sessionEntry == null) {
					this.sessionMapper.remove(mainSessionId);
					debug("Remove session mainSessionId:[" + mainSessionId+"] localSessionId:["+localSessionId+"]");
				}
			}
		}
		// Once stopped, every remaining mapping is discarded.
		this.sessionMapper.clear();
	}



	public void debug(String msg){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss") ;
		System.out.println(format.format(cal.getTime()) + " -- " + msg);	
	}

	/**
	 * Set stop.
	 */
	public void setStop(){
		// stop is set before the interrupt so the woken thread leaves its loop after the current
		// pass.
		stop = true;
		thread.interrupt();
	}

	/**
	 * Remove one session mapping.
	 */
	public void removeSessionMap(String mainSessionId){
		if(sessionMapper.containsKey(mainSessionId)){
			sessionMapper.remove(mainSessionId);
		}
	}

}
