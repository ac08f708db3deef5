/*
 * Builds and parses a composite field made of fixed-length subfields, each a VISAInteral8583Field
 * whose name is looked up in a KeyedCollection. formatKeyedCollection joins each subfield's padded
 * value in element order, and unformatKeyedCollection cuts the input into the same subfields in
 * the same order and hands each piece back to its subfield. persistentFrom reads dataName and
 * codingFlag from the configuration node.
 */
package com.obmerex.cte.formats.msg8583;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.RecordFormat;
import com.obmerex.cte.base.Trace;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VISAComplexFormat extends RecordFormat {
	String dataName;

	int codingFlag;

	NamedNodeMap attrList;

	public String formatKeyedCollection(KeyedCollection keyedcollection)
			throws CTEException, CTEInvalidRequestException {

		boolean debugFlag = true;

		int i = 0;
		String retStr = "";

		for (i = 0; i < formatElements.size(); i++) {
			// The cast sits outside the try, so an element of another type ends the call with a
			// ClassCastException.
			VISAInteral8583Field formatelement = (VISAInteral8583Field) formatElements
					.elementAt(i);

			try {
				DataElement dataelement = keyedcollection.getElementAt(formatelement.getFieldName());
				Trace.trace("复合域数据:"+formatelement.getFieldName()+"  =  "+dataelement.getValue());
				retStr += formatelement.format(dataelement,null);
			} catch (Exception e) {
				Trace.trace(e.toString());
				// CTEExceptions and runtime exceptions pass through unchanged; any other checked
				// exception is wrapped in a RuntimeException.
				if (e instanceof CTEException) throw (CTEException) e;
				if (e instanceof RuntimeException) throw (RuntimeException) e;
				throw new RuntimeException(e);
			}
			
		}

		return retStr;
	}

	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);

		attrList = aNode.getAttributes();

		for (int i = 0; i < attrList.getLength(); i++) {
			Node attrNode = attrList.item(i);
			String nodeName = attrNode.getNodeName();
			String nodeValue = attrNode.getNodeValue();

			if (nodeName.equals("dataName")) {
				this.dataName = nodeValue;
			} else if (nodeName.equals("codingFlag")) {
				this.codingFlag = Integer.parseInt(nodeValue);
			}
		}

		return this;
	}

	public KeyedCollection unformatKeyedCollection(Object data,
			KeyedCollection keyedcollection) throws CTEInvalidRequestException {
		// The string is converted with the platform default charset, so offsets count bytes, not
		// chars.
		byte[] bytes = ((String) data).getBytes();
		int offset = 0;
		try {

		for (int i = 0; i < formatElements.size(); i++) {
			VISAInteral8583Field formatelement = (VISAInteral8583Field) formatElements
					.elementAt(i);

			String extractedData = null;
			// For these subfields the end is offset plus the subfield's fixed length.
			int fmtContentOff = formatelement.preUndecoration(bytes, offset,
					bytes.length);

			if (fmtContentOff == -1) {
				fmtContentOff = bytes.length;
				extractedData = new String(bytes, offset, bytes.length
						- offset);
			} else {
				// undecoration throws when fewer than fieldLen bytes remain; the outer catch
				// traces it and returns the collection with only the earlier subfields filled.
				extractedData = new String(formatelement.undecoration(bytes,
						offset, fmtContentOff));
			}
			// A subfield that cannot be found or set is only traced, and parsing moves on to the
			// next one.
			try {
				DataElement dataelement = keyedcollection.getElementAt(formatelement.getFieldName());
				formatelement.unformat(extractedData, dataelement);

			} catch (Exception e) {
				Trace.trace(e.toString());
			}
			offset = fmtContentOff;
		}
		return keyedcollection;
		}
		catch(Exception tempE){
			Trace.trace("主机返回明细包数据不全！");
		}
		return keyedcollection;
	}
}
