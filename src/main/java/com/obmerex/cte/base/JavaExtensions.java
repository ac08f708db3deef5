/*
 * Static helpers that pack numbers into base-256 char arrays and back, convert between hex text
 * and raw chars, re-encode EBCDIC text, pad, sort and replace strings, and build unique codes.
 * longAsCharArray works through compressLongToSize and remainder, and signedCharArrayToLong
 * reverses it through charArrayToLong and the power tables. Unique codes flow from
 * generateUniqueCode, which hashes host address, time, a shared counter, a random value and the
 * caller's code, into getAlphaUniqueCode, which spells the digest in letters and trims it. The
 * static counter, the cached host address and codepage are shared by every caller.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.session.MultiChannelSessionManager;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class JavaExtensions
{

	//
	// ByteArray operations (bytes to any type)
	//
	public static long[] complementaryArray=
	{
		(long)	((long)Math.pow(256,1)),
		(long)	((long)Math.pow(256,2)),
		(long)	((long)Math.pow(256,3)),
		(long)	((long)Math.pow(256,4)),
		(long)	((long)Math.pow(256,5)),
		(long)	((long)Math.pow(256,6)),
		(long)	((long)Math.pow(256,7))
	};
	/**
	 * Entry n is the largest positive value of a signed (n+1)-byte number, since
	 * complementaryArray holds 256^(n+1); for one byte 256/2-1 = 127, and signedCharArrayToLong
	 * reads anything larger as negative.
	 */
	public static long[] negativeArray=
	{
		complementaryArray[0]/2L-1L,
		complementaryArray[1]/2L-1L,
		complementaryArray[2]/2L-1L,
		complementaryArray[3]/2L-1L,
		complementaryArray[4]/2L-1L,
		complementaryArray[5]/2L-1L,
		complementaryArray[6]/2L-1L
	};
	/**
	 * Entry n is the largest unsigned value in n+1 bytes, e.g. 255 for one byte, the upper bound
	 * used by compressLongToSize.
	 */
	public static long[] limitArray=
	{
		(long)	((long)Math.pow(256,1))-1L,
		(long)	((long)Math.pow(256,2))-1L,
		(long)	((long)Math.pow(256,3))-1L,
		(long)	((long)Math.pow(256,4))-1L,
		(long)	((long)Math.pow(256,5))-1L,
		(long)	((long)Math.pow(256,6))-1L,
		(long)	((long)Math.pow(256,7))-1L
	};

	/**
	 * ISO 8859-1 maps each byte to the char of the same value, so the hex routines see chars only
	 * in 0..255.
	 */
	public static String codepage = "8859_1";

	/**
	 * Convert a byte to its unsigned int value.
	 * @param byteValue byte
	 * @return int the value in the range 0..255
	 */
	public static int unsignedValue(byte byteValue)
	{
		// A negative byte b stands for 256+b, e.g. -1 gives 255.
		if (byteValue<0)
			return 256+byteValue;
		else
			return byteValue;

	}

	/**
	 * Convert an array of bytes to long
	 * @param input byte[] the bytes of an unsigned number
	 * @param order int 0 for least significant byte first, otherwise most significant byte first
	 * @return long a long number
	 */
	public static long byteArrayToLong(byte[] input,int order)
	{
		long adder=0;
		// Order 0 reads least significant byte first: {0x01,0x02} gives 1 + 2*256 = 513, while any
		// other order gives 1*256 + 2 = 258.
		if(order==0)
			for(int i=0;i<input.length;i++)
			{
				adder+=(long)unsignedValue(input[i])*(long)(Math.pow(256,i));
			}
		else
			for(int i=input.length-1;i>=0;i--)
			{
				adder+=(long)unsignedValue(input[i])*(long)(Math.pow(256,input.length-1-i));
			}
		return adder;
	}

	public static long byteArrayToLong(byte[] input)
	{
		return JavaExtensions.byteArrayToLong(input,0);
	}


	//
	// CharArray operations (chars to any type)
	//

	public static long charArrayToLong(char[] input)
	{
		long adder=0;
		for(int i=0;i<input.length;i++)
		{
			// Each char is one base-256 digit, least significant first; char values above 255 are
			// not masked and spill into the next digit.
			adder+=(long)input[i]*(long)(Math.pow(256,i));
		}
		return adder;
	}




	public static String compressHexString(byte[] input)
	{
		int len = input.length;
		StringBuffer in = new StringBuffer(len);
		// An odd count gets a leading '0' so digits pair up: "ABC" becomes "0ABC", giving chars
		// 0x0A and 0xBC.
		if (len % 2 == 1)
		{
			in.append("0");
			try{in.append(new String(input, codepage));}
			catch (Exception e)
			{
				Trace.trace("->CORE","H","E",Configs.getTID(),
					"Codepage :"+codepage+" not found, ussing default codepage");
				in.append(new String(input));
			}


		}
		else
		{
			try{in.append(new String(input, codepage));}
			catch (Exception e)
			{
				Trace.trace("->CORE","H","E",Configs.getTID(),
					"Codepage :"+codepage+" not found, ussing default codepage");
				in.append(new String(input));
			}
		}

		// Each output char comes from two hex digits; a single non-hex char makes the whole result
		// null.
		len = in.length()/2;
		StringBuffer out = new StringBuffer(len);
		for (int i=1; i<=len;i++ )
		{
			char c = in.charAt(i*2-2);
			int e;
			if (c>='A' && c<='F')
				e = c-'A'+10;
			else if (c>='a' && c<='f')
				e = c-'a'+10;
			else if (c>='0' && c<='9')
				e = c-'0';
			else
			return null;

			// The first digit is the high nibble: "1f" gives (1<<4) + 15 = 31.
			e = e << 4;

			c = in.charAt(i*2-1);
			if (c>='A' && c<='F')
				e += c-'A'+10;
			else if (c>='a' && c<='f')
				e +=c-'a'+10;
			else if (c>='0' && c<='9')
				e += c-'0';
			else
				return null;


			out.append((char)e);
		}
		return out.toString();
	}

	public static String compressHexString(String input)
	{
		String str;
		try
		{
			byte[] in = input.getBytes("8859_1");
			str = compressHexString(in);
		}
		catch(UnsupportedEncodingException ue)
		{
			Trace.trace("->CORE","H","E",Configs.getTID(),
				"Exception in"+ue+" compressHexString, Unsoported codepage 8859_1");
			str = null;
		}
		return str;

	}

	/**
	 * For sizes below 8 a negative number becomes its two's complement within that many bytes,
	 * e.g. size 2 and -1 gives 65536-1 = 65535, and anything outside 0..limitArray throws, e.g.
	 * 70000 for size 2. For size 8, 256^8 cast to long saturates to Long.MAX_VALUE, so the mask
	 * only clears the sign bit. Sizes other than 1..8 index outside the tables.
	 */
	private static long compressLongToSize(long numberToCompress,int charArraySize) throws CTEInvalidRequestException
	{
		long number=numberToCompress;
		if (charArraySize==8)
			number=numberToCompress & (long)(Math.pow(256,charArraySize));
		else
		{
			if(number<0)
			{
				number*=-1L;
				number=complementaryArray[charArraySize-1]-number;
			}
			if (number < 0 || number > limitArray[charArraySize-1])
				throw new CTEInvalidRequestException("Error:",(new Long(numberToCompress)).toString(),
													 "InvalidClass. Value too long");
		}		
		return number;
	}


	/**
	 * Convert EBCDIC chars to ASCII
	 */
	public static String convertFromEBCDIC(String input) throws UnsupportedEncodingException
	{
		return convertFromEBCDIC(input,"Cp037");
	}

	/**
	 * Convert EBCDIC chars to ASCII
	 */
	public static String convertFromEBCDIC(String input,String charset) throws UnsupportedEncodingException
	{
		// Each char of input is taken as one raw byte through 8859_1, then decoded with the EBCDIC
		// charset, Cp037 by default.
		return new String(input.getBytes("8859_1"),charset);
	}

	/**
	 * Convert ASCII chars to EBCDIC
	 */
	public static String convertToEBCDIC(String input) throws UnsupportedEncodingException
	{
		return convertToEBCDIC(input,"Cp037");
	}

	/**
	 * Convert ASCII chars to EBCDIC
	 */
	public static String convertToEBCDIC(String input,String charset) throws UnsupportedEncodingException
	{
		// Encodes with the EBCDIC charset and carries the resulting bytes back as chars of equal
		// value through 8859_1.
		return new String(input.getBytes(charset),"8859_1");
	}


	/**
	 * Each input byte becomes two uppercase hex digits, high nibble first, so the result is twice
	 * as long: byte 0xBC gives "BC".
	 */
	public static String decompressHexString(byte[] input)
	{
		int len = input.length;
		StringBuffer out = new StringBuffer(len*2);
		StringBuffer in = new StringBuffer(len);

		try{in.append(new String(input, codepage));}
		catch (Exception e)
		{
			Trace.trace("->CORE","H","E",Configs.getTID(),
				"Codepage :"+codepage+" not found, ussing default codepage");
			in.append(new String(input));
		}
		int e;
		for (int i=0; i<len;i++)
		{
			int c = in.charAt(i);
			// With 8859_1 each char is 0..255, so both nibbles fall in 0..15; adding 48 reaches
			// '0'..'9' and adding 55 turns 10..15 into 'A'..'F'.
			e = c>>4;

			if (e >= 0 && e <= 9)
				e = e+48;
			else if (e >= 10 && e <= 15)
				e = e+55;

			out.append((char)e);

			e = c & 0x0F;
			if (e >= 0 && e <= 9)
				e = e+48;
			else if (e >= 10 && e <= 15)
				e = e+55;

			out.append((char)e);

		}
		return out.toString();
	}



	public static String decompressHexString(String input)
	{
	String str;
		try
		{
		byte[] in = input.getBytes("8859_1");
		str = decompressHexString(in);
		}
		catch(UnsupportedEncodingException ue)
		{
			Trace.trace("->CORE","H","E",Configs.getTID(),
				"Exception in"+ue+" decompressHexString, Unsoported codepage 8859_1");
			str = null;
		}
		return str;

	}

	//
	// String operations
	//
	public static String addAttribute(String base,String leftPart,String rightPart)
	{
		// Appends name="value" with a trailing space only when the value is non-empty: ("", "id",
		// "7") gives id="7" followed by a space.
		if (!isEmpty(rightPart))
		{
			base+= leftPart + "=" + doubleQuote(rightPart) + " ";
		}
		return base;
	}

	public static String doubleQuote(String toDoubleQuote)
	{
		return "\"" + toDoubleQuote + "\"";
	}

	public static String fill(String inBuffer, char fillChar, int toLength, boolean Right)
	{
		if (Right)
			return fillRigth(inBuffer,fillChar,toLength);
		else
			return fillLeft(inBuffer,fillChar,toLength);
	}

	public static String fillLeft(String inBuffer, char fillChar, int toLength)
	{
		StringBuffer buf = new StringBuffer(inBuffer);
		// Pads only up to toLength and never truncates: fillLeft("42",'0',5) gives "00042", and a
		// longer input comes back unchanged.
		for (int i = inBuffer.length();i < toLength;i++)
			buf.insert(0,fillChar);
		return buf.toString();
	}

	public static String fillRigth(String inBuffer, char fillChar, int toLength)
	{
		StringBuffer buf = new StringBuffer(inBuffer);
		for (int i = inBuffer.length();i < toLength;i++)
			buf.append(fillChar);
		return buf.toString();
	}

	//
	// Unique
	//

	/** BEGIN Private **/

	private static String computerAddr=null;
	/**
	 * Shared by all callers; it is only incremented inside the lock on javaExtensionsClass, so
	 * concurrent calls get distinct values.
	 */
	protected static long counter=0;
	
	protected static String UNKNOW_IP = "UNKNOW__";
	protected static String encryptionAlgorithm = "SHA";

	/**
	 * Twenty-six letters, so two letters can spell any byte value 0..255.
	 */
	private static final char[] DICTIONARY={
		'A','B','C','D','E',
		'F','G','H','I','J',
		'K','L','M','N','O',
		'P','Q','R','S','T',
		'U','V','W','X','Y','Z'};
	protected static char SEPARATOR = '#';

	// unpredictable part of the generated codes
	private static final SecureRandom RANDOM = new SecureRandom();


	/** END Private **/

	protected static byte[] generateUniqueCode(String parCode)
	{
		// Builds host#time#counter#random#parCode, with the numbers in hex, then hashes it; if the
		// digest cannot be made, the unhashed text bytes are returned.
		StringBuffer sb= new StringBuffer(40);
		sb.append(getLocalHost())
			.append(SEPARATOR)
			.append(Long.toHexString(System.currentTimeMillis()))
			.append(SEPARATOR);
		// The Class object used as the counter lock is looked up on first use.
		if (javaExtensionsClass==null)
		{
			try{
			javaExtensionsClass=Class.forName("com.obmerex.cte.base.JavaExtensions");
			}
			catch(ClassNotFoundException cnfe)
			{
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
		}
		// Without the lock two threads could both read the same counter before either stores its
		// increment.
		synchronized(javaExtensionsClass){
			sb.append(Long.toHexString(++counter))
			.append(SEPARATOR);}
		sb.append(Long.toHexString(RANDOM.nextLong())).append(SEPARATOR);
		sb.append(parCode);
		
		byte[] bytes=sb.toString().getBytes();
		try
		{
			MessageDigest algorithm = MessageDigest.getInstance(encryptionAlgorithm);
			bytes = algorithm.digest(bytes);
		}
		catch(Exception ex)
		{
			Trace.trace("->CORE","H","E",
						Configs.getTID(),
						"Secure unique number generator can't create a secure code");
		}
		return bytes;
	}

	public static String getAlphaUniqueCode()
	{
		return getAlphaUniqueCode("");
	}

	public static String getAlphaUniqueCode(String parCode)
	{
		// The server id is appended so codes from different servers hash different inputs.
		String appServerId = CTEConstance.appServerID==null?"":CTEConstance.appServerID;
		parCode = parCode+appServerId;
	    byte[] tmpBytes = generateUniqueCode(parCode);
	
	    StringBuffer uniqueCode=new StringBuffer(40);
	
	    for (int i=0; i<tmpBytes.length; i++)
	    {
	        // Shifting the signed byte to 0..255 and splitting by 26 gives a first letter in A..J
	        // and a second in A..Z: byte 0 gives 128, i.e. 4 and 24, "EY"; a 20-byte SHA digest
	        // gives 40 letters.
	        int j=tmpBytes[i]+128;
	        int d1=j/DICTIONARY.length;
	        int d2=j%DICTIONARY.length;
	        uniqueCode.append(DICTIONARY[d1]).append(DICTIONARY[d2]);
	    }
		String uniqueIdStr = uniqueCode.toString();
		int uniqueIdLng = -1;
		try{
			// Any failure to read or parse SessionIdLength leaves -1, which means no trimming; a
			// setting longer than the code keeps it whole.
			uniqueIdLng =Integer.parseInt((String)Configs.getSettings().getValueAt("SessionIdLength"));
		}catch(Exception e){}
		if(-1!=uniqueIdLng && uniqueIdLng<=uniqueIdStr.length() )
			uniqueIdStr = uniqueIdStr.substring(0,uniqueIdLng);
		else if(-1!=uniqueIdLng && uniqueIdLng>uniqueIdStr.length())
			uniqueIdStr = uniqueIdStr.substring(0,uniqueIdStr.length());
		
		//check whether sessiontable have uniqueIdStr ,if so, call getAlphaUniqueCode for regain a session id.
		while(MultiChannelSessionManager.getSessionTable().containsKey(uniqueIdStr)){
			// The nested call itself loops until its code is absent from the session table;
			// parCode already carries the server id, so it is appended again.
			uniqueIdStr = getAlphaUniqueCode(parCode);
			String str ="*=Generate session Id Exception=*:"+uniqueIdStr+" been generate again!";
			Trace.trace(str);
			System.out.println(str);
		}
	    return uniqueIdStr;
	}

	/**
	 * get the ip of server(Application Server),if can't get it, return static string "UNKNOW__"
	 * @return java.lang.String
	 */
	public static String getLocalHost()
	{
		// The address is looked up once and cached, including the UNKNOW_IP fallback, so a failed
		// lookup is not retried.
		if (computerAddr == null)
		{
			try
			{
				computerAddr = InetAddress.getLocalHost().getHostAddress();
			}
			catch(Exception ex)
			{
				computerAddr = UNKNOW_IP;
			}
		}
		return computerAddr;
	}

	public static String getUniqueCode()
	{
		return getUniqueCode("");
	}

	public static String getUniqueCode(String parCode)
	{
		// The raw digest bytes are decoded with the platform default charset.
		return new String(generateUniqueCode(parCode));
	}

	public static boolean isEmpty(String theString)
	{
		if ((theString==null)||(theString.length()==0))
			return true;
		else
			return false;
	}

	//
	// Convert any type to CharArray (any type to chars)
	//

	/**
	 * convert a long number to char array
	 *
	 * for a char array size of 8 and a negative number, this
	 * function adds 128 to the last char of the array
	 *
	 * @param charArraySize int
	 * @param numberToCompress long
	 * @throws CTEInvalidRequestException
	 * @return char[]
	 */

	public static char[] longAsCharArray(int charArraySize,long numberToCompress) throws CTEInvalidRequestException
	{
		// Chars are filled least significant first: size 2 and -2 compress to 65534, giving chars
		// 0xFE then 0xFF.
		char[] result=new char[charArraySize];
		long number=compressLongToSize(numberToCompress,charArraySize);
		for(int i=0;i<charArraySize;i++)
		{
			result[i]=(char)remainder(number,256L);
			number/=256;
		}
		// Restores the sign bit that compressLongToSize cleared for size 8 by adding 128 to the
		// top char.
		if (charArraySize==8 && numberToCompress < 0)
			result[charArraySize-1]+=(long)Math.pow(2,7);
		return result;
	}




	/**
	 * Equals Java's % for longs; division truncates toward zero, so (-7, 3) gives -1.
	 */
	public static long remainder(long number,long divisor)
	{
		long quotient=number/divisor;
		return number-divisor*quotient;
	}


	public static long signedCharArrayToLong(char[] input)
	{
		int len = input.length;
		long result = charArrayToLong(input);
		// With eight chars the wrapping long arithmetic in charArrayToLong already yields the
		// signed value; shorter arrays above negativeArray are shifted down, e.g. {0xFE,0xFF}
		// gives 65534-65536 = -2.
		if (len == 8)
			return result;
		else
		{
			if (result > negativeArray[len-1])
				return result - complementaryArray[len-1];
			else
				return result;
		}
	}

	/**
	 * Sorts in place in ascending compareTo order by swapping each later smaller element into slot
	 * i; a null element throws.
	 */
	public static void sortStrings(String[] input)
	{
		for (int i=0;i<input.length-1;i++)
			for (int j=i+1;j<input.length;j++)
				if (input[j].compareTo(input[i]) < 0)
				{
					String temp = input[j];
					input[j] = input[i];
					input[i] = temp;
				}
	}

	/**
	 * Replaces each non-overlapping occurrence from left to right: ("aaa","aa","b") gives "ba";
	 * with no match the same string is returned.
	 */
	public static String stringReplace(String original,String oldSubString,String newSubString)
	{
		int index = 0;
		int lastIndex = 0;
		index = original.indexOf(oldSubString);
		if (index == -1)
		{
			return original;
		}
		int oldSubStringLenght = oldSubString.length();
		boolean goOne = false;
		StringBuffer result = new StringBuffer(original.substring(0,index));
		result.append(newSubString);
		lastIndex = index + oldSubStringLenght;

		while((index = original.indexOf(oldSubString,lastIndex)) != -1)
		{
			result.append(original.substring(lastIndex,index));
			result.append(newSubString);
			lastIndex = index + oldSubStringLenght;
		}
		result.append(original.substring(lastIndex));
		return result.toString();
	}
	/**
	 * Holds the class used as the counter lock, set lazily by generateUniqueCode.
	 */
	static Class javaExtensionsClass;
}
