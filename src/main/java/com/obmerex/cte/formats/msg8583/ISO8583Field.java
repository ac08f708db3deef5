/*
 * Encodes and decodes one ISO 8583 field, using three tables indexed by fieldIdx-1 that give each
 * field's maximum length, the digit count of its length prefix and its default padding side.
 * persistentFrom reads the XML attributes and fills fieldLen and changeLength from those tables.
 * The format overloads set the field's bit in a caller-supplied bitmap. They then either delegate
 * to a referenced format, or pad the raw value to fieldLen and prepend a decimal length prefix for
 * variable-length fields. unformat checks the field's bit in the bitmap bytes at the start of
 * content, reads the field at offset, stores it in the Context and returns the next offset.
 * Whichever of these runs first writes the resolved default padChar and alignment back into the
 * fields, and later calls reuse them.
 */
package com.obmerex.cte.formats.msg8583;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Title: 8583报文域格式
 * Description: 
 * 此类代表8583报文的一个域。
 */
public class ISO8583Field extends FormatElement{

	/**
	 * 8583报文规范，按fieldIdx-1索引
	 * 长度不确定的以最大长度赋值,fieldLength为0代表不存储在消息体内。
	 */
	static final int[] fieldLength={
		0,     //   0
	    24,    //   1
	    4,     //   2
	    12,    //   3
	    12,    //   4
	    12,    //   5
	    10,    //   6
	    13,    //   7
	    3,     //   8
	    16,    //   9
	    6,     //  10
	    6,     //  11
	    4,     //  12
	    8,     //  13
	    8,     //  14
	    4,     //  15
	    6,     //  16
	    4,     //  17
	    6,     //  18
	    7,     //  19
	    7,     //  20
	    3,     //  21
	    3,     //  22
	    8,     //  23
	    5,     //  24
	    8,     //  25
	    1,     //  26
	    12,    //  27
	    12,    //  28
	    12,    //  29
	    12,    //  30
	    5,     //  31
	    5,     //  32
	    28,    //  33
	    37,    //  34
	    104,   //  35
	    10,    //  36
	    3,     //  37
	    4,     //  38
	    2,     //  39
	    3,     //  40
	    16,    //  41
	    10,    //  42
	    9,     //  43
	    76,    //  44
	    13,    //  45
	    3,     //  46
	    16,    //  47
	    2,     //  48
	    118,   //  49
	    123,   //  50
	    16,    //  51
	    12,    //  52
	    139,   //  53
	    70,    //  54
	    57,    //  55
	    232,   //  56
	    172,   //  57
	    64,    //  58
	    1,     //  59
	    6,     //  60
	    4,     //  61
	    1,     //  62
	    16,    //  63
	    2,     //  64
	    1,     //  65
	    2,     //  66
	    16,    //  67
	    16,    //  68
	    3,     //  69
	    4,     //  70
	    2,     //  71
	    8,     //  72
	    10,    //  73
	    10,    //  74
	    10,    //  75
	    10,    //  76
	    10,    //  77
	    10,    //  78
	    10,    //  79
	    10,    //  80
	    4,     //  81
	    4,     //  82
	    12,    //  83
	    12,    //  84
	    16,    //  85
	    16,    //  86
	    16,    //  87
	    16,    //  88
	    6,     //  89
	    1,     //  90
	    2,     //  91
	    5,     //  92
	    16,    //  93
	    42,    //  94
	    8,     //  95
	    17,    //  96
	    25,    //  97
	    9,     //  98
	    5,     //  99
	    20,    //  100
	    24,    //  101
	    24,    //  102
	    52,    //  103
	    16,    //  104
	    5,     //  105
	    1,     //  106
	    1,     //  107
	    1,     //  108
	    1,     //  109
	    1,     //  110
	    16,    //  111
	    64,    //  112
	    180,   //  113
	    16,    //  114
	    122,   //  115
	    1,     //  116
	    59,    //  117
	    270,   //  118
	    76,    //  119
	    1,     //  120
    	1,     //  121
    	1,     //  122
    	1,     //  123
    	1,     //  124
    	1,     //  125
    	1,     //  126
    	8      //  127
    };
	
