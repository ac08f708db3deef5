/*
 * Wraps a Context for one host call over DSR. Callers put request fields into the context's keyed
 * collection, and callDSR picks a pool by area code. getSendMsg packs the fields into a binary
 * message following a per-transaction template from DsrCommService, and setRecvMsg unpacks the
 * reply into the same collection before dsrResultHandler checks the status fields. Every field, in
 * both directions, is a two-byte big-endian length followed by bytes in the CTEConstance charset,
 * and each template module starts with an eight-byte name plus a two-byte count.
 */
package com.obmerex.cte.services.dsr;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEInvalidParameterException;
import com.obmerex.cte.base.CTEObjectExistException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.CompoundedElement;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;
import com.obmerex.cte.services.dsr.base.DsrGateConnection;
import com.obmerex.cte.services.dsr.base.DsrMessage;
import com.obmerex.cte.services.dsr.base.pool.ConnectionPoolDriver;
import com.obmerex.cte.services.dsr.base.pool.ConnectionPoolManager;
import com.obmerex.cte.services.dsr.base.pool.Message;
import com.obmerex.cte.services.dsr.data.DsrDataConstance;
import com.obmerex.cte.services.dsr.data.DsrDataElementType;
import com.obmerex.cte.services.dsr.data.DsrStaticStrType;
import com.obmerex.cte.services.dsr.data.DsrStrType;

import java.util.Vector;

public class DsrOperation {
	/**
	 * Working collection used by every add, remove and existence check; the constructor takes it
	 * from the context, so until setOperationData replaces it, writes here are visible to the
	 * getters that read through operation.
	 */
	private KeyedCollection data;

	/**
	 * Context that getDataElement, getIntAt and getStringAt read through, so those lookups follow
	 * the context's own resolution rather than data.
	 */
	Context operation = null;

	/** * 创建一个DsrOperation对象实例。 **/
	public DsrOperation(Context context) {
		operation = context;
		data = context.getKeyedCollection();
	}

	/** 该方法用来设置Operation中的数据项。 **/
	public void addDataElement(DataElement dataElement) throws DsrException {
		try {
			// Both collection branches end in the same data.addElement call; the split only
			// changes the message prefix of a wrapped failure.
			if (dataElement instanceof IndexedCollection) {
				this.addIndexedCollection((IndexedCollection) dataElement);
			} else if (dataElement instanceof KeyedCollection) {
				this.addKeyedCollection((KeyedCollection) dataElement);
			} else {
				data.addElement(dataElement);
			}
		}
		catch (Exception e) {
			throw new DsrException("dsr交易过程中addDataElement错误 "
					+ e.getMessage());
		}
	}

	/** 向operation中添加一个数据域。 **/
	public void addDataField(String fieldName, Object fieldValue)
			throws DsrException {
		try {
			// The DsrException thrown here is caught below and wrapped again, so its text appears
			// after the prefix; a value that is not a String fails the cast and is reported the
			// same way.
			if (fieldValue instanceof CompoundedElement) {
				throw new DsrException(
						"Invalid request in addDataField(String fieldName, Object fieldValue)");
			} else {
				data.addElement(fieldName, (String) fieldValue);
			}
		}
		catch (Exception e) {
			throw new DsrException("dsr交易过程中addDataElement错误 "
					+ e.getMessage());
		}
	}

	/**
	 * 该方法向Operation中添加一个IndexedCollection
	 * 
	 * @param dataElement
	 *            (待添加的IndexedCollection)
	 */
	public void addIndexedCollection(IndexedCollection dataElement)
			throws DsrException {
		try {
			data.addElement(dataElement);
		}
		catch (Exception e) {
			throw new DsrException("DsrOperationStep addIndexedDataCollection错误 "
					+ e.getMessage());
		}
	}

	/**
	 * 该方法向Operation中添加一个KeyedCollection
	 * 
	 * @param dataElement
	 *            (待添加的KeyedCollection)
	 */
	public void addKeyedCollection(KeyedCollection dataElement)
			throws DsrException {
		try {
			data.addElement(dataElement);
		}
		catch (Exception e) {
			throw new DsrException("DsrOperationSetp addKeyedDataCollection出错 "
					+ e.getMessage());
		}
	}

