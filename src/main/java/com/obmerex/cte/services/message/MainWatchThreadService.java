/*
 * Polls a stored procedure for message item rows, then launches generator threads, sender threads
 * and single-send threads by class name. persistentFrom reads the node's attributes, stops any
 * earlier instance's main thread and starts a new one running run. Each pass of run copies one
 * row's fields into static fields that processWatchThread and startWatchThread then read, so those
 * fields must be set before either is called. checkTags and watchThreads hold state across hourly
 * passes: the last period handled and the last generator thread for each item.
 */
package com.obmerex.cte.services.message;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.services.jdbc.JDBCConnectionPool;
import com.obmerex.cte.services.jdbc.JDBCProcedureDefine;
import com.obmerex.cte.services.jdbc.ProcedureAccessService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 详细说明：</br> 消息处理服务
 */
public class MainWatchThreadService extends Service implements Runnable {

	JDBCConnectionPool pool = CTEConstance.JDBCPool;

	Context context = null;

	public static String fileSeperator = java.lang.System
			.getProperty("file.separator");

	/**
	 * Most recently configured instance; a later persistentFrom stops this one's main thread
	 * before replacing it.
	 */
	private static MainWatchThreadService mainWatchThreadService = null;

	/**
	 * Checked at the top of every loop pass; set by terminate or by a reload, each followed by an
	 * interrupt to end the current sleep.
	 */
	private boolean isStop = false;
	/**
	 * 当前进程存储的路径地址
	 */
	public static String filePath;
	private Thread mainWatchThread = null;
	ThreadGroup threadGroup = new ThreadGroup("message service thread group");
	private Thread singleSendThread;
	ThreadGroup singleThreadGroup = new ThreadGroup(
			"message single send thread group");
	private int singleActiveCount = 0;

	/**
	 * Target number of live single-send threads (default 1); overridden by the
	 * singleSendThreadCount attribute.
	 */
	private int singleSendThreadCount = 1;
	
	/**
	 * 单次发送消息的最大笔数
	 */
	public static int sendMaxNum = 100;
	
	/**
	 * 配置中读取的存储过程名
	 */
	private String getMessageInfoProc = "";


	public MainWatchThreadService() {
	}

