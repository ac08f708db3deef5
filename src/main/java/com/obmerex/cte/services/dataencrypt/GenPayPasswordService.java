/*
 * Builds a short payment password from values in a Context. The named fields are trimmed and
 * joined, hashed with SHA1, and the digest is Base64-encoded. That text is encrypted with Des
 * under the configured key, and the Base64 of the ciphertext is cut to payPasswordLen characters.
 * persistentFrom sets the key and length from XML attributes, so it must run before getPayPassword
 * for configured values to apply; otherwise the field defaults are used.
 */
package com.obmerex.cte.services.dataencrypt;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.util.crypt.Base64;
import com.obmerex.util.crypt.Des;
import com.obmerex.util.crypt.SHA1;

import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class GenPayPasswordService extends Service {
	Vector inParams = new Vector();

	/**
	 * Number of characters kept from the encoded result; it must not exceed that result's length.
	 */
	int payPasswordLen = 16;
	String key = "CHANGE_ME_KEY";

	public GenPayPasswordService() {
	}

	public GenPayPasswordService(String name) throws IOException {
		super(name);
	}

	public String getPayPassword(Context context, String[] fields)
			throws TranFailException {
		StringBuffer buffer = new StringBuffer();
		try {
			for (int i = 0; i < fields.length; i++) {
				// Null fields are skipped, so fields ["a","b"] holding " 12 " and null give "12";
				// any lookup failure aborts with a TranFailException.
				String fieldValue = (String) (context.getValueAt(fields[i]));
				if (fieldValue != null)
					buffer.append(fieldValue.trim());
			}
		} catch (Exception e) {
			throw new TranFailException(
					"GenPayPasswordService001",
					new StringBuffer(String.valueOf(getClass().getName()))
							.append(".getPayPassword()").toString(),
					"GenPayPasswordService Error.",
					CTEConstance.getThrowableStackMsg(e));
		}

		String msg = new String(buffer);
		byte SHAS2[] = new byte[21];
		SHA1 sha1 = new SHA1();
		sha1.init();
		// Bytes come from the platform default charset, so the same fields can yield a different
		// password under another default.
		sha1.update(msg.getBytes(), msg.getBytes().length);
		SHAS2 = sha1.end();
		byte byEncoded[] = (new Base64()).encode(SHAS2);
		String messageStr = new String(byEncoded);
		Des des = new Des();
		byte byResult[] = (new Base64()).encode(des.encrypt(key, messageStr
				.getBytes()));
		// substring throws if the encoded ciphertext is shorter than payPasswordLen.
		return new String(byResult).substring(0, payPasswordLen);
	}

	public Object persistentFrom(Node aNode) {
		NamedNodeMap attrMap = aNode.getAttributes();
		int len = attrMap.getLength();
		for (int i = 0; i < len; i++) {
			Node tmpNode = attrMap.item(i);
			String nodeName = tmpNode.getNodeName().trim();
			String nodeValue = tmpNode.getNodeValue();
			// Matching is by suffix, so any attribute name ending in "payPasswordLen" or "key"
			// applies; a later match overwrites an earlier one, and a non-numeric length throws
			// NumberFormatException.
			if (nodeName.endsWith("payPasswordLen"))
				payPasswordLen = Integer.parseInt(nodeValue);
			else if (nodeName.endsWith("key"))
				key = nodeValue;
		}

		return this;
	}
}