	/** 该方法根据输入的数据项名称返回某一数据元素。 **/
	public DataElement getDataElement(String dataName) throws DsrException {
		try {
			return operation.getElementAt(dataName);
		}
		catch (Exception e) {
			throw new DsrException("DsrOperationStup getDataElement出错 "
					+ e.getMessage());
		}
	}

	/**
	 * * 该方法根据输入的IndexedCollection的数据名称返回IndexedCollection。 *
	 * 如果不存在指定数据名称的IndexedCollection对象，方法抛出对应的异常。
	 **/
	public IndexedCollection getIndexedCollection(String dataName)
			throws DsrException {
		try {
			return (IndexedCollection) data.getElement(dataName);
		}
		catch (Exception e) {
			throw new DsrException("DsrOperationStep getIndexedDataCollection出错 "
					+ e.getMessage());
		}
	}

	/** 该方法用来得到指定字符串域的值，并返回整型 **/
	public int getIntAt(String dataName) throws DsrException {
		try {
			// A missing, null or non-numeric value such as "12a" throws inside Integer.valueOf and
			// is rewrapped; "12" yields 12 by unboxing.
			return Integer.valueOf((String) (operation.getValueAt(dataName)));
		}
		catch (Exception e) {
			throw new DsrException("DsrOperationStep getIntAt出错 "
					+ e.getMessage());
		}
	}

	/** * 该方法根据输入的KeyedCollection的数据名称返回KeyedCollection。 **/
	public KeyedCollection getKeyedCollection(String dataName)
			throws DsrException {
		try {
			return (KeyedCollection) data.getElement(dataName);
		}
		catch (Exception e) {
			throw new DsrException("DsrOperationStep getKeyedDataCollection出错"
					+ e.getMessage());
		}
	}

	/** * 返回该Operation中维护的KeyedDataCollection对象。 **/
	public KeyedCollection getOperationData() {
		return data;
	}

	/** 该方法用来得到指定数据域的值，并返回字符串 * */
	public String getStringAt(String dataName) throws DsrException {
		try {
			return (String) (operation.getValueAt(dataName));
		}
		catch (Exception e) {
			throw new DsrException("DsrOperationStep getStringAt出错"
					+ e.getMessage());
		}
	}

	/** 该方法可以判断数据集合中是否存在某一个数据元素。 **/
	public boolean isElementExist(String dataName) {
		return data.isElementExist(dataName);
	}

	/** 删除一个数据域。 **/
	public void removeDataField(String dataName) throws DsrException {
		try {
			data.removeElementAt(dataName);
		}
		catch (Exception e) {
			throw new DsrException("DsrOperationStep removeDataField出错"
					+ e.getMessage());
		}
	}

	/**
	 * 向operation中设置一个数据域的值。 如果不存在本名字的数据域，则Operation会自动产生一个相应的数据域。 因而， *
	 * 亦可以应用本方法为Operation添加新的数据域。
	 **/
	public void setFieldValue(String dataName, Object fieldValue)
			throws DsrException {
		try {
			if (fieldValue instanceof CompoundedElement) {
				throw new Exception(
						"Invalid request in setFieldValue(String dataName, Object fieldValue)");
			}
			else {
				// Existing fields take any non-compound value, while a new field goes through the
				// String overload, so a non-String value for an absent name fails the cast.
				if (isElementExist(dataName))
					data.setValueAt(dataName, fieldValue);
				else
					data.addElement(dataName, (String) fieldValue);
			}
		}
		catch (Exception e) {
			throw new DsrException("DSROperationStep setFieldValue错误"
					+ e.getMessage());
		}
	}

	/** * 设置该Operation中维护的KeyedDataCollection对象。 **/
	public void setOperationData(KeyedCollection data) {
		this.data = data;
	}