	/**
	 * 变长字段长度前缀的位数，按fieldIdx-1索引，0表示定长字段
	 */
	static final int[] changeLengths={
		0,     //   0
	    2,     //   1
	    0,     //   2
	    0,     //   3
	    0,     //   4
	    0,     //   5
	    0,     //   6
	    0,     //   7
	    0,     //   8
	    0,     //   9
	    0,     //  10
	    0,     //  11
	    0,     //  12
	    0,     //  13
	    0,     //  14
	    0,     //  15
	    0,     //  16
	    0,     //  17
	    0,     //  18
	    0,     //  19
	    0,     //  20
	    0,     //  21
	    0,     //  22
	    0,     //  23
	    0,     //  24
	    0,     //  25
	    0,     //  26
	    0,     //  27
	    0,     //  28
	    0,     //  29
	    0,     //  30
	    2,     //  31
	    2,     //  32
	    2,     //  33
	    2,     //  34
	    3,     //  35
	    0,     //  36
	    0,     //  37
	    0,     //  38
	    0,     //  39
	    0,     //  40
	    0,     //  41
	    0,     //  42
	    2,     //  43
	    2,     //  44
	    3,     //  45
	    3,     //  46
	    3,     //  47
	    0,     //  48
	    3,     //  49
	    3,     //  50
	    0,     //  51
	    2,     //  52
	    3,     //  53
	    3,     //  54
	    3,     //  55
	    3,     //  56
	    3,     //  57
	    3,     //  58
	    3,     //  59
	    3,     //  60
	    3,     //  61
	    3,     //  62
	    0,     //  63
	    0,     //  64
	    0,     //  65
	    0,     //  66
	    0,     //  67
	    0,     //  68
	    0,     //  69
	    0,     //  70
	    0,     //  71
	    0,     //  72
	    0,     //  73
	    0,     //  74
	    0,     //  75
	    0,     //  76
	    0,     //  77
	    0,     //  78
	    0,     //  79
	    0,     //  80
	    0,     //  81
	    0,     //  82
	    0,     //  83
	    0,     //  84
	    0,     //  85
	    0,     //  86
	    0,     //  87
	    0,     //  88
	    0,     //  89
	    0,     //  90
	    0,     //  91
	    0,     //  92
	    0,     //  93
	    0,     //  94
	    0,     //  95
	    0,     //  96
	    0,     //  97
	    2,     //  98
	    2,     //  99
	    2,     //  100
	    2,     //  101
	    2,     //  102
	    3,     //  103
	    3,     //  104
	    3,     //  105
	    3,     //  106
	    3,     //  107
	    3,     //  108
	    3,     //  109
	    3,     //  110
	    3,     //  111
	    3,     //  112
	    3,     //  113
	    3,     //  114
	    3,     //  115
	    3,     //  116
	    3,     //  117
	    3,     //  118
	    3,     //  119
	    3,     //  120
	    3,     //  121
	    3,     //  122
	    3,     //  123
	    3,     //  124
	    3,     //  125
	    3,     //  126
	    0      //  127
	};
	
	
	/**
	 * 是否用空格填充，按fieldIdx-1索引
	 * 为0的时候是右对齐(就是不充空格，左充0),
	 * 为1的时候是左对齐(就是右充空格)
	 */
    static final int[] padchars = {
		1,     //   0
	    1,     //   1
	    1,     //   2
	    0,     //   3
	    0,     //   4
	    0,     //   5
	    0,     //   6
	    1,     //   7
	    1,     //   8
	    1,     //   9
	    0,     //  10
	    0,     //  11
	    0,     //  12
	    0,     //  13
	    0,     //  14
	    1,     //  15
	    1,     //  16
	    1,     //  17
	    1,     //  18
	    1,     //  19
	    1,     //  20
	    1,     //  21
	    1,     //  22
	    0,     //  23
	    0,     //  24
	    0,     //  25
	    1,     //  26
	    0,     //  27
	    0,     //  28
	    0,     //  29
	    0,     //  30
	    0,     //  31
	    0,     //  32
	    1,     //  33
	    1,     //  34
	    1,     //  35
	    1,     //  36
	    1,     //  37
	    1,     //  38
	    1,     //  39
	    0,     //  40
	    1,     //  41
	    0,     //  42
	    0,     //  43
	    0,     //  44
	    1,     //  45
	    1,     //  46
	    1,     //  47
	    1,     //  48
	    1,     //  49
	    1,     //  50
	    1,     //  51
	    1,     //  52
	    1,     //  53
	    1,     //  54
	    1,     //  55
	    1,     //  56
	    1,     //  57
	    1,     //  58
	    1,     //  59
	    0,     //  60
	    0,     //  61
	    1,     //  62
	    1,     //  63
	    0,     //  64
	    1,     //  65
	    1,     //  66
	    0,     //  67
	    0,     //  68
	    0,     //  69
	    0,     //  70
	    0,     //  71
	    0,     //  72
	    0,     //  73
	    0,     //  74
	    0,     //  75
	    0,     //  76
	    0,     //  77
	    0,     //  78
	    0,     //  79
	    0,     //  80
	    1,     //  81
	    0,     //  82
	    1,     //  83
	    1,     //  84
	    0,     //  85
	    0,     //  86
	    0,     //  87
	    0,     //  88
	    0,     //  89
	    0,     //  90
	    1,     //  91
	    1,     //  92
	    1,     //  93
	    1,     //  94
	    0,     //  95
	    1,     //  96
	    1,     //  97
	    1,     //  98
	    0,     //  99
	    1,     //  100
	    1,     //  101
	    1,     //  102
	    1,     //  103
	    1,     //  104
	    0,     //  105
	    1,     //  106
	    1,     //  107
	    1,     //  108
	    1,     //  109
	    1,     //  110
	    1,     //  111
	    1,     //  112
	    1,     //  113
	    1,     //  114
	    1,     //  115
	    1,     //  116
	    1,     //  117
	    1,     //  118
	    1,     //  119
	    1,     //  120
	    1,     //  121
	    1,     //  122
	    1,     //  123
	    1,     //  124
	    1,     //  125
	    1,     //  126
	    1      //  127
    };


