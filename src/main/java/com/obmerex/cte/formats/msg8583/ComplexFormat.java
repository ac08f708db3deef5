/*
 * Converts one detail record between a KeyedCollection and packet text, using the Interal8583Field
 * list in formatElements. Formatting joins each field's output in list order, then encodes the
 * text as bytes, converting GBK to EBCDIC when the EBCDIC attribute is set. Unformatting reverses
 * this: it decodes the bytes, then walks the fields with a running byte offset and fills the
 * record. persistentFrom must run first, because it sets icollName, dataName and isEBCDIC. A
 * non-empty icollName selects indexed mode; otherwise dataName names a single collection in the
 * context.
 */
package com.obmerex.cte.formats.msg8583;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.RecordFormat;
import com.obmerex.cte.base.Trace;

import java.nio.charset.Charset;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ComplexFormat extends RecordFormat {
	/**
	 * When non-empty, names the IndexedCollection in the context, and records are read from or
	 * appended to it.
	 */
	String icollName;
	/**
	 * Names the context collection when icollName is empty; in indexed unformatting it is passed
	 * to DataElement.readObject to create a fresh record.
	 */
	String dataName;
	/**
	 * Stays false unless persistentFrom sees an attribute named EBCDIC.
	 */
	boolean isEBCDIC = false;
	NamedNodeMap attrList;
	
	/**
	 * 根据回应报文中的index和明细名称格式化出明细包数据
	 * 
	 * @param ind
	 *            int 明细索引
	 * @param context
	 *            Context 报文对象(内存)
	 * @return 8583报文格式的明细包数据
	 * @exception CTEInvalidRequestException
	 *                非CTE标准格式异常
	 */
	public byte[] formatContext(int ind, Context context) throws CTEException,
			CTEInvalidRequestException, CTEInvalidRequestException {
		// 判断消息明细包名称是否有效完整
		String retStr = "";
		// In indexed mode the record at position ind is formatted; otherwise the collection named
		// dataName is. A wrong type, a bad index or a field failure is rethrown as
		// CTEInvalidRequestException carrying only the message.
		if (icollName!=null && icollName.length()>0){
			try {
				IndexedCollection icoll = (IndexedCollection)context.getElementAt(icollName);
				KeyedCollection kcoll = (KeyedCollection)icoll.getElementAt(ind);
				retStr = formatKeyedCollection(kcoll);
			} catch (Exception e) {
				throw new CTEInvalidRequestException(e.getMessage(), "", "");
			}
		}else{
			try {
				KeyedCollection kcoll = (KeyedCollection)context.getElementAt(dataName);
				retStr = formatKeyedCollection(kcoll);
			} catch (Exception e) {
				throw new CTEInvalidRequestException(e.getMessage(), "", "");
			}			
		}
		
		// In EBCDIC mode the text is encoded as GBK first, so the converter receives GBK bytes;
		// otherwise the platform default charset is used.
		byte[] content = isEBCDIC ? retStr.getBytes(Charset.forName("GBK")) : retStr.getBytes();
		if (isEBCDIC){
			byte[] converted =  EBCDIC2GBKConvertor.GBK2EBCDIC(content);
			return converted;
		}else{
			return content;
		}		
	}
	
	/**
	 * 格式化出'KeyedCollectionName'的明细集合
	 * 
	 * @param keyedcollection
	 *            KeyedCollection 一笔明细对应的KeyedCollection
	 * @return String final-body 明细包字符串
	 * @exception CTEException
	 *                非CTE标准格式异常
	 */
	public String formatKeyedCollection(KeyedCollection keyedcollection)
			throws CTEException, CTEInvalidRequestException {
		// Because debugFlag is always true, every field name and value is traced.
		boolean debugFlag = true;
		String retStr="";
		for (int i = 0; i < formatElements.size(); i++) {
			// Every element must be an Interal8583Field; otherwise the cast failure is caught
			// below and rethrown.
			Interal8583Field formatelement = (Interal8583Field) formatElements.elementAt(i);
			try {				
				DataElement dataelement = keyedcollection.getElementAt(formatelement.getFieldName());
				if (debugFlag){
					Trace.trace("明细包数据:" + formatelement.getFieldName() + "  =  "
								+ dataelement.getValue());
				}
				// Field outputs are concatenated with no separator, so field order fixes their
				// positions.
				retStr = retStr + formatelement.format(dataelement,isEBCDIC);
			} catch (Exception e) {
				com.obmerex.cte.base.Trace.trace(e.toString());
				throw new CTEInvalidRequestException(e.getMessage(), "", "");
			}
		}
		return retStr;
	}
	
	/**
	 * @return Returns the icollName.
	 */
	public String getIcollName() {
		return icollName;
	}
	/**
	 * 节点分析，读取icollName、dataName和EBCDIC属性
	 * 
	 * @param aNode
	 *            节点
	 * @return 自身实例
	 * @exception com.obmerex.cte.base.CTEException
	 *                非CTE标准格式异常
	 */
	public Object persistentFrom(org.w3c.dom.Node aNode)
			throws com.obmerex.cte.base.CTEException {
		// Base parsing runs first; the attributes of the same node are read after it.
		super.persistentFrom(aNode);
		
		attrList = aNode.getAttributes();
		
		for (int i = 0; i < attrList.getLength(); i++) {
			Node attrNode = attrList.item(i);
			String nodeName = attrNode.getNodeName();
			String nodeValue = attrNode.getNodeValue();
			if (nodeName.equals("icollName")) {
				icollName = nodeValue;
			}else if (nodeName.equals("dataName")) {
				dataName = nodeValue;
			}else if (nodeName.equals("EBCDIC")) {
				// Only the attribute's presence matters, so any value, even "false", enables
				// EBCDIC mode.
				isEBCDIC = true;
			}
		}
		return this;
	}
	/**
	 * 根据环路名称获取从主机返回的明细包中的数据，并将数据归集到KeyedCollection中
	 * 
	 * @param content
	 *            返回的明细包数据
	 * @param context
	 *            Context 报文内存对象
	 * @exception CTEInvalidRequestException
	 *                非CTE标准格式异常
	 */
	public KeyedCollection unformatContext(byte[] content, Context context)
			throws CTEInvalidRequestException {
		byte[] bytes;
		if (isEBCDIC){			
			bytes = EBCDIC2GBKConvertor.EBCDIC2GBK(content);
		}else {
			bytes = content;
		}
		String strValue = new String(bytes);
		if (icollName!=null && icollName.length()>0) {
			try {				
				IndexedCollection icoll = (IndexedCollection)context.getElementAt(icollName);
				// Indexed mode builds a new record from the dataName definition, and
				// unformatKeyedCollection appends it to icoll.
				KeyedCollection kcoll = (KeyedCollection)DataElement.readObject(dataName);
				unformatKeyedCollection(strValue, kcoll,icoll);
				return kcoll;
			} catch (Exception e) {
				throw new CTEInvalidRequestException(e.getMessage(), "", "");
			}
		}else{
			try {				
				IndexedCollection icoll = null;
				// Non-indexed mode fills the existing collection in place and passes a null loop,
				// which is never used because icollName is empty.
				KeyedCollection kcoll = (KeyedCollection)context.getElementAt(dataName);
				unformatKeyedCollection(strValue, kcoll,icoll);
				return kcoll;
			} catch (Exception e) {
				throw new CTEInvalidRequestException(e.getMessage(), "", "");
			}			
		}

	}
	/**
	 * 逆格式化相应环路对象的一个明细KeyedCollection，设置icollName时将其加入环路
	 * 
	 * @param s
	 *            Object 一笔明细对应的数据，字符串表现形式
	 * @param keyedcollection
	 *            KeyedCollection 明细对应的KeyedCollection
	 * @param indexedcollection
	 *            IndexedCollection 明细所属的环路
	 * @return null
	 */
	public KeyedCollection unformatKeyedCollection(Object s,KeyedCollection keyedcollection, IndexedCollection indexedcollection)
			throws CTEInvalidRequestException {
		// The text is re-encoded so that offsets count bytes, not characters.
		byte[] sBytes = ((String) s).getBytes();
		try {
			for (int i = 0, offset = 0; i < formatElements.size(); i++) {
				Interal8583Field formatelement = (Interal8583Field) formatElements.elementAt(i);
				String extractedData = null;
				// The returned value is where this field's content ends. A value of -1 makes the
				// field take the rest of the buffer: with a 20-byte buffer at offset 12, bytes 12
				// to 19 are used and the offset becomes 20.
				int fmtContentOff = formatelement.preUndecoration(sBytes, offset, sBytes.length);
				if (fmtContentOff==-1){//直接赋值操作
					fmtContentOff = sBytes.length;
					extractedData = new String(sBytes, offset, sBytes.length - offset);
				}else{
					extractedData = new String(formatelement.undecoration(sBytes,offset, fmtContentOff));
				}
				try {					
					DataElement dataelement = keyedcollection
							.getElementAt(formatelement.getFieldName());
					formatelement.unformat(extractedData, dataelement);
				} catch (Exception e) {
					Trace.trace(e);
				}
				offset = fmtContentOff;
			}
		} catch (Exception e) {
			// Any other failure, such as a short buffer, stops the walk; fields already set are
			// kept.
			Trace.trace("主机返回明细包数据不全！");
		}
		// The record is appended even after an early stop.
		if (icollName!=null && icollName.length()>0){
			indexedcollection.addElement(keyedcollection);
		}
		// Always returns null; unformatContext returns its own kcoll instead.
		return null;
	}
	/**
	 * 逆格式化相应环路对象的一个明细KeyedCollection
	 * 
	 * @param s
	 *            Object 一笔明细对应的数据，字符串表现形式
	 * @param keyedcollection
	 *            KeyedCollection 明细对应的KeyedCollection
	 * @return KeyedCollection 一个明细对应的KeyedCollection
	 */
	public KeyedCollection unformatKeyedCollection(Object s,KeyedCollection keyedcollection)
			throws CTEInvalidRequestException {
		// Walks the fields the same way as the three-argument overload, but appends to no loop and
		// returns the filled record.
		byte[] sBytes = ((String) s).getBytes();
		try {
			for (int i = 0, offset = 0; i < formatElements.size(); i++) {
				Interal8583Field formatelement = (Interal8583Field) formatElements.elementAt(i);
				String extractedData = null;
				int fmtContentOff = formatelement.preUndecoration(sBytes, offset, sBytes.length);
				if (fmtContentOff==-1){//直接赋值操作
					fmtContentOff = sBytes.length;
					extractedData = new String(sBytes, offset, sBytes.length - offset);
				}else{
					extractedData = new String(formatelement.undecoration(sBytes,offset, fmtContentOff));
				}
				try {					
				DataElement dataelement = keyedcollection
				.getElementAt(formatelement.getFieldName());
				formatelement.unformat(extractedData, dataelement);
			} catch (Exception e) {
				Trace.trace(e.toString());
			}
				offset = fmtContentOff;
			}
		} catch (Exception e) {
			Trace.trace("主机返回明细包数据不全！");
		}
		return keyedcollection;
	}
}