	/**
	 * 调用DSR交易，失败抛出DsrException
	 * 
	 * @param dsrTranName
	 *            DSR接口名
	 * @param areaCode
	 *            地区代码
	 * @throws DsrException
	 *             交易错误
	 */
	public void callDSR(String dsrTranName, String areaCode)
			throws DsrException {
		// A null or empty code is rejected before the lookup; a known code maps to an array whose
		// index 0 names the connection pool and index 1 holds the numeric application number put
		// in the message head.
		if (areaCode == null || areaCode.equals("") ) {
			throw new DsrException("DsrOperation callDsr中的areaCode为空");
		}
		String[] appnoAndPoolName = (String[]) DsrCommService.areaList
				.get(areaCode);
		if (appnoAndPoolName == null) {
			throw new DsrException("Dsr连接池中没有此地区对应的poolId");
		}
		// 60 * 1000 is passed through as the wait for a pooled connection.
		dsr(dsrTranName, appnoAndPoolName, 60 * 1000);
	}

	/**
	 * 以指定的类发DSR包
	 * 
	 * @param dsrTranName
	 *            DSR接口名
	 * @param conTimeout
	 *            获取连接的等待时间
	 * @throws DsrException
	 *             交易错误
	 */
	private void dsr(String dsrTranName, String[] appnoAndPoolName,
			int conTimeout) throws DsrException {

		ConnectionPoolManager poolman = null;
		DsrGateConnection conn = null;
		Message msg = null;

		// The steps run in a fixed order: take a connection, build, send and read the message,
		// unpack the reply into the collection, and only then check status, since dsrResultHandler
		// reads values that setRecvMsg has just stored.
		try {
			poolman = ConnectionPoolDriver
					.getConnectionPoolManager(appnoAndPoolName[0]);
			conn = (DsrGateConnection) poolman.getConnection(conTimeout);

			msg = getSendMsg(dsrTranName, appnoAndPoolName[1]);

			DsrMessage b = null;
			try {
				conn.send(msg);
				b = null;
			}
			catch (Exception ee) {
				throw new DsrException("DsrOperationStep dsr向DSR服务器发送数据包失败");
			}
			try {
				b = (DsrMessage) conn.recv();
			}
			catch (Exception ee) {
				throw new DsrException("DsrOperationStep dsr从DSR服务器接收数据包失败。");
			}

			setRecvMsg(dsrTranName, b);

			dsrResultHandler();
		}
		catch (DsrException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new DsrException("DSROperationStep 试图对["
					+ appnoAndPoolName[0] + "]标识的dsr服务器通信失败！");
		}
		finally {
			// Only a connection that was actually obtained is released; a failure in
			// getConnectionPoolManager or getConnection leaves conn null and nothing to return.
			if (conn != null) {
				poolman.releaseConnection(conn);
			}
		}
	}

	/** dsr返回码处理类 */
	private void dsrResultHandler() throws DsrException {
		// getStringAt throws when a field cannot be read at all, so the null checks below only
		// cover fields that are present with a null value.
		String tranOk = getStringAt("TRANSOK");
		String errNo = getStringAt("ERR_NO");
		String tableName = getStringAt("TABLE_NAME");
		String tsfStat = getStringAt("TSF_STAT");

		if (tranOk == null)
			tranOk = "";
		if (errNo == null)
			errNo = "";
		if (tableName == null)
			tableName = "";
		if (tsfStat == null)
			tsfStat = "";

		// 返回码100也统一当错误处理
		if (tsfStat.trim().equals("0") && tranOk.trim().equals("0"))
			;
		else if (!tsfStat.trim().equals("0")) {
			throw new DsrException("没有成功调用到主机程序！主机错误码[" + errNo + "] ");
		}
		else if (!errNo.trim().equals("0") && !errNo.trim().equals("100")) {
			throw new DsrException("调用主机程序失败！主机错误码[" + errNo + "] "
					+ tableName);
		}
		else {
			throw new DsrException("调用主机程序失败！主机错误码[" + errNo + "]");
		}
	}