	public MainWatchThreadService(String name) throws IOException {
		super(name);
	}

	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);

		NamedNodeMap attrMap = aNode.getAttributes();
		// Each attribute has its own try, so a missing attribute (null from getNamedItem) or a
		// non-numeric value keeps the current value without affecting the others.
		try {
			sendMaxNum = Integer.parseInt(attrMap
					.getNamedItem("sendMaxNum").getNodeValue());
		} catch (Exception e) {
		}
		try {
			filePath = attrMap
					.getNamedItem("filePath").getNodeValue();
		} catch (Exception e) {
		}
		try {
			getMessageInfoProc = attrMap
					.getNamedItem("getMessageInfoProc").getNodeValue();
		} catch (Exception e) {
		}
		try {
			singleSendThreadCount = Integer.parseInt(attrMap
					.getNamedItem("singleSendThreadCount").getNodeValue());
		} catch (Exception e) {
		}
		// 重新装载配置时,中止原有主控线程后重新启动,使新配置生效.
		if (mainWatchThreadService != null) {
			// The flag is set before the interrupt, so the old loop exits at its next check
			// instead of polling again.
			mainWatchThreadService.isStop = true;
			try {// 强制中断原有主控线程
				mainWatchThreadService.mainWatchThread.interrupt();
			} catch (Exception threadExp) {
				Trace.trace("原有主控线程未能正常中止");
			}
		}

		mainWatchThreadService = this;

		// aNode是Service定义的根节点,强制启动一个线程.
		mainWatchThread = new Thread(this);
		mainWatchThread.setName("信使服务主控线程");
		mainWatchThread.setPriority(10);

		Trace.trace("->MONITOR", "L", "T", null, "事件警告主控线程启动.");

		// Starting the thread here means every load of the configuration also starts polling.
		mainWatchThread.start();

		return this;
	}

	// 保留关系控制信息
	// 再次启动生成线程
	KeyedCollection threadInfo = new KeyedCollection();
	/**
	 * Set by processWatchThread to a 14-digit yyyyMMddHHmmss string.
	 */
	String currTime;// 当前操作时间的全局变量

	/**
	 * Period key of the last run for the current item: the first 6, 8 or 10 digits of currTime, or
	 * "" if it has never run.
	 */
	public static String CheckTag = "";// 是否在该时间段操作过
	/**
	 * Maps item name to its last period key, so each item is generated at most once per month, day
	 * or hour.
	 */
	private Hashtable checkTags = new Hashtable();// 各栏目的CheckTag
	/**
	 * These statics hold the row being processed and are overwritten for every row in every pass.
	 */
	public static String SendMode;// 发送方式
	public static String Frequence;// 频率
	public static String SendTime;// 开始/结束处理时间
	public static String GenerateTaskName;// 生成线程配置字符串
	public static String SendTaskName;// 发送线程配置字符串
	public static String ItemName;// 栏目编号
	public static String alarmContext = "AlarmManageContext";// 主控线程的工作环境
	private Thread subSendThread;// 具体栏目线程对象
	Context alarmcontext = null;
	private Thread subWatchThread;
	/**
	 * Maps item name to its last started generator thread, so a thread that is still running can
	 * be interrupted before a new one replaces it.
	 */
	private Hashtable watchThreads = new Hashtable();// 各栏目的生成线程
	/**
	 * 主控线程启动，每小时轮询一次配置机制，查询数据库中栏目配置信息，对当前时刻需要进行生成处理的栏目启动生成线程；其中如果生成线程为空，则不对该栏目进行生成任务处理；
	 * 
	 * 同时，如果发送线程不为空，则启动发送线程任务，根据栏目配置启动相应的发送线程，进行发送。
	 */
	public void run() {

		while (!isStop) {

			try{
				// Used as both input and output of the procedure; the rows come back under
				// MessageItemInfoIcoll.
				KeyedCollection messageInfo = (KeyedCollection) DataElement
						.readObject("alarmMessageData");

				//查询数据库中栏目配置信息
				JDBCProcedureDefine proceduredefine = (JDBCProcedureDefine) Service
						.readObject("messageItemProc");
				ProcedureAccessService service = (ProcedureAccessService) Context
						.getRoot().getService("JDBCProcedure");
				// The branches below treat -1 as an error, 1 as no records and 0 as success.
				int result = service.executeProcedure(proceduredefine, messageInfo);
				try{

					IndexedCollection messageInfoIcoll = new IndexedCollection();
					messageInfoIcoll.removeAll();
					messageInfoIcoll = (IndexedCollection) messageInfo
							.getElement("MessageItemInfoIcoll");
					// Each failure branch sleeps 600 s (10 minutes) and continues. That skips
					// generator and sender launch for the pass and rechecks isStop.
					if (result == -1) {
						Trace.trace("主控线程取栏目信息时出现异常");
						try {// 重新执行
							Thread.sleep(600 * 1000l);// 主控线程休眠
							continue;
						} catch (InterruptedException e) {
							Trace
							.trace("主控线程休眠被打断,Exception:"
									+ CTEConstance.getThrowableStackMsg(e));
							continue;
						}
					} else {
						if (result == 1) {
							Trace.trace("主控线程取栏目信息未获取任何记录");
							try {// 重新执行
								Thread.sleep(600 * 1000l);// 主控线程休眠
								continue;
							} catch (InterruptedException e) {
								Trace
								.trace("主控线程休眠被打断,Exception:"
										+ CTEConstance.getThrowableStackMsg(e));
								continue;
							}
						} else {

							if (result == 0) {
								if (messageInfoIcoll.size() == 0) {
									Trace.trace("主控线程取栏目信息时出现异常");
									try {// 重新执行
										Thread.sleep(600 * 1000l);// 主控线程休眠
										continue;
									} catch (InterruptedException e) {
										Trace
										.trace("主控线程休眠被打断,Exception:"
												+ CTEConstance
												.getThrowableStackMsg(e));
										continue;
									}
								}
								
								else {
									Trace.trace("成功获取栏目配置信息");
									// Row values are read by position: 1 item name, 3 send mode, 4
									// send time, 5 frequency, 8 generator class. A per-row try
									// means one bad item does not stop the others.
									for (int l = 0; l < messageInfoIcoll.size(); l++)// 循环处理生成线程
									{
										threadInfo = (KeyedCollection) messageInfoIcoll
												.getElement(l);
										Frequence = (String) threadInfo
												.getValueAt(5);// 频率
										ItemName = (String) threadInfo
												.getValueAt(1);// 栏目名称
										GenerateTaskName = (String) threadInfo
												.getValueAt(8);// 生成线程名称
										SendMode = (String) threadInfo
												.getValueAt(3);// 发送方式
										SendTime = (String) threadInfo
												.getValueAt(4);// 发送时间
										try {
											// 不分事件，分时间
											processWatchThread();// 根据时间配置,启动生成线程
										} catch (Exception e) {
											Trace
											.trace(ItemName
													+ "生成任务线程处理失败,Exception:"
													+ CTEConstance
													.getThrowableStackMsg(e));
										}
									}
								}
							}// else

						}
					}

					// 发送线程启动
					for (int j = 0; j < messageInfoIcoll.size(); j++) {
						// Senders start on every hourly pass for each row whose column 9 names a
						// class, whatever its frequency, and earlier sender threads are not
						// checked.
						threadInfo = (KeyedCollection) messageInfoIcoll
								.getElement(j);
						SendTaskName = (String) threadInfo.getValueAt(9);
						ItemName = (String) threadInfo.getValueAt(1);
						if (SendTaskName != null
								&& !SendTaskName.equalsIgnoreCase("")) {
							try {

								// The named class needs a public no-argument constructor and must
								// extend SendTaskThread; otherwise the exception is traced and the
								// next row continues.
								SendTaskThread sendThread = (SendTaskThread) Class
										.forName(SendTaskName).newInstance();
								subSendThread = new Thread(threadGroup,
										sendThread, SendTaskName);
								subSendThread.setName(ItemName + "发送线程");
								Trace.trace(ItemName + "发送线程启动");
								subSendThread.start();
							} catch (Exception e) {
								Trace
								.trace(ItemName + "发送任务线程处理失败,Exception:"
										+ CTEConstance.getThrowableStackMsg(e));

							}
						}
					}
					// 单笔发送线程启动
					int singleActiveCount = singleThreadGroup.activeCount();
					// Tops the group up to the target: with a target of 3 and 1 thread still
					// active, two start. Threads whose send has returned no longer count, so they
					// are replaced on the next pass.
					for (int k = 0; k < singleSendThreadCount
							- singleActiveCount; k++) {
						singleSendThread = new Thread(singleThreadGroup,
								new SubSendTaskThread());
						singleSendThread.setName("单笔发送线程"
								+ String.valueOf(k + 1));
						singleSendThread.start();
					}
					Trace.trace("当前单笔发送线程数："
							+ singleThreadGroup.activeCount());
					try {
						// 3600 × 1000 ms is one hour between successful passes.
						Thread.sleep(3600 * 1000l);// 主控线程休眠
					} catch (InterruptedException e) {
						Trace
						.trace("主控线程休眠被打断,Exception:"
								+ CTEConstance.getThrowableStackMsg(e));
					}
				}catch(Exception ce){
					// Catches failures while reading rows, such as a wrong element type, and
					// retries after 10 minutes.
					Trace.trace("主控线程出现异常,Exception:"+CTEConstance.getThrowableStackMsg(ce));
					try {
						Thread.sleep(600 * 1000l);// 主控线程休眠
					} catch (InterruptedException ie) {
					}
				}
		}catch(Exception e){
			// 忽略异常,继续轮询
			Trace.trace("主控线程取栏目信息时出现异常,Exception:" + CTEConstance.getThrowableStackMsg(e));
			// Outer catch for failures looking up or running the procedure; it also waits 10
			// minutes.
			try {
				Thread.sleep(600 * 1000l);// 主控线程休眠
			} catch (InterruptedException ie) {
			}
		}
		}
	}

	/**
	 * 当前时间符合条件，启动相应生成线程
	 * 
	 * @throws Exception
	 */
	private void processWatchThread() throws Exception {
		// 判断程序线程的开启情况
		CheckTag = checkTags.containsKey(ItemName) ? (String) checkTags.get(ItemName) : "";
		// Digits 0–5 are year and month, 0–7 add the day, 0–9 add the hour, and 8–13 give HHmmss.
		currTime = getCurrentTime("yyyyMMddHHmmss");
		// Frequency "1" runs once per month. "2" runs once per day, but only after the time of day
		// passes SendTime read as an integer, so "083000" runs on the first hourly poll after
		// 08:30:00. "3" runs once per hour. Anything else returns without starting a thread. A
		// null Frequence or a non-numeric SendTime throws to run's per-row catch.
		if ((Frequence.equals("1"))
				&& (!CheckTag.equals(currTime.substring(0, 6)))) {// 按月的处理方式
			Trace.trace(ItemName + "当月处理开始");
			CheckTag = currTime.substring(0, 6);// 按月的处理方式,处理过后每月只处理一次
		} else if ((Frequence.equals("2"))
				&& (!CheckTag.equals(currTime.substring(0, 8)))
				&& ((Integer.parseInt(currTime.substring(8, 14))) > (Integer
						.parseInt(SendTime)))) {// 按天的处理方式,处理过后每日只处理一次
			Trace.trace(ItemName + "当日处理开始");
			CheckTag = currTime.substring(0, 8);
		} else if ((Frequence.equals("3"))
				&& (!CheckTag.equals(currTime.substring(0, 10)))) { // 按小时的处理方式,处理过后每小时只处理一次
			Trace.trace(ItemName + "实时处理开始");
			CheckTag = currTime.substring(0, 10);// 确切到了小时
		} else {
			Trace.trace(ItemName + "已经处理或配置有误");
			return;// 防止2,3情况下,忘记调整时间,以免误导致的错误,小时不能同天不同点,天6位也同
		}
		// 启动线程
		checkTags.put(ItemName, CheckTag);
		startWatchThread();

	}

	/**
	 * 启动生成线程,级联中断
	 * 
	 * @throws Exception
	 */
	private void startWatchThread() throws Exception {
		boolean isStockAlive = false;

		// A missing map entry yields null, and the resulting exception is treated as "not alive".
		try {// 如果原有没有启动,也防止NULL
			subWatchThread = (Thread) watchThreads.get(ItemName);
			isStockAlive = subWatchThread.isAlive();
		} catch (Exception e) {
			isStockAlive = false;
		}

		if (isStockAlive) {// 如果原有生成线程依旧活着,则打断原有线程
			// The interrupt only flags the old thread and wakes its blocking calls; it stops only
			// if its generateTask reacts to that.
			subWatchThread.interrupt();
			Trace.trace("原有" + ItemName + "生成线程已被打断");
		}
		// Only null skips the item; an empty name reaches Class.forName, fails, and is traced.
		if (GenerateTaskName != null) {
			try {
				GenerateTaskThread runable = (GenerateTaskThread) Class
						.forName(GenerateTaskName).newInstance();
				subWatchThread = new Thread(threadGroup, runable,
						GenerateTaskName);
				subWatchThread.setName(ItemName + "生成线程");
				Trace.trace(ItemName + "生成线程启动");
				subWatchThread.start();
				// The map entry is replaced only when the new thread has started.
				watchThreads.put(ItemName, subWatchThread);
			} catch (Exception e) {
				Trace
				.trace(ItemName + "生成任务线程处理失败,Exception:"
						+ CTEConstance.getThrowableStackMsg(e));
			}
		} else {
			Trace.trace("该栏目生成线程为空");
		}

	}

	/**
	 * 停止主控线程
	 */
	public void terminate() throws CTEException {
		// The interrupt cuts short the current sleep so the loop sees isStop without waiting up to
		// an hour.
		isStop = true;
		mainWatchThread.interrupt();
	}

	/**
	 * 功能解释》 获取系统当前时间
	 * 
	 * @param fmt 时间格式
	 * @return 格式化后的当前时间
	 */
	public static String getCurrentTime(String fmt) {

		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		// A new formatter on each call, using the default time zone and locale, so no formatter
		// instance is shared between threads.
		SimpleDateFormat formatter = new SimpleDateFormat(fmt);

		return formatter.format(date);

	}
}