	//域长度
	int fieldLen = 0;
	
	//数据名，对应配置中的dataName属性
	String fieldName;
	
	//域序号，从1开始
	int fieldIdx;
	
	//填充字符，'1'表示按域序号取默认值
	char padChar = '1';
	
	//对齐方式：left表示在左侧填充，right表示在右侧填充，为null时按域序号取默认值
	String alignment = null;
	
	//变长字段长度前缀的位数
	int changeLength = 0;
	
	//当参照系统提供的格式时通过此属性指定。
	String refFmt;
	
	//系统默认编码，字符集取字节失败时使用
	String sysCoding = System.getProperty("file.encoding");
	
	//属性列表
	NamedNodeMap attrList;
	
	/**
	 * 在位图中登记本域，并将数据格式化为报文字符串
	 * @param bitmap 位图
	 * @param dataElement 所要格式化的数据
	 * @return 格式化后的字符串
	 * @throws CTEInvalidRequestException 当按refFmt格式化失败的时候，抛出该异常
	 * @throws CTEObjectNotFoundException
	 */
	public String format(byte[] bitmap, DataElement dataElement) 
	throws CTEInvalidRequestException,CTEObjectNotFoundException
	{
		//先根据fieldIdx，确定如果没有指定padChar和alignment的话，默认
		//的padChar和alignment是什么值
		int padcharFlag=padchars[fieldIdx-1];
		// padChar '1' means not configured; the resolved default is stored back into the field, so
		// later calls on this instance skip this step. A table flag of 0 gives '0' padding on the
		// left (digits right-justified); any other flag gives spaces on the right.
		if(padChar=='1')
		{
			if(padcharFlag!=0)padChar=' ';
			else padChar='0';//数字类型左充0
		}
		if(alignment==null)
		{
			if(padcharFlag!=0)alignment="right";
			else alignment="left";
		}
		// ind[k] is the mask for bit k of a byte, counting from the most significant bit.
		int ind[]={0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};		
		//获得该域在位图内的位置：
		//每8个域占一个字节，字节内最高位对应序号最小的域。
		int idx = (fieldIdx-1)/8;
		// Example fieldIdx 32: idx = 31/8 = 3 and the mask is ind[7] = 0x01, so the lowest bit of
		// bitmap[3] is set. The bitmap must hold at least (fieldIdx-1)/8+1 bytes, and the bit is
		// set even when fieldLen is 0 and an empty string is returned.
		int idxByte = bitmap[idx ]&0xff;
		int aByte = ind[(fieldIdx-1) % 8];
		idxByte |= aByte;
		bitmap[idx ] = (byte)idxByte;
		//如果没有指定域长，返回空串
		if(fieldLen==0)return ("");
		
		//指定了refFmt时用引用的格式格式化，否则直接取值并填充
		String strValue="";
		// The data element is cast to KeyedCollection. Any exception (format not found, wrong
		// type, non-String result) becomes CTEInvalidRequestException with empty texts. A result
		// from here is not padded but still gets a length prefix when changeLength is nonzero.
		if(refFmt!=null&&refFmt.length()>0)
		{
			try
			{
				//引用格式要求数据为KeyedCollection类型
				FormatElement format=FormatElement.readObject(refFmt);
				strValue=(String)format.format((KeyedCollection)dataElement);				
			}
			catch(Exception e)
			{
				throw new CTEInvalidRequestException("","","");
			}
		}
		else
		{
			// A null value counts as empty; a non-String value makes the cast throw
			// ClassCastException.
			Object value= dataElement.getValue();
			if(value == null){
				value="";
			}
			strValue = (String)value;
			int len = strValue.length();
			// Padding counts characters, not bytes, and also runs for variable-length fields, so a
			// shorter value always reaches fieldLen. Example fieldIdx 32 with defaults: fieldLen
			// 5, padChar '0', alignment left, so "123" becomes "00123".
			for (int i = 0; i < fieldLen - len; i++) {
				if (alignment.equals("left"))
					strValue = padChar + strValue;
				else
					strValue = strValue + padChar;
			}
			// Only fixed-length fields are rejected for being too long; a longer variable-length
			// value keeps its full length.
			if (changeLength == 0 && len > fieldLen)
				throw new CTEInvalidRequestException("field " + fieldIdx + ": length " + len + " exceeds " + fieldLen);
			
		}
		
		//如果是变长字段,给字符串前面根据changeLength加入长度. 
		if (changeLength!=0){
			// The prefix is the decimal character count, zero-filled on the left to changeLength
			// digits: "00123" with changeLength 2 becomes "0500123". A count with more digits than
			// changeLength is not cut, so the prefix grows.
			String changeStr = new Integer(strValue.length()).toString();
			int changeLen = changeStr.length();
			for (int i = 0; i < changeLength - changeLen; i++) {
				changeStr = "0" + changeStr;
			}
			strValue = changeStr+strValue;
		}
	     return strValue;
	}
	