	/** 组合发送数据包 */
	private Message getSendMsg(String dsrTranName, String appNo)
			throws DsrException {
		// 根据交易名取得交易模版
		Vector vTranTemplete = DsrCommService.getADsrTranTmplete(dsrTranName);

		// A null template means the transaction name is not configured; setRecvMsg repeats this
		// lookup without such a check.
		if (vTranTemplete == null)
			throw new DsrException("交易调用失败：交易[" + dsrTranName + "]在配置文件中未定义");

		// 获得具体的APPNO
		DsrMessage msg = new DsrMessage();
		// The transaction code must be mapped and fit in the eight bytes after the date, or the
		// copy below fails and dsr reports a generic error.
		String dsrT = (String) (DsrCommService.tranCodeMap.get(dsrTranName));
		msg.setHead(Integer.parseInt(appNo));

		byte[] bContent = new byte[2048];

		int idx = 0;

		String headStr = DsrDataConstance.getWorkDate("MMdd"); // 4字节的工作日期
		byte[] bbx = new byte[12];
		// The date must encode to at least four bytes; bbx ends up as four date bytes followed by
		// the code, zero-padded to twelve.
		System.arraycopy(getBytes(headStr), 0, bbx, 0, 4);
		System.arraycopy(getBytes(dsrT), 0, bbx, 4, getBytes(dsrT).length);
		System.arraycopy(bbx, 0, bContent, 0, 12); // 交易码即为通信数据的开始
		// Bytes 12 through 42 stay zero, and setRecvMsg also starts reading at offset 43, so both
		// sides share this fixed header size.
		idx = 43;

		// 按模块组合交易内容
		for (int i = 0; i < vTranTemplete.size(); i++) {
			Vector vModul = (Vector) vTranTemplete.elementAt(i);
			// 先处理模块
			String[] aTmp = (String[]) vModul.elementAt(0);
			String modulName = (String) aTmp[0]; // 模块名称
			int iFieldSize = Integer.parseInt(aTmp[3]);

			if (iFieldSize == 0) {
				continue; // iFieldSize为0,则此模块为返回模块。生成发送数据包时不处理
			}

			// 如果指定了发往主机的模块名称
			String tmpName = modulName;
			if (aTmp[5] != null) {
				tmpName = aTmp[5];
			}

			// 为模块添加头
			DSRPackMsg bMsg = packModul(bContent, tmpName, iFieldSize, idx);

			// packModul and pack may return a larger buffer, so both the offset and the array are
			// taken back from the result each time.
			idx = bMsg.getLen();
			bContent = bMsg.getBMsg();

			// 处理具体数据元素
			for (int j = 1; j < vModul.size(); j++) {
				DsrDataElementType type = (DsrDataElementType) vModul
						.elementAt(j);

				// Fields with IO type 2 are not sent, while the receive side skips IO type 1, so
				// each field's direction comes from its type.
				if (type.getIOType() == 2) {
					continue;
				}

				String descValue = null;
				// Static types send their configured value; a type that is neither static nor
				// DsrStrType leaves descValue null, and format receives null.
				if (type instanceof DsrStaticStrType)
					descValue = type.getDataValue();
				else if (type instanceof DsrStrType) {
					String dataName = type.getDataName();
					try {
						descValue = getStringAt(dataName);
					}
					catch (DsrException e) {

						// 取不到值时使用配置的默认值
						if (type.getDataValue() == null)
							throw e;
						else {
							descValue = type.getDataValue();
							// The default is also written back, so the operation's data shows the
							// value that was sent.
							this.setFieldValue(dataName, descValue);
						}
					}
				}

				// format runs for each sent field before pack counts its byte length.
				descValue = type.format(descValue);

				DSRPackMsg bMsg1 = pack(bContent, descValue, idx);
				idx = bMsg1.getLen();
				bContent = bMsg1.getBMsg();
			}
		}

		// 按实际长度截取bContent
		byte[] tmp = new byte[idx];
		System.arraycopy(bContent, 0, tmp, 0, idx);
		msg.setContent(tmp);

		return msg;
	}

