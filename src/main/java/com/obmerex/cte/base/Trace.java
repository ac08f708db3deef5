package com.obmerex.cte.base;

/**
 * 系统跟踪信息输出,settings的enableDebuge为true时输出调试级(L)信息
 */
public class Trace {

	public static boolean enableTraces = false;

	/**
	 * 按settings重新设置跟踪开关
	 */
	public static void reset() {
		try {
			// Any failure reading settings, including missing settings, leaves tracing off. Only
			// the exact string "true" turns it on.
			enableTraces = "true".equals(Configs.getSettings().getValueAt("enableDebuge"));
		} catch (Exception e) {
			enableTraces = false;
		}
	}

	public static void trace(String msg) {
		System.out.println(msg);
	}

	public static void trace(Throwable e) {
		e.printStackTrace(System.out);
	}

	/**
	 * @param comp 组件名
	 * @param level 级别 H M L
	 * @param type 类型 D I W E S T
	 * @param tid 终端号,可为null
	 * @param msg 信息
	 */
	public static void trace(String comp, String level, String type, String tid, String msg) {
		// Only level L is suppressed by the switch. H, M and any other level always print.
		if ("L".equals(level) && !enableTraces) {
			return;
		}
		// Example: comp "CS", level "H", type "E", tid "T1", msg "x" prints "[CS][HE][T1] x". A
		// null tid drops the third bracket.
		System.out.println(new StringBuffer("[").append(comp).append("][").append(level).append(type)
			.append("]").append(tid == null ? "" : "[" + tid + "]").append(" ").append(msg));
	}

	public static void trace(String comp, String level, String type, String tid, Exception e) {
		trace(comp, level, type, tid, CTEConstance.getThrowableStackMsg(e));
	}

	public static void trace(boolean on, String comp, String level, String type, String tid, String msg) {
		if (on) {
			trace(comp, level, type, tid, msg);
		}
	}
}