	/**
	 * 在位图中登记本域，并将数据格式化为报文字符串，可按EBCDIC计算长度
	 * @param bitmap 位图
	 * @param dataElement 所要格式化的数据
	 * @param isEBCDIC 是否EBCDIC类型
	 * @return 格式化后的字符串
	 * @throws CTEInvalidRequestException
	 * @throws CTEObjectNotFoundException 当按refFmt格式化失败的时候，抛出该异常
	 */
	public String format(byte[] bitmap, DataElement dataElement,boolean isEBCDIC)
		throws CTEInvalidRequestException, CTEObjectNotFoundException {
		//先根据fieldIdx，确定如果没有指定padChar和alignment的话，默认
		//的padChar和alignment是什么值
		int padcharFlag = padchars[fieldIdx - 1];
		if (padChar == '1') {
			if (padcharFlag != 0)
				padChar = ' ';
			else
				padChar = '0';
		}
		if (alignment == null) {
			if (padcharFlag != 0)
				alignment = "right";
			else
				alignment = "left";
		}

		// Same bitmap update as the other overload.
		int ind[] = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
		//获得该域在位图内的位置：
		//每8个域占一个字节，字节内最高位对应序号最小的域。
		int idx = (fieldIdx - 1) / 8;
		int idxByte = bitmap[idx] & 0xff;
		int aByte = ind[(fieldIdx - 1) % 8];
		idxByte |= aByte;
		bitmap[idx] = (byte) idxByte;
		//如果没有指定域长，返回空串
		if (fieldLen == 0)
			return ("");

		//指定了refFmt时用引用的格式格式化，否则直接取值并填充
		String strValue = "";
		// Unlike the other overload, a failure here is reported as CTEObjectNotFoundException.
		if (refFmt != null && refFmt.length() > 0) {
			try {
				//引用格式要求数据为KeyedCollection类型
				FormatElement format = FormatElement.readObject(refFmt);
				strValue = (String) format.format((KeyedCollection) dataElement);
			} catch (Exception e) {
				throw new CTEObjectNotFoundException("","","");
			}
		} else {
			Object value = dataElement.getValue();
			if(value == null){
				value="";
			}
			strValue = (String) value;
			// Length is measured in default-charset bytes (plus shift characters when isEBCDIC)
			// and checked before padding. The loop then adds one pad character per missing byte.
			int len = dataLength(strValue, isEBCDIC);
			if (changeLength == 0 && len > fieldLen)
				throw new CTEInvalidRequestException("field " + fieldIdx + ": length " + len + " exceeds " + fieldLen);
			for (int i = 0; i < fieldLen - len; i++) {
				if (alignment.equals("left"))
					strValue = padChar + strValue;
				else
					strValue = strValue + padChar;
			}

		}

		//如果是变长字段,给字符串前面根据changeLength加入长度. 
		if (changeLength!=0){
			// The prefix counts bytes of the padded string, including shift characters when
			// isEBCDIC, not characters.
			String changeStr = new Integer(dataLength(strValue, isEBCDIC)).toString();
			int changeLen = changeStr.length();
			for (int i = 0; i < changeLength - changeLen; i++) {
				changeStr = "0" + changeStr;
			}
			strValue = changeStr+strValue;			
		}
		return strValue;
	}