	/** 处理模块 */
	private DSRPackMsg packModul(byte[] b, String modulName, int size, int idx)
			throws DsrException {
		// Grows the buffer when fewer than 11 bytes remain; e.g. idx 2040 in a 2048-byte buffer
		// gives a new 2552-byte array with the old content copied.
		if (idx + 10 >= b.length) {
			int buf = 512;
			byte tmp[] = new byte[idx + buf];
			System.arraycopy(b, 0, tmp, 0, b.length);
			b = tmp;
		}
		byte bx[] = new byte[8];
		// Truncation counts characters while the copy below counts bytes, so the name must still
		// encode to at most eight bytes.
		if (modulName.length() > 8) {
			modulName = modulName.substring(0, 8);
		}
		// 模块名不足8字节时补0
		byte[] tTmp = getBytes(modulName);
		System.arraycopy(tTmp, 0, bx, 0, tTmp.length);
		System.arraycopy(bx, 0, b, idx, 8);

		idx += 8;
		// The size is written big-endian in two bytes; e.g. 300 becomes 0x01 0x2C, and bits above
		// the low 16 are dropped.
		b[idx++] = (byte) ((size & 0xFF00) >>> 8); // 填入后2个字节的长度
		b[idx++] = (byte) (size & 0x00FF);

		return new DSRPackMsg(idx, b);
	}

	/** 组合返回数据包 */
	private void setRecvMsg(String dsrTranName, DsrMessage msg)
			throws CTEObjectExistException, CTEBizRuleException, DsrException,
			CTEInvalidParameterException {
		// 根据交易名取得交易模版
		Vector vTranTemplete = DsrCommService.getADsrTranTmplete(dsrTranName);

		byte[] bContent = msg.getContent();
		// Reading starts after the same 43-byte header that getSendMsg leaves.
		int idx = 43;

		// 按模块拆包
		for (int i = 0; i < vTranTemplete.size(); i++) {
			Vector modul = (Vector) vTranTemplete.elementAt(i);
			// modul内数据元素

			// 处理具体模块
			String[] aTmp = (String[]) modul.elementAt(0);
			String modulName = (String) aTmp[0]; // 模块名称
			int fieldNum = Integer.parseInt(aTmp[2]); // 定义的输入数据项个数
			int oFieldNums = Integer.parseInt(aTmp[4]); // 定义的输出数据项个数

			if (oFieldNums == 0) {
				continue; // oFieldNums为0,则此模块为发送模块，解析接收的数据包时不作处理
			}

			// Skips the eight-byte module name without checking it against the template.
			idx = idx + 8;

			int modulSizes = ((bContent[idx++] & 0x0FF) << 8)
					| (bContent[idx++] & 0x0FF);
			// The two-byte count must equal the template's reply count, so a changed host layout
			// stops parsing here instead of misaligning later fields.
			if (oFieldNums != modulSizes) {
				throw new DsrException("解析数据包失败：DSR XML配置文件中的通信区[" + modulName
						+ "]定义的输出数据项个数[" + oFieldNums + "]和接收到的数据项个数["
						+ modulSizes + "]不一致");
			}

			IndexedCollection iColl = null;
			KeyedCollection kColl = null;

			int realRows = -1;
			int unRealRows = -1;
			int rows = -1;

			// Without a list name the values go straight into the operation data; with one, rows
			// are collected into an IndexedCollection of that name, created when absent.
			if (aTmp[6] == null || aTmp[6].trim().length() == 0) {
				kColl = (KeyedCollection) getOperationData();
			}
			else {
				// 接收的条数
				try {
					// INQ_ITEMS must already be readable as an integer in the context when a list
					// module is reached.
					realRows = getIntAt("INQ_ITEMS");
					unRealRows = DsrCommService.dsrCycle;
				}
				catch (DsrException eu) {
					throw new DsrException("getIntAt(INQ_ITEMS)时出错");
				}

				if (!this.isElementExist(aTmp[6])) {
					iColl = new IndexedCollection();
					iColl.setName(aTmp[6]);
					this.addIndexedCollection(iColl);
				}
				else {
					iColl = (IndexedCollection) this.getIndexedCollection(aTmp[6]);
				}

				// 开始组装结果集
				kColl = new KeyedCollection();

				// rows is the smaller of the reported item count and DsrCommService.dsrCycle, so
				// no more than that many rows are kept.
				rows = realRows > unRealRows ? unRealRows : realRows;
			}

			int cnt = 0;
			// 处理具体数据元素
			for (int j = 1; j < modul.size(); j++) {
				DsrDataElementType type = (DsrDataElementType) modul
						.elementAt(j);

				if (type.getIOType() == 1) {
					continue;
				}

				// 获得实际数据
				int len = ((bContent[idx++] & 0x0FF) << 8)
						| (bContent[idx++] & 0x0FF); // 前2个字节为长度
				String dataName = type.getDataName();
				String dataValue = null;
				if (len > 0) {
					byte tmp[] = new byte[len];
					try {
						// A length that runs past the received content ends the parse with a
						// DsrException.
						System.arraycopy(bContent, idx, tmp, 0, len);
					}
					catch (Exception e) {
						throw new DsrException("解析数据包失败,接收到的数据包不正确。");
					}
					idx += len;
					dataValue = getString(tmp);
				}
				dataValue = type.unformat(dataValue);
				// 返回值为null时置为空串
				if (dataValue == null)
					dataValue = "";

				// A repeated name within one row overwrites the earlier value instead of adding a
				// second element.
				if (kColl.isElementExist(dataName)) {
					try {
						kColl.setValueAt(dataName, dataValue);
					}
					catch (CTEObjectNotFoundException e) {
					}
				}
				else {
					kColl.addElement(dataName, dataValue);
				}

				cnt++;

				// 一行数据项取满后加入结果集，并开始新的一行
				if (iColl != null) {
					// Every aTmp[2] values form one row, so that count must be non-zero here.
					// Example: width 3 and rows 2 add rows at cnt 3 and 6, while the row completed
					// at cnt 9 is parsed but dropped; kColl is reset either way.
					if (cnt % fieldNum == 0) {
						if (cnt / fieldNum <= rows)
							iColl.addElement(kColl);
						kColl = new KeyedCollection();
					}
				}
			}
		}
	}

