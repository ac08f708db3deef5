/*
 * Holds process-wide static state as public fields: session and connection counters, configuration
 * tables, pools, lazily loaded message resources and a monitoring agent, and reset() puts all of
 * it back to its starting values. Alongside that state sit stateless helpers: date formatting,
 * stack-trace text, deep copies of nested collections, charset and path lookups read from Configs
 * settings, and building file paths under the ini path. Operation concurrency limits work in two
 * steps: loadSystemInfo reads the per-operation limits once, then callers bracket each operation
 * with opParallelLock and opParallelUnlock. The MC methods forward to mcAgent only when it is set,
 * and they swallow every error.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.international.MessageResources;
import com.obmerex.cte.base.international.MessageResourcesFactory;
import com.obmerex.cte.clientserver.MultiChannelRegistry;
import com.obmerex.cte.services.jdbc.JDBCConnectionPool;
import com.obmerex.mandc4ctp.plugin.MCInterface;
import com.obmerex.mci.base.ChannelsManager;
import com.obmerex.util.crypt.Base64;
import com.obmerex.util.crypt.SHA1;
import com.obmerex.util.pool.KeyedObjectPool;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

/**
 * <p>
 * Title：CTEConstance
 * </p>
 * 
 * <p>
 * Description:CTE需要用到的一些常用函数
 * </p>
 */
public class CTEConstance {
    /**
     * 错误信息正文的hashtable
     */
    public static Hashtable errorMsgTable = null;

    /**
     * 数据库连接池
     */
    public static JDBCConnectionPool JDBCPool = null;

    /**
     * 当前登陆的数量
     */
    public static int logonCount = 0;

    /**
     * 在线用户的数量
     */
    public static int onlineCount = 0;

    /**
     * 当前MQ连接项
     */
    public static int mqInUseNum = 0;

    /**
     * 当前MQ连接数
     */
    public static int mqConnectionNum = 0;
    /**
     * Each bundle cache stays null until its getResourceTableFor* getter first runs, and the
     * getter keeps the loaded bundle afterwards; reset() nulls all three so the next call loads
     * them again.
     */
    private static MessageResources resourceBoundForCTP = null;
    private static MessageResources resourceBoundForCTE = null;
    private static MessageResources resourceBoundForApp = null;

    /**
     * Cache behind getResourceTableCodeTran, loaded from the "codeTran" resources on first use and
     * cleared by reset().
     */
    private static MessageResources codeMapTable = null;

    /**
     * reset() sets this back to "".
     */
    public static String appServerID = "";

    /**
     * 当前CICS连接数
     */
    public static int cicsConnectionNum = 0;

    /**
     * 当前正在使用的CICS客户端连接数
     */
    public static int inUsedcicsConnectionNum = 0;

    /**
     * 当前TCPIP客户端连接数
     */
    public static int tcpipConnectionNum = 0;

    /**
     * 当前正在使用的TCPIP客户端连接数
     */
    public static int inUsedTcpipConnectionNum = 0;

    /**
     * Maps an operation key to its maximum concurrency, held as the raw string from the file read
     * by initializeLimitedOpList; it stays null until that runs.
     */
    public static Hashtable limitedOpListConfig = null;

    /**
     * Holds the current number of running calls per operation key, and is also the monitor that
     * opParallelLock and opParallelUnlock synchronize on; reset() swaps in a new empty table.
     */
    public static Hashtable opList = new Hashtable();

    /**
     * While this is null, every appendMCData, mcEnd, addMCMessage and mcMCRequest call does
     * nothing.
     */
    public static MCInterface mcAgent = null;

    /**
     * reset() replaces this with a fresh ChannelsManager rather than clearing it, so references
     * taken earlier still point at the old instance.
     */
    public static ChannelsManager manager = new ChannelsManager();

    public static KeyedObjectPool ctxPool = null;

    /**
     * HTTP Communication对象池
     */
    public static Service HTTPCommPool = null;

