/*
 * Reads a DSR service definition into static tables shared by all instances. It maps area codes to
 * a pool id and application number, maps transaction names to host codes, and builds module
 * templates for each transaction. Each template is a Vector of modules, and each module is a
 * header String[] followed by data items instantiated by class name. dsrCycle is read before the
 * modules are built, so row modules get exactly dsrCycle copies of their fields. The connection
 * pool defined in the node is started last and stopped by terminate.
 */
package com.obmerex.cte.services.dsr;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.services.dsr.base.pool.ConnectionPoolDriver;
import com.obmerex.cte.services.dsr.data.DsrDataElementType;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DSR通讯服务: 从服务定义读取地区(地区代码 → 连接池id、应用号)、交易(交易名 → 主机交易码、模块模版)
 * 和一次返回的最多记录数dsrCycle, 并启动其中定义的DSR网关连接池。
 * 
 * <pre>
 * &lt;DsrCommService id=".." dsrCycle="3"&gt;
 *   &lt;ConnectionPoolManager id="pool" ...&gt;&lt;HostResource .../&gt;&lt;/ConnectionPoolManager&gt;
 *   &lt;area code="0101" poolId="pool" appNo="12"/&gt;
 *   &lt;tran id="交易名" tranCode="主机交易码"&gt;
 *     &lt;module name="模块名" hostName="发往主机的模块名" iCollName="多行结果集名"&gt;
 *       &lt;field type="DsrStrType" dataName=".." value="默认值" ioType="1 发送|2 接收|0 收发" format=".."/&gt;
 * </pre>
 * 
 * 有iCollName的模块其数据项为一行, 模版中按dsrCycle行重复。
 */
public class DsrCommService extends Service {

	/** 地区代码 → String[]{连接池id, 应用号} */
	public static Hashtable areaList = new Hashtable();

	/** 交易名 → 主机交易码 */
	public static Hashtable tranCodeMap = new Hashtable();

	/** 一次返回的最多记录数 */
	public static int dsrCycle;

	/** 交易名 → 模块模版(Vector of Vector{String[7], DsrDataElementType...}) */
	private static Hashtable tranTmpletes = new Hashtable();

	public static Vector getADsrTranTmplete(String tranName) {
		return (Vector) tranTmpletes.get(tranName);
	}

	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);
		Element root = (Element) aNode;
		try {
			// A missing dsrCycle reads as an empty string, which fails parsing and aborts the
			// whole load as a CTEException.
			dsrCycle = Integer.parseInt(root.getAttribute("dsrCycle"));
			// getElementsByTagName searches all descendants, not only direct children.
			NodeList areas = root.getElementsByTagName("area");
			for (int i = 0; i < areas.getLength(); i++) {
				Element area = (Element) areas.item(i);
				// A repeated area code replaces the earlier entry, and the tables keep entries
				// from earlier loads.
				areaList.put(area.getAttribute("code"), new String[] { area.getAttribute("poolId"), area.getAttribute("appNo") });
			}
			NodeList trans = root.getElementsByTagName("tran");
			for (int i = 0; i < trans.getLength(); i++) {
				Element tran = (Element) trans.item(i);
				tranCodeMap.put(tran.getAttribute("id"), tran.getAttribute("tranCode"));
				Vector vTran = new Vector();
				NodeList modules = tran.getElementsByTagName("module");
				for (int j = 0; j < modules.getLength(); j++) {
					vTran.addElement(readModule((Element) modules.item(j)));
				}
				tranTmpletes.put(tran.getAttribute("id"), vTran);
			}
			// The pool starts only after all tables were read; any earlier failure leaves it
			// unstarted.
			ConnectionPoolDriver.initialize(aNode);
		} catch (Exception e) {
			Trace.trace(e);
			throw new CTEException("DsrCommService", "DsrCommService.persistentFrom(Node)", e.toString());
		}
		return null;
	}

	/** 模块: {名称, 未用, 每行数据项数, 发送项数, 接收项数, 发往主机的模块名, 结果集名}, 其后为数据项 */
	private Vector readModule(Element module) throws Exception {
		Vector vModul = new Vector();
		NodeList fields = module.getElementsByTagName("field");
		String iCollName = module.hasAttribute("iCollName") ? module.getAttribute("iCollName") : null;
		// Row modules repeat their fields dsrCycle times, e.g. 4 fields with dsrCycle 3 give 12
		// items.
		int rows = iCollName == null ? 1 : dsrCycle;
		int sendCount = 0;
		int recvCount = 0;
		for (int r = 0; r < rows; r++) {
			for (int k = 0; k < fields.getLength(); k++) {
				Element field = (Element) fields.item(k);
				// Each row gets new instances, so rows share no item objects; type must name a
				// class in the data package.
				DsrDataElementType type = (DsrDataElementType) Class.forName(
						"com.obmerex.cte.services.dsr.data." + field.getAttribute("type")).newInstance();
				type.setDataName(field.getAttribute("dataName"));
				if (field.hasAttribute("value"))
					type.setDataValue(field.getAttribute("value"));
				if (field.hasAttribute("ioType"))
					type.setIOType(Integer.parseInt(field.getAttribute("ioType")));
				type.setFormat(field.hasAttribute("format") ? field.getAttribute("format") : null);
				// Any ioType but 2 counts as sent and any but 1 as received, so 0 counts as both:
				// ioTypes 1, 2 and 0 over 3 rows give 6 sent and 6 received.
				if (type.getIOType() != 2)
					sendCount++;
				if (type.getIOType() != 1)
					recvCount++;
				vModul.addElement(type);
			}
		}
		// The header goes in at index 0; it holds the per-row field count, while the send and
		// receive counts cover all rows.
		vModul.insertElementAt(new String[] { module.getAttribute("name"), null, String.valueOf(fields.getLength()),
				String.valueOf(sendCount), String.valueOf(recvCount),
				module.hasAttribute("hostName") ? module.getAttribute("hostName") : null, iCollName }, 0);
		return vModul;
	}

	/** 关闭连接池 */
	public void terminate() throws CTEException {
		ConnectionPoolDriver.destroy();
	}
}