	/**
	 * Returns the raw value as a String, with null as empty. It sets no bitmap bit, adds no
	 * padding or prefix, and does not read outDataSource.
	 */
	public Object format(DataElement dataElement, Object outDataSource) {
		Object value = dataElement.getValue();
		if(value == null){
			value="";
		}
		String strValue = (String) value;
		return strValue;
	}

	/**
	 * 计算EBCDIC下双字节字符段需要增加的移入移出字符数.
	 * @param src 字节数据
	 * @return 需要增加的字符数
	 */
	public int gbkCount(byte[] src){
		// A byte above 0x80 followed by one at or above 0x40 is taken as a double-byte character,
		// and both bytes are skipped. The count rises once when a run of such pairs starts and
		// once when it ends, so each run adds 2. Example bytes 0x41,0xB0,0xA1,0x42: the pair at
		// index 1 starts a run (1), then 0x42 ends it (2), giving 2.
		int count=0;
		int len=src.length;
		boolean begOfGBK=false;
		int h=0,l=0;
		for(int i=0;i<len;i++){
			h=src[i]&0xff;
			// The last byte has no successor, so l is 0 and a trailing high byte on its own is
			// counted as a single byte.
			l=(i+1<len)?(src[i+1]&0xff):0;
			if((h>0x80)&&(l>=0x40)){
				if(!begOfGBK){
					count++;
					begOfGBK=true;
				}
				i++;
			}else{
				if(begOfGBK){
					count++;
					begOfGBK=false;
				}
			}
		}
		//如果以双字节字符结尾，重新加1
		if(begOfGBK){
			// A run that reaches the end of the bytes gets its closing count here, so a trailing
			// run also adds 2.
			count++;
		}
		return count;
	}
	
	