    /**
     * 获取指定格式的当前日期
     * 
     * @param fmt
     *          格式
     * @return String
     */
    public static String getCurrentTime(String fmt) {
        // Each call builds a new SimpleDateFormat, so concurrent callers share no formatter state;
        // a pattern that is not valid makes the constructor throw IllegalArgumentException.
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime(); // 获取当前日期
        SimpleDateFormat formatter = new SimpleDateFormat(fmt);
        return formatter.format(date); // 转换为指定格式
    }

    /**
     * 返回Exception里的stackMessage
     * 
     * @param e
     *          Exception
     * 
     * @return String
     */
    public static String getExceptionStackMsg(Exception e) {
        // Any Exception is a Throwable, so the shared implementation covers this case; a null
        // argument yields "".
        return getThrowableStackMsg(e);
    }

    /**
     * 获取Reader的字符串
     * 
     * @param reader
     *          Reader
     * @exception Exception
     * @return String
     */
    public static String getLargerString(Reader reader) throws Exception {
        // The buffer starts at 1,024,000 chars and grows by the same amount each time. For
        // example, once 1,024,000 chars are stored, a further 1,024-char read gives off+len =
        // 1,025,024, which triggers a copy into a 2,048,000-char array.
        char content[] = new char[1024000];
        char buffer[] = new char[1024];
        int len = 0;
        int off = 0;
        int contentLen = 1024000;
        while (true) {
            // read may return fewer than 1,024 chars, so only len chars are copied; -1 marks end
            // of stream, and the reader is left open for the caller.
            len = reader.read(buffer);
            if (len == -1) {
                break;
            }

            // The array grows before the copy so that arraycopy never writes past contentLen; only
            // the filled prefix 0..off is carried over.
            if (off + len > contentLen) {
                char[] tmp = new char[contentLen + 1024000];
                System.arraycopy(content, 0, tmp, 0, off);
                content = tmp;
                contentLen = contentLen + 1024000;
            }

            System.arraycopy(buffer, 0, content, off, len);
            off += len;
        }

        // Only the off chars actually read become the string, so the unused tail of the array is
        // dropped.
        return new String(content, 0, off);
    }

    /**
     * 返回Throwable里的stackMessage
     * 
     * @param e
     *          Throwable
     * 
     * @return String
     */
    public static String getThrowableStackMsg(Throwable e) {
        try {
            if (e == null) {
                return "";
            }

            // printStackTrace writes the class, message, frames and any causes into the
            // StringWriter, which captures the full multi-line trace as text.
            StringWriter stringWriter = new StringWriter();
            PrintWriter print = new PrintWriter(stringWriter);
            e.printStackTrace(print);

            return new String(stringWriter.getBuffer());
        } catch (Exception ee) {
            // If capturing the trace fails, the one-line toString form is returned, so the method
            // never throws.
            return e.toString();
        }
    }

