package com.obmerex.cte.base;

import org.w3c.dom.Node;

/**
 * Delimiter decorator: the content is ended by a delimiter string.
 */

public class Delimiter extends Decorator {

	/**
	 * @uml.property name="delimChar"
	 */
	private String delimChar = "|";

	/**
	 * <p>
	 * The delimiter may contain multiple chars:
	 * 1. [\0xnn] means hex definition. 2. [\0nn] means octal
	 * definition. 3. [\nn] means decimal definition. 4. the others will
	 * aka the origin char.
	 * <p>
	 * eg "[\0x1b][\03]hello world" means 0x1b is the first splitor, 0x03 is
	 * the second splitor
	 */
	public Delimiter(){
	}
	
	/**
	 * Returns the index just past the first full delimiter found from offset, or saveOffset when
	 * none is found.
	 */
	public int preUndecoration(byte[] data, int offset, int saveOffset)
    {
		// getBytes uses the platform charset, so a delimiter char above 0x7F may become more than
		// one byte.
		final byte[] delmiterBytes = formatedDelimChar.getBytes();

		while(offset<saveOffset)
		{
			//find first char. location
			offset = indexOf(data, delmiterBytes[0], offset);
			//not found
			if(offset<0)
			{
				break;
			}
			//if just have one char
			if(delmiterBytes.length<=1)
			{
				return offset+delmiterBytes.length;
			}
			//if have more chars
			L1 : for(int i=1; i<delmiterBytes.length; i++){
				//if bytes to compare is too long
				if(i+offset>=data.length){
					break L1;
				}
				if(delmiterBytes[i]!=data[offset+i]){
					break L1;
				}
				if(i==delmiterBytes.length-1){
					offset = offset+delmiterBytes.length;
					return offset;
				}
			}
			//no match here, go on after this char.
			offset++;
		}
    	offset = saveOffset;
		
        return offset;
    }  

	public int preUndecoration(String aData,int aMark,int aSaveOffset)
	{

		int returnBegin = aData.indexOf(formatedDelimChar,aMark);

		if(returnBegin == -1)
		{
			returnBegin = aSaveOffset;
		}else{
			returnBegin = returnBegin+formatedDelimChar.length();
		}

		return returnBegin;
	}

    public byte[] undecoration(byte[] data, int offset, int saveOffset){
    	// saveOffset must point just past the trailing delimiter. Offset 0, saveOffset 6 and
    	// delimiter "|" give 5 content bytes.
    	byte[] content = new byte[saveOffset-offset-formatedDelimChar.getBytes().length];
    	System.arraycopy(data, offset, content, 0, content.length);
    	return content;
    }

	public  String  undecoration(String aData,int aMark,int aSaveOffset)
	{
		String content = aData.substring(aMark,aSaveOffset-formatedDelimChar.length());
		return content;
	}

	public  String format(String aData)
	{
        return (aData+formatedDelimChar);
	}

    public Object persistentFrom(Node aNode)
    {
		try
		{

			super.persistentFrom(aNode);
			// A missing "delimChar" attribute keeps the default "|"; any exception here, including
			// from super, is swallowed.
			setDelimChar( aNode.getAttributes().getNamedItem("delimChar").getNodeValue());
		}
		catch(Exception e){}

        return this;
    }
    
    public void setDelimChar(String delimChar)
    {
        this.delimChar = delimChar;
        // formatedDelimChar is what parsing uses, so the delimiter must always be set through this
        // method.
        formatedDelimChar = getFormatedDelimChar(delimChar);
    }

    /**
     * Expands bracketed codes and keeps literal text. "[\0x1b][\03]hello" gives char 0x1B, char 3,
     * then "hello"; "[\65]" is decimal 65. An unclosed "[\" is kept literally, and an unparsable
     * number throws IllegalArgumentException.
     */
    public static String getFormatedDelimChar(String delimChar)
    {
        int idxStart = 0;
        int idxEnd = -1;
        String tmp = "";
        String delimT = "";

        StringBuffer lDelim = new StringBuffer();

        while ((idxStart = delimChar.indexOf("[\\", idxStart)) >= 0) {
            if (idxEnd < 0 ||  idxEnd < delimChar.length() )
                lDelim.append(delimChar.substring(idxEnd+1, idxStart));
            idxEnd = delimChar.indexOf("]", idxStart);
            if (idxEnd < 0) {
                lDelim.append(delimChar.substring(idxStart));
                break;
            }
            tmp = delimChar.substring(idxStart+1, idxEnd);

            int radix = 16;

            try {
				    String strValue = "";
				    if( tmp.toLowerCase().startsWith("\\0x") )
				    {
				    	strValue = tmp.substring(3);
				    	radix = 16;
				    }
				    else if( tmp.startsWith("\\0"))
                    {
                    	strValue = tmp.substring(2);
                    	radix = 8;
                    }
                    else
                    {
                    	strValue = tmp.substring(1);
                    	radix = 10;
                	}

				delimT = String.valueOf((char)Integer.parseInt(strValue, radix));
				lDelim.append(delimT);

				// The next search starts at the closing bracket of this code.
				idxStart = idxEnd;
            }
            catch (Exception ge) {
				    throw new IllegalArgumentException("Error number string define:"+tmp);
			     }
        }// end of while.

        // idxStart is negative only when the loop ended by finding no more codes, so text after
        // the last "]" is appended once.
        if( idxStart < 0)
		   if( idxEnd+1 < delimChar.length() )
                lDelim.append(delimChar.substring(idxEnd+1));
        delimT = lDelim.toString();
        return delimT;
    }


    /** To encode this Facetídecorator description return XML format string.
     * @return the string of this Facetídecorator
     */
    public String toString() {
        String tmp="";
        if(getClassType() == null)
            tmp="<"+getName()
            + " delimChar= "+'\"'+delimChar+'\"'+"/>"+'\n';
        else
            tmp="<"+getName()+" classType = "+"\""+getClassType()+"\""
            +" delimChar= "+'\"'+delimChar+'\"'+"/>"+'\n';
        return tmp;
   }

   
   /**
	 * @uml.property name="formatedDelimChar"
	 */
  private String formatedDelimChar = "|";

  /**
   * byteArray.indexOf()
   * 
   * @param array
   *            pre array
   * @param objectToFind
   *            dest byte
   * @return the first index of the param 'objectToFind'
   */
  public static int indexOf(byte[] array, byte objectToFind) {
      return indexOf(array, objectToFind, 0);
  }

  /**
   * byteArray.indexOf()
   * 
   * @param array
   *            pre array
   * @param objectToFind
   *            dest byte
   * @param startIndex
   *            begin location
   * @return the first index of the param 'objectToFind' begin from startIndex
   */
  public static int indexOf(byte[] array, byte objectToFind, int startIndex) {
      if (array == null) {
          return -1;
      }
      // A negative start index is treated as 0.
      if (startIndex<0) {
          startIndex = 0;
      }

      if (objectToFind == -1) {
          for (int i = startIndex; i < array.length; i++) {
              if (array[i] == -1) {
                  return i;
              }
          }
      } else {
          for (int i = startIndex; i < array.length; i++) {
              if (objectToFind==array[i]) {
                  return i;
              }
          }
      }

      return -1;
  }
  

  public static void main(String[] args){
	  Delimiter d = new Delimiter();
	  d.setDelimChar("[\\0xf1]");
  }

}