	/**
	 * 计算数据的长度，EBCDIC时包含移入移出字符数.
	 * @param str 数据
	 * @param isEBCDIC 是否EBCDIC类型
	 * @return 数据长度
	 */
	private int dataLength(String str, boolean isEBCDIC) {
		// The base length is the byte count in the platform default charset; the fixed-length
		// check and the prefix use this value.
		int len = str.getBytes().length;
		if (isEBCDIC) {
			byte[] asciiBytes;
			try {
				// Shift characters are counted over the bytes of the configured charset, falling
				// back to sysCoding, then to the default charset. These bytes are used only for
				// counting.
				asciiBytes = str.getBytes(CTEConstance.getCharSet(false));
			} catch (Exception e) {
				try {
					asciiBytes = str.getBytes(sysCoding);
				} catch (Exception tempE) {
					asciiBytes = str.getBytes();
				}
			}
			len += this.gbkCount(asciiBytes);
		}
		return len;
	}

	/**
	 * @return 返回 dataName。
	 */
	public String getFieldName() {
		return fieldName;
	}

	public Object persistentFrom(Node aNode) {
		//将内容保留,供以后根据需要检索时使用
		attrList = aNode.getAttributes();
		
		//逐个读取该node对象的属性
		for (int i = 0; i < attrList.getLength(); i++) {
			// Attributes are handled in the map's order; unknown names are ignored.
			Node attrNode = attrList.item(i);
			String nodeName = attrNode.getNodeName();
			String nodeValue = attrNode.getNodeValue();
			
			if (nodeName.equals("fieldIdx")) {
				// Setting fieldIdx loads fieldLen and changeLength from the tables, so explicit
				// fieldLen or changeLength attributes take effect only if they come after
				// fieldIdx. A value of 0 or less leaves both unchanged, and a value above 128
				// throws ArrayIndexOutOfBoundsException.
				fieldIdx = Integer.parseInt(nodeValue);
				//根据fieldIdx，确定fieldLen和changeLength
				if (fieldIdx > 0) {
					fieldLen = fieldLength[fieldIdx - 1];
					changeLength = changeLengths[fieldIdx - 1];
				}
			} else if (nodeName.equals("dataName")) {
				fieldName = nodeValue;
			} else if (nodeName.equals("padChar")) {
				// Only the first character is used; an empty value throws
				// StringIndexOutOfBoundsException, and a configured '1' counts as unset.
				padChar = nodeValue.charAt(0);
			} else if (nodeName.equals("alignment")) {
				alignment = nodeValue;
			} else if (nodeName.equals("refFmt")) {
				refFmt = nodeValue;
			} else if (nodeName.equals("fieldLen")) {
				fieldLen = Integer.parseInt(nodeValue);				
			} else if (nodeName.equals("changeLength")) {
				changeLength = Integer.parseInt(nodeValue);				
			}
		}
		return this;
	}
	
	/**
	 * 从报文content中解析本域，并将数据写入{@link Context}
	 * @param content 报文内容
	 * @param context 输出数据的上下文
	 * @param offset 本域在报文中的起始位置
	 * @return 下一个域的起始位置
	 * @throws CTEInvalidRequestException
	 * @throws CTEObjectNotFoundException
	 * @throws CTEBizRuleException
	 */