    public static boolean isElementNode(Node aNode) {
        // Null and every node type other than ELEMENT_NODE (text, comment, attribute and so on)
        // return false.
        if (aNode == null) {
            return false;
        }

        if (aNode.getNodeType() == Node.ELEMENT_NODE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 输出调试信息
     * 
     * @param msg
     *          调试信息
     */
    public static void printDebugeMsg(String msg) {
        String degEnable = null;
        try {
            // The setting is read on every call, so changing enableDebuge takes effect without a
            // restart; a lookup that throws counts as disabled.
            degEnable = (String) Configs.getSettings().getValueAt("enableDebuge");
        } catch (Exception e) {
        }

        // Only the exact lowercase string "true" turns output on; "TRUE" or " true" keep it off.
        if (degEnable != null && degEnable.equals("true")) {
            System.out.println(msg);
        }
    }

    /**
     * 转换成SHA字符串
     * 
     * @param source
     *          String
     * @exception Exception
     * @return String
     */
    public static String toSHA(String source) throws Exception {
        byte[] input = (byte[]) null;
        Base64 b64 = new Base64();
        // getBytes() uses the platform default charset, so the same text can give different
        // digests on JVMs whose default encodings differ.
        input = source.getBytes();
        SHA1 sha1 = new SHA1();
        sha1.init();
        sha1.update(input, input.length);
        // The digest bytes are Base64-encoded so the hash can be stored or compared as printable
        // text.
        byte[] byEncoded = b64.encode(sha1.end());
        return new String(byEncoded);
    }

    /**
     * 获取配置文件里的字符集设置
     * 
     * @param isHtmlContent
     *          字段为html时为true
     * @return String
     */
    public static String getCharSet(boolean isHtmlContent) {
        String fieldName;
        if (isHtmlContent) {
            fieldName = "htmlEnCoding";
        } else {
            fieldName = "encoding";
        }

        // GBK is the fallback both when the settings lookup throws and when it returns null or
        // only whitespace.
        String encoding = "GBK";

        try {
            encoding = (String) Configs.getSettings().getValueAt(fieldName);
        } catch (Exception e) {
        }

        if (encoding == null || encoding.trim().length() == 0) {
            encoding = "GBK";
        }

        return encoding;
    }

    public static String getCharSet(String netType, boolean isHtmlContent) {
        String fieldName;
        if (isHtmlContent) {
            fieldName = "sessionCfg.htmlEnCoding";
        } else {
            fieldName = "sessionCfg.encoding";
        }

        String encoding = "GBK";

        try {
            // The key is the prefix plus netType with no separator, e.g. netType "WAP" reads
            // "sessionCfg.encodingWAP". A missing or blank value falls back to the general
            // encoding or htmlEnCoding setting, and from there to GBK.
            encoding = (String) Configs.getSettings().getValueAt(fieldName + netType);
        } catch (Exception ee) {
            encoding = getCharSet(isHtmlContent);
        }

        if (encoding == null || encoding.trim().length() == 0) {
            encoding = getCharSet(isHtmlContent);
        }

        return encoding;
    }

    /**
     * 通过克隆构造一个Hashtable
     * 
     * @param srcTable
     *          原始Hashtable
     * @exception CloneNotSupportedException
     * @return Hashtable
     */
    public static Hashtable cloneHashtable(Object srcTable) throws CloneNotSupportedException {
        if (srcTable == null) {
            return null;
        }

        // The cast throws ClassCastException, not CloneNotSupportedException, when the argument is
        // not a Hashtable.
        Hashtable src = (Hashtable) srcTable;
        Hashtable cloned = new Hashtable(src.size());
        Enumeration keys = src.keys();

        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = src.get(key);
            // Keys are deep-copied as well as values, so a mutable key in the copy is a separate
            // object from the source key.
            Object clonedKey = cloneObject(key);
            Object clonedValue = cloneObject(value);
            cloned.put(clonedKey, clonedValue);
        }

        return cloned;
    }

    /**
     * 判断对象的类型并使用相应的方法进行克隆
     * 
     * @param value
     *          原始对象
     * @exception CloneNotSupportedException
     * @return Object
     */
    public static Object cloneObject(Object value) throws CloneNotSupportedException {
        if (value == null) {
            return null;
        } else if (value instanceof String | value instanceof Number) {
            return value;
        } else {
            // 可丢弃异常
            try {
                // The cast acts as a type test: it succeeds for any reference array (String[],
                // Object[] and so on) but fails for primitive arrays such as int[], which then
                // fall through to the checks below.
                Object[] tmp = (Object[]) value;
                return cloneArray(value);
            } catch (Exception e) {
            }

            // Vector and ArrayList are checked separately because each is rebuilt as its own type;
            // any other List goes to the reflective clone below.
            if (value instanceof Vector) {
                return cloneVector(value);
            }

            if (value instanceof Hashtable) {
                return cloneHashtable(value);
            }

            if (value instanceof ArrayList) {
                return cloneArrayList(value);
            }

            // 可丢弃异常
            try {
                Class[] emptyTypes = new Class[] {};
                Object[] emptyArgs = new Object[] {};
                // getMethod finds only public methods, so a class that does not expose a public
                // clone() ends up here with NoSuchMethodException, which is rethrown as
                // CloneNotSupportedException naming the object.
                Method cloneMethodForValue = value.getClass().getMethod("clone", emptyTypes);
                return cloneMethodForValue.invoke(value, emptyArgs);
            } catch (Exception e1) {
                throw new CloneNotSupportedException("Unable to clone Object: " + value + ",Exception:" + e1.getMessage());
            }
        }
    }

    /**
     * 通过克隆构造一个数组
     * 
     * @param obj
     *          原始数组
     * @exception CloneNotSupportedException
     * @return Object
     */
    public static Object cloneArray(Object obj) throws CloneNotSupportedException {
        if (obj == null) {
            return null;
        }

        Object[] cloned = (Object[]) null;
        Object[] src = (Object[]) obj;

        if (src != null) {
            // Whatever the source component type, the copy is a plain Object[]; e.g. a String[] of
            // 3 becomes an Object[] of 3 with each element passed through cloneObject.
            cloned = new Object[src.length];

            for (int i = 0; i < src.length; i++) {
                cloned[i] = cloneObject(src[i]);
            }

            return cloned;
        } else {
            return cloned;
        }
    }

    /**
     * 通过克隆构造一个ArrayList
     * 
     * @param obj
     *          原始ArrayList
     * @exception CloneNotSupportedException
     * @return Object
     */
    public static Object cloneArrayList(Object obj) throws CloneNotSupportedException {
        if (obj == null) {
            return null;
        }
        ArrayList cloned = null;
        ArrayList src = (ArrayList) obj;

        if (src != null) {
            // The size passed here is only a capacity hint; add(i, ...) with ascending i appends,
            // so the copy keeps the source order.
            cloned = new ArrayList(src.size());

            for (int i = 0; i < src.size(); i++) {
                cloned.add(i, cloneObject(src.get(i)));
            }

            return cloned;
        } else {
            return cloned;
        }
    }

    /**
     * 通过克隆构造一个向量
     * 
     * @param obj
     *          原始向量
     * @exception CloneNotSupportedException
     * @return Object
     */
    public static Object cloneVector(Object obj) throws CloneNotSupportedException {
        if (obj == null) {
            return null;
        }

        Vector cloned = null;
        Vector src = (Vector) obj;

        if (src != null) {
            // Copying element by element through cloneObject makes nested Vectors, Hashtables and
            // arrays deep copies too, not shared references.
            cloned = new Vector(src.size());

            for (int i = 0; i < src.size(); i++) {
                cloned.add(i, cloneObject(src.elementAt(i)));
            }

            return cloned;
        } else {
            return cloned;
        }
    }

    /**
     * Returns the resource bound.
     * 
     * @return MessageResources
     */
    public static MessageResources getResourceTableForCTP() {
        // This lazy load is not synchronized, so two first callers may each create the bundle; the
        // value stored last is the one kept.
        if (getResourceBoundForCTP() == null) {
            CTEConstance.setResourceBoundForCTP(MessageResourcesFactory.createFactory().createResources("CTP"));
        }

        return getResourceBoundForCTP();
    }

    /**
     * Returns the resource bound.
     * 
     * @return MessageResources
     */
    public static MessageResources getResourceTableForCTE() {
        if (getResourceBoundForCTE() == null) {
            CTEConstance.setResourceBoundForCTE(MessageResourcesFactory.createFactory().createResources("CTE"));
        }

        return getResourceBoundForCTE();
    }

    /**
     * Returns the resource bound.
     * 
     * @return MessageResources
     */
    public static MessageResources getResourceTableForApp() {
        // The bundle name used here is "appSystem", which differs from the method's suffix.
        if (getResourceBoundForApp() == null) {
            CTEConstance.setResourceBoundForApp(MessageResourcesFactory.createFactory().createResources("appSystem"));
        }

        return getResourceBoundForApp();
    }

    /*
     * Returns the resource bound.
     */
    public static MessageResources getResourceTableCodeTran() {
        if (getCodeMapTable() == null) {
            CTEConstance.setCodeMapTable(MessageResourcesFactory.createFactory().createResources("codeTran"));
        }

        return getCodeMapTable();
    }

    /**
     * Splits "language_country_variant" at the first two underscores, e.g. "en_US_POSIX" gives
     * ("en","US","POSIX"), "zh_CN" gives ("zh","CN",""), and "fr" gives ("fr","",""). A null or
     * empty argument gives the JVM default locale.
     */
    public static Locale getDefaultLocale(String languageMsg) {
        if (languageMsg == null || languageMsg.length() == 0) {
            return getDefaultLocale();
        }

        String language = "";
        String country = "";
        String viriat = "";
        int idx = languageMsg.indexOf("_");

        if (idx != -1) {
            language = languageMsg.substring(0, idx);
            // After the first underscore is removed, the rest is searched again, so any further
            // underscores stay inside the variant, e.g. "a_b_c_d" gives variant "c_d".
            languageMsg = languageMsg.substring(idx + 1);
            int idx1 = languageMsg.indexOf("_");

            if (idx1 != -1) {
                country = languageMsg.substring(0, idx1);
                viriat = languageMsg.substring(idx1 + 1);
            } else {
                country = languageMsg;
            }
        } else {
            language = languageMsg;
        }

        if (language == null) {
            language = "";
        }

        if (country == null) {
            country = "";
        }

        if (viriat == null) {
            viriat = "";
        }

        return new Locale(language, country, viriat);
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    /**
     * Every static field goes back to its initial value, and the caches in ClassesContainer and
     * CTEActionFlowCache are cleared, so a later initialization starts from scratch.
     */
    public static void reset() {
        // Nulling the bundle caches makes the next getResourceTableFor* call build a fresh bundle
        // from the factory.
        CTEConstance.setResourceBoundForCTP(null);
        CTEConstance.setResourceBoundForCTE(null);
        CTEConstance.setResourceBoundForApp(null);
        CTEConstance.setCodeMapTable(null);
        ClassesContainer.reset();
        CTEActionFlowCache.clear();
        errorMsgTable = null;
        JDBCPool = null;
        logonCount = 0;
        onlineCount = 0;
        mqInUseNum = 0;
        mqConnectionNum = 0;
        appServerID = "";
        cicsConnectionNum = 0;
        inUsedcicsConnectionNum = 0;
        tcpipConnectionNum = 0;
        inUsedTcpipConnectionNum = 0;
        limitedOpListConfig = null;
        opList = new Hashtable();
        mcAgent = null;
        manager = new ChannelsManager();
        ctxPool = null;
        HTTPCommPool = null;

        // Pruning the root Context happens only when a root exists, because getRoot() can return
        // null before initialization.
        if (Context.getRoot() != null) {
            Context.getRoot().prune();
        }

        MultiChannelRegistry.resetInstance();
    }

    /**
     * These increments and decrements are synchronized on the class so that concurrent calls do
     * not lose updates; nothing keeps the counters from going below zero.
     */
    public static synchronized void onlineCountPlus() {
        onlineCount++;
    }

    public static synchronized void onlineCountReduce() {
        onlineCount--;
    }

    public static synchronized void logonCountPlus() {
        logonCount++;
    }

    public static synchronized void logonCountReduce() {
        logonCount--;
    }

    public static synchronized void mqInUseNumPlus() {
        mqInUseNum++;
    }

    public static synchronized void mqInUseNumReduce() {
        mqInUseNum--;
    }

    public static synchronized void mqConnectionNumPlus() {
        mqConnectionNum++;
    }

    public static synchronized void mqConnectionNumReduce() {
        mqConnectionNum--;
    }

    public static String getAppFullWebPathBeforeLogon(String systemId) {
        try {
            // The key is the prefix plus systemId with no separator; a lookup that throws falls
            // back to "/", while a value the settings return as null is passed through unchanged.
            return (String) Configs.getSettings().getValueAt("sessionCfg.appFullWebPath" + systemId);
        } catch (Exception e) {
        }

        return "/";
    }

    public static String getAppFullWebPath(HttpServletRequest req) {
        // A root-deployed application has context path "", which becomes "/"; "/bank" becomes
        // "/bank/".
        String path = req.getContextPath();
        return (path.endsWith("/") ? path : (path + "/"));
    }

    public static void sendMessageToMonitor(String msg) {
        try {
            // Any failure, including a missing root context or a service that is not a
            // MonitorInteface, is swallowed, so the monitor never interrupts the caller.
            MonitorInteface monitor = (MonitorInteface) Context.getRoot().getService("monitor");
            monitor.sendMessageToMonitor(msg);
        } catch (Exception e) {
        }
    }

    public static void initializeLimitedOpList() throws Exception {
        // A new table is assigned before the file is read, so a failed read leaves an empty or
        // partly filled table instead of the previous one.
        limitedOpListConfig = new Hashtable();

        String line = "";
        int index = 0;
        String fileName = (String) Configs.getSettings().getValueAt("limitedOpList");
        fileName = genFilePath(fileName);

        BufferedReader in = new BufferedReader(new FileReader(fileName));

        while ((line = in.readLine()) != null) {
            // Only a # in the first column marks a comment; a line indented before # is trimmed
            // and parsed like any other line.
            if (line.startsWith("#") || line.trim().length() == 0) {
                continue;
            }

            line = line.trim();
            index = line.indexOf("=");

            // An index of 0 or less means no key or no '=', and an index at the last position
            // means an empty value; both kinds of line are skipped.
            if (index <= 0 || index >= line.length() - 1) {
                continue;
            }

            // Only the value is trimmed again, so "op1 = 5" stores key "op1 " (with a trailing
            // space) and value "5"; a repeated key keeps its last value.
            limitedOpListConfig.put(line.substring(0, index), line.substring(index + 1).trim());
        }

        in.close();
    }

    public static String getContextResource() {
        if (Context.getRoot() == null) {
            return "\nCotontext：null\n";
        }

        // The text is each context's toString on its own line, from the root down through every
        // descendant.
        StringBuffer buffer = new StringBuffer("\nContext：\n");
        return buffer.append(getContextRC(Context.getRoot())).toString();
    }

    public static String getContextRC(Context ctx) {
        StringBuffer buffer = new StringBuffer(ctx.toString() + "\n");

        if (ctx.getChildren() != null) {
            for (int j = 0; j < ctx.getChildren().size(); j++) {
                // The recursion is depth-first, with children taken in Vector order, so each
                // subtree is printed in full before the next sibling.
                buffer.append(getContextRC((Context) ctx.getChildren().elementAt(j)));
            }
        }

        return buffer.toString();
    }

    /**
     * The exception is printed and then rethrown, so startup sees the failure instead of running
     * with a partial limit table.
     */
    public static void loadSystemInfo() throws Exception {
        try {
            initializeLimitedOpList();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 交易并行管理锁
     * 
     * @param operKey
     *          String
     */
    public static void opParallelLock(String operKey) throws ActionFlowExceedException {
        // Returns without locking when the key is null, when opLimitedEnable is not exactly
        // "true", or when the key has no configured limit; such operations are never counted.
        if (operKey == null) {
            return;
        }

        boolean limitEnable = false;

        try {
            limitEnable = ((String) Configs.getSettings().getValueAt("opLimitedEnable")).equals("true");
        } catch (Exception e) {
        }

        if (!limitEnable) {
            return;
        }

        // Callers must pair every successful call here with opParallelUnlock on the same key once
        // the operation ends, or the slot stays taken.
        if (limitedOpListConfig.get(operKey) != null) {
            int maxNum = -1;

            try {
                // A limit that is not a number is removed from the configuration, and maxNum stays
                // -1, so this call is refused; later calls find no limit and run unlimited.
                maxNum = Integer.parseInt((String) limitedOpListConfig.get(operKey));
            } catch (Exception ei) {
                limitedOpListConfig.remove(operKey);
            }

            if (maxNum <= 0) {
                throw new ActionFlowExceedException("交易并发数限制：交易[" + operKey + "]超过了最大并发数[0]");
            }

            // The check and the increment happen under one lock on opList, so two threads cannot
            // both take the last slot. With a maximum of 2, the first call stores 1, the second
            // stores 2, and the third sees 2 >= 2 and throws.
            synchronized (opList) {
                if (opList.get(operKey) != null) {
                    int curNum = ((Integer) opList.get(operKey)).intValue();

                    if (curNum >= maxNum) {
                        throw new ActionFlowExceedException("交易并发数限制：交易[" + operKey + "]超过了最大并发数[" + curNum + "]");
                    }

                    opList.put(operKey, new Integer(curNum + 1));
                } else {
                    opList.put(operKey, new Integer(1));
                }
            }
        }
    }

    /**
     * 交易并行管理解锁
     * 
     * @param operKey
     *          String
     */
    public static void opParallelUnlock(String operKey) {
        if (operKey == null) {
            return;
        }

        boolean limitEnable = false;

        try {
            limitEnable = ((String) Configs.getSettings().getValueAt("opLimitedEnable")).equals("true");
        } catch (Exception e) {
        }

        if (!limitEnable) {
            return;
        }

        // Keys never counted by opParallelLock have no entry here, so unlocking them is a no-op.
        if (opList.get(operKey) == null) {
            return;
        }

        try {
            synchronized (opList) {
                // The entry is decremented but never removed, so an idle operation stays in the
                // table with count 0.
                int curNum = ((Integer) opList.get(operKey)).intValue();
                opList.put(operKey, new Integer(curNum - 1));
            }
        } catch (Exception e) {
            // If the stored count cannot be read as an Integer, the key is dropped from both the
            // limit and the count tables, which turns off limiting for it.
            try {
                limitedOpListConfig.remove(operKey);
            } catch (Exception e1) {
            }

            opList.remove(operKey);
        }
    }

    /**
     * @param resourceBoundForCTP
     *          The resourceBoundForCTP to set.
     */
    public static void setResourceBoundForCTP(MessageResources resourceBoundForCTP) {
        CTEConstance.resourceBoundForCTP = resourceBoundForCTP;
    }

    /**
     * @return MessageResources
     */
    private static MessageResources getResourceBoundForCTP() {
        return resourceBoundForCTP;
    }

    /**
     * @param resourceBoundForCTE
     *          The resourceBoundForCTE to set.
     */
    public static void setResourceBoundForCTE(MessageResources resourceBoundForCTE) {
        CTEConstance.resourceBoundForCTE = resourceBoundForCTE;
    }

    /**
     * @return MessageResources
     */
    private static MessageResources getResourceBoundForCTE() {
        return resourceBoundForCTE;
    }

    /**
     * @param resourceBoundForApp The resourceBoundForApp to set.
     */
    public static void setResourceBoundForApp(MessageResources resourceBoundForApp) {
        CTEConstance.resourceBoundForApp = resourceBoundForApp;
    }

    /**
     * @return resourceBoundForApp
     */
    private static MessageResources getResourceBoundForApp() {
        return resourceBoundForApp;
    }

    /**
     * @param codeMapTable The codeMapTable to set.
     */
    public static void setCodeMapTable(MessageResources codeMapTable) {
        CTEConstance.codeMapTable = codeMapTable;
    }
 
    /**
     * @return MessageResources
     */
    private static MessageResources getCodeMapTable() {
        return codeMapTable;
    }

    public static Object getServiceInRootCtx(String name) throws TranFailException {
        try {
            // Every failure, including a null root context, becomes a TranFailException that
            // carries the message and the full stack trace text.
            return Context.getRoot().getService(name);
        } catch (Exception e) {
            throw new TranFailException("CTEConstance777", "CTEConstance.getServiceInRootCtx(String name)",
                                        "find service " + name + " failure.", e.getMessage(), getThrowableStackMsg(e));
        }
    }

    public static String genFilePath(String fileName) {

        if (fileName == null) {
            return "";
        }

        String sysDelim = "\\";
        String iniPath = Configs.getIniPath();

        if (iniPath.indexOf("http://") != -1) {
            sysDelim = "/";
        } else {
            sysDelim = System.getProperty("file.separator");
        }

        // When the separator is not a backslash, each backslash is replaced with it; the inserted
        // separator never contains a backslash, so the loop ends. On Unix, "conf\\ops.txt" becomes
        // "conf/ops.txt".
        if (!sysDelim.endsWith("\\") && fileName.indexOf("\\") != -1) {
            while (true) {
                int idx = fileName.indexOf("\\");

                if (idx == -1) {
                    break;
                }

                fileName = fileName.substring(0, idx) + sysDelim + fileName.substring(idx + 1);
            }
        }

        // In the same way, forward slashes become a backslash when the separator is "\\", e.g.
        // "conf/ops.txt" becomes "conf\\ops.txt" on Windows.
        if (!sysDelim.endsWith("/") && fileName.indexOf("/") != -1) {
            while (true) {
                int idx = fileName.indexOf("/");

                if (idx == -1) {
                    break;
                }

                fileName = fileName.substring(0, idx) + sysDelim + fileName.substring(idx + 1);
            }
        }

        // The ini path and the normalized name are joined with one separator, e.g. "/app" + "/" +
        // "conf/ops.txt"; a null fileName returns "" before any of this.
        return Configs.getIniPath() + sysDelim + fileName;
    }

    public static void appendMCData(String objectType, String objectName, com.obmerex.cte.base.Context ctx, Object mcdata) {
        try {
            if (mcAgent != null) {
                mcAgent.appendMCData(objectType, objectName, ctx, mcdata);
            }
        } catch (Exception e) {
        }
    }

    public static void appendMCData(String objectType, String objectName, com.obmerex.cte.base.Context ctx,
                                    Object mcdata, String hstime) {
        try {
            if (mcAgent != null) {
                // This overload records the data and then closes the record through mcEnd, so
                // callers need no separate end call.
                mcAgent.appendMCData(objectType, objectName, ctx, mcdata, hstime);
                mcEnd(objectType, objectName, ctx);
            }
        } catch (Exception e) {
        }
    }

    public static void mcEnd(String objectType, String objectName, com.obmerex.cte.base.Context ctx) {
        try {
            if (mcAgent != null) {
                mcAgent.mcEnd(objectType, objectName);
            }
        } catch (Exception e) {
        }
    }

    public static void registObjectDescriptor(String objectType, String objectName,
                                              String objectDesc, String sessionId) {
    }

    public static void addMCMessage(Object request1, String message) {
        try {
            if (mcAgent != null) {
                // A message is recorded only when an agent exists, the argument is an
                // HttpServletRequest and the request carries an MCID attribute; in every other
                // case nothing is recorded.
                if (request1 instanceof javax.servlet.http.HttpServletRequest) {
                    javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) request1;
                    String mcid = (String) request.getAttribute("MCID");

                    if (mcid != null) {
                        Vector v = (Vector) request.getAttribute("MCVMSG");

                        // The message Vector is created on first use and kept on the request, so
                        // every message for one request goes into the same list.
                        if (v == null) {
                            v = new Vector(10);
                            request.setAttribute("MCVMSG", v);
                        }

                        // Each entry is the message followed by a time stamp and an HTML line
                        // break, e.g. "login ok[10:15:02:37]<br>".
                        v.addElement(message + "[" + getSystemTime("HH:mm:ss:S") + "]<br>");
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static void mcMCRequest(javax.servlet.http.HttpServletRequest request, long intelTime) {
        try {
            if (mcAgent != null) {
                String mcid = (String) request.getAttribute("MCID");
                Vector v = (Vector) request.getAttribute("MCVMSG");

                // A request with no MCVMSG list (addMCMessage never recorded anything for it) is
                // not reported.
                if (v == null) {
                    return;
                }

                // The total time is appended to the message list before the record is handed to
                // the agent, and mcEnd then closes it under the same MCID.
                v.addElement(" [共耗时 " + intelTime + " ms.]");

                mcAgent.appendMCData(mcid, "", request, null, String.valueOf(intelTime));
                mcAgent.mcEnd(mcid, "");
            }
        } catch (Exception e) {
        }
    }

    public static String getSystemTime(String fmt) {
        SimpleDateFormat dateFmt1 = new SimpleDateFormat(fmt);
        Calendar c1 = Calendar.getInstance();
        return dateFmt1.format(c1.getTime());
    }

    public static String getASCIIFileContent(String fileName) {
        // try-with-resources closes the reader on both the normal and the error path.
        try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
            StringBuffer buffer = new StringBuffer();
            String line = null;

            while ((line = in.readLine()) != null) {
                // readLine strips line terminators and none are added back, so the lines come out
                // joined with no separators.
                buffer.append(line);
            }

            return buffer.toString();
        } catch (Exception e) {
            // Errors such as a missing file are returned as the exception's text instead of
            // thrown, so callers cannot tell them from file content by the return value alone.
            return e.toString();
        }
    }
}