	/** 获得默认编码的字节集合 */
	private byte[] getBytes(String src) throws DsrException {
		// A null string yields null, which pack sends as an empty field.
		if (src == null) {
			return null;
		}
		try {
			// getString uses the same charset, so packed and unpacked text map the same way.
			return src.getBytes(CTEConstance.getCharSet(false));
		}
		catch (Exception e) {
			throw new DsrException("DsrOperationStep getBytes出错" + e.getMessage());
		}
	}

	/** 获得默认编码的字符串 */
	private String getString(byte[] bSrc) throws DsrException {
		if (bSrc == null) {
			return null;
		}
		try {
			return new String(bSrc, CTEConstance.getCharSet(false));
		}
		catch (Exception e) {
			throw new DsrException("DsrOperationStep getString出错" + e.getMessage());
		}
	}

	/** 组成DSR的一个数据域 */
	private DSRPackMsg pack(byte[] b, String desc, int idx)
			throws DsrException {
		// A null desc sends just the two zero length bytes.
		int len = 0;
		byte[] bTmp = (byte[]) null;
		bTmp = getBytes(desc);
		if (desc != null) {
			len = bTmp.length;
		}

		// Grows the buffer when the field plus its length prefix would not fit, by at least 512
		// bytes; e.g. a 600-byte value grows it by 602.
		if (idx + len + 2 >= b.length) {// 超过部分重新定义byte
			int buf = 512;
			if (len + 2 > 512) {
				buf = len + 2;
			}
			byte tmp[] = new byte[idx + buf];
			System.arraycopy(b, 0, tmp, 0, b.length);
			b = tmp;
		}
		b[idx++] = (byte) ((len & 0xFF00) >>> 8); // 先填入2个字节的长度
		b[idx++] = (byte) (len & 0x00FF);
		if (len > 0) {
			System.arraycopy(bTmp, 0, b, idx, len);
			idx += len;
		}
		return new DSRPackMsg(idx, b);
	}
}