	public int unformat(byte[] content,Context context, int offset)throws CTEInvalidRequestException, CTEObjectNotFoundException, CTEBizRuleException {
		//先根据fieldIdx，确定如果没有指定padChar和alignment的话，默认的padChar和alignment是什么值
		int padcharFlag = padchars[fieldIdx - 1];
		// Resolves the same defaults as format, so decoding strips the same pad character from the
		// same side that encoding added.
		if (padChar == '1') {
			if (padcharFlag != 0)
				padChar = ' ';
			else
				padChar = '0';
		}
		if (alignment == null) {
			if (padcharFlag != 0)
				alignment = "right";
			else
				alignment = "left";
		}

		// The bitmap is read from the first bytes of content, whatever offset is. An absent field
		// returns offset unchanged and writes nothing to the context.
		int ind[] = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
		//获得该域在位图内的位置：
		//每8个域占一个字节，字节内最高位对应序号最小的域。
		int aByte = ind[(fieldIdx - 1) % 8]&content[(fieldIdx - 1) / 8]&0xff;
		//如果域不存在的时候直接退出返回.
		if (aByte==0)return offset;
		
		// An offset at or past the end returns without reading anything.
		if ( offset>=content.length )return offset;
		
		//如果没有指定域长，使用默认最大有效长度
		int fLength=fieldLen;
		// A fieldLen of 0 falls back to the table. For fieldIdx 1 the table is also 0, so a fixed
		// read consumes no bytes.
		if (fLength == 0){
			fLength=this.fieldLength[fieldIdx-1];
		}
		//如果是变长字段，首先获取变长位置长度.
		if(changeLength>0){
			if (changeLength > content.length - offset) {
				throw new CTEInvalidRequestException("","","");
			}
			byte [] lenBytes=new byte[changeLength];
			System.arraycopy(content, offset, lenBytes, 0, changeLength);
			// The prefix is decoded as decimal text in the default charset; non-digit bytes make
			// parseInt throw NumberFormatException. Here the prefix counts bytes.
			fLength=Integer.parseInt(new String(content,offset, changeLength));
			offset+=changeLength;
			// The declared length must fit in the bytes left after the prefix, or the request is
			// rejected before copying.
			if (fLength < 0 || fLength > content.length - offset) {
				throw new CTEInvalidRequestException("","","");
			}
			byte [] tmp=new byte[fLength];
			System.arraycopy(content, offset, tmp, 0, fLength);
			//如果refFmt是正常的话直接格式化.
			if(refFmt!=null&&refFmt.length()>0){
				try {
					// The context element named fieldName must be a KeyedCollection, which the
					// referenced format fills in place. Errors are only traced, and the offset
					// still moves past the field.
					KeyedCollection coll=(KeyedCollection)context.getElementAt(fieldName);
					ComplexFormat format=(ComplexFormat)FormatElement.readObject(refFmt);
					format.unformatKeyedCollection(new String(tmp),coll);
				} catch (Exception e) {
					Trace.trace(e.toString());
				}
			}else{
				// Variable-length values are stored as they are, with no pad stripping.
				context.setValueAt(fieldName,new String(tmp));
			}
			return offset+fLength;
		}else{
			//定长字段
			if (fLength < 0 || fLength > content.length - offset) {
				throw new CTEInvalidRequestException("","","");
			}
			byte [] tmp=new byte[fLength];
			System.arraycopy(content, offset, tmp, 0, fLength);
			// A successful referenced format returns at once. After a failure, control falls
			// through and the field is stored as text after pad stripping.
			if(refFmt!=null&&refFmt.length()>0){
				try {
					KeyedCollection coll=(KeyedCollection)context.getElementAt(fieldName);
					ComplexFormat format=(ComplexFormat)FormatElement.readObject(refFmt);
					format.unformatKeyedCollection(new String(tmp),coll);
					return offset+fLength;
				} catch (Exception e) {
					Trace.trace(e.toString());
				}
			}
		
			int begIdx=0;
			int endIdx=fLength;
			
			//去除填充字符
			byte pad=(byte)padChar;
			// Stripping mirrors the padding side: "left" removes leading pad bytes, "right"
			// removes trailing ones. Example "00123" with pad '0' and left gives "123", and
			// "00000" gives "". The comparison uses padChar cast to a byte, so only single-byte
			// pad characters match.
			if (alignment.equals("left")) {
				while(endIdx>begIdx && tmp[begIdx] == pad){
					begIdx++;
				}
			} else if (alignment.equals("right")) {
				while(begIdx<endIdx && tmp[endIdx-1] == pad){
					endIdx--;
				}
			}
			if (endIdx - begIdx > 0) {
				String value=new String(tmp,begIdx,endIdx-begIdx);
				// Unlike setValueAt in the variable-length branch, this needs an element named
				// fieldName to already exist in the context.
				context.getElementAt(fieldName).setValue(value);
			}else{
				context.getElementAt(fieldName).setValue("");
			}
		}
		// The next field starts fLength bytes after this one, including any pad bytes that were
		// stripped.
		return offset+fLength;
	}

	public DataElement unformat(Object source,DataElement target) {		
		return null;
	}
	


}
