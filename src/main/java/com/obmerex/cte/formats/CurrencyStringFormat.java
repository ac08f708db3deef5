/*
 * Turns a field holding an integer amount in the smallest unit into a display string with a
 * decimal point and grouped integer digits, and can also spell an amount out in Chinese capital
 * numerals. formatDataElement does the numeric formatting using delimit, decimal and interval,
 * which persistentFrom loads from the configuration node; formatString wraps a plain string in a
 * DataElement and delegates to it. getChineseCurrencyString is independent of those settings and
 * treats the last two characters of its input as the fractional part.
 */
package com.obmerex.cte.formats;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.StringFormat;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Currency string format: inserts the decimal point and groups the integer digits
 * with a delimiter.<br>
 * <br>
 * The attributes <code>delimit</code>, <code>decimal</code> and <code>interval</code>
 * are read from the configuration node.<br>
 */
public class CurrencyStringFormat extends StringFormat {
  
  /**
   * Defaults used until persistentFrom replaces them with the node's attributes.
   */
  String delimit = ",";
  int decimal=2;
   int interval=3;
  public CurrencyStringFormat() {
    super();
  }

  public CurrencyStringFormat(String config) throws IOException {
    super(config);

  }

  public Object formatDataElement(DataElement aDataField, Object outDataSource) throws CTEObjectNotFoundException {
    Object rawValue = aDataField.getValue();
    String recCod = null;
    boolean negative=false;
    
    try {
    	String value = (String)rawValue;
       

       // Null or blank values become a single space rather than an empty string.
       if(value==null||"".equals(value.trim())){
       	recCod=" ";
       }else{
        // The value "A" returns a fixed padded label, honouring serialization like the normal
        // path.
        if(value.trim().equals("A")){
        	recCod = " 新开户            ";
        	return this.isSerialized() ? this.writeObjectSerialValue(outDataSource, recCod) : recCod;
        }
        	//如果是负数，先去正负号，然后求解，结果前面在加上负号
        long t = Long.parseLong(value.trim());
        // A value that is not an integer string makes Long.parseLong throw NumberFormatException,
        // which is not caught here; negative amounts are formatted by magnitude and get "-"
        // prepended at the end.
        if(t<0) {
        	t=-t;
        	negative=true;
        }
        value =String.valueOf(t);
        int len= value.trim().length();
          if (len>0)
          	value=String.valueOf(new Double(value.trim()).longValue());
          len = value.length(); 
          int idec = decimal; 
                   
          // Amounts with no more digits than the decimal count are padded after "0."; with decimal
          // 2, "5" becomes "0.05".
          if (len<=idec){
          	 StringBuffer ss3 = new StringBuffer();
          	 for(int j=0;j<(idec-len);j++){
              ss3.append("0");                  
          		}
          		recCod = "0."+ss3.toString() + value;
          }
          else{
          	// imod counts full digit groups in the integer part and iyu the leading digits left
          	// over; for "1234567" with decimal 2 and interval 3, the integer part has 5 digits, so
          	// imod is 1 and iyu is 2.
          	int imod=(len-idec)/interval;
          	int iyu=(len-idec)%interval;
          	if (imod==0) 
          	   	recCod = value.substring(0,len-idec)+"."+value.substring(len-idec) ;   	
                            
             StringBuffer ss2 = new StringBuffer();
              ss2.append(value);
             ss2.insert(len-idec,".");
            
              // Delimiters are inserted from the rightmost group leftwards so earlier positions
              // stay valid; "1234567" gives "12345.67" then "12,345.67", and "12345678" (iyu 0)
              // skips the leading group to give "123,456.78".
              switch (iyu) {
              case 0:
               for(int j=imod;j>1;j--){
                 	ss2.insert( (iyu) + (j-1)*interval,delimit);                  
             	}
           	   break;
           default:
              for(int j=imod;j>0;j--){
               ss2.insert( (iyu) + (j-1)*interval,delimit);                   
             	}
             break;  
             }
             
           
           recCod = ss2.toString();
          }
      }
      
        
     }catch(ClassCastException e){
       recCod = null;
     }
		if (negative) 
			recCod = "-" + recCod;
	     		 
    if (this.isSerialized()) {
      return this.writeObjectSerialValue(outDataSource, recCod);
    } else {
      return recCod;
    }

  }

  /**
   * Any exception from formatting makes this return null.
   */
  public Object formatString(String src, Object outDataSource) {
    try {
      DataElement afield = new DataElement();
      afield.setValue(src);
      return this.formatDataElement(afield, outDataSource);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns "Not a Formatted Float" when the input does not parse as a double, "err" when a
   * character in a digit position is not a digit, and "err input" when any other exception occurs.
   */
  public String getChineseCurrencyString(String number) {
        try
           {
             new Double(number);
           }
        catch (NumberFormatException e)
           {
             return "Not a Formatted Float";
           }

      try {
       String result = "";

       String value = null;

       // The input is read as an amount whose last two characters are the fraction: "5" becomes
       // "0.05", "12" becomes "0.12" and "10050" becomes "100.50".
       if( number.length() == 1 )
       {
           value = new StringBuffer("0.0").append( number ).toString();
       }
       else if( number.length() == 2 )
       {
           value = new StringBuffer("0.").append( number ).toString();
       }
       else
       {
           value = new StringBuffer( number.substring(0, number.length() - 2) ).append( "." ).append( number.substring( number.length() - 2 ) ).toString();
       }

       boolean bHasDot = false;
       int dotIndex = value.indexOf('.');
       if(dotIndex == -1) {//没.
         dotIndex = value.length();
       }
       else {//有.
         bHasDot = true;
       }


       String beforeDot = value.substring(0,dotIndex).trim();

       String afterDot = value.substring(dotIndex);

       int len = 0;
       len = beforeDot.length();///////////////////整数部分的长度

       // The integer part is grouped in fours: j is the position within a group, selecting the
       // tens, hundreds or thousands unit, and k is the group index, selecting the unit written
       // when a new group starts.
       char[] unit = {'圆','万','亿','万'};
       char[] subunit = {'拾','佰','仟'};
       int i = 0;
       int j = 0;
       int k = 0;

       char oldC = '3';
       char zero = "零".charAt(0);
       char cc = '0';
       result = (unit[0])+result;
       boolean oldHasN  = false;
       boolean hasN  = false;
       boolean allZero = true;////这个为true时，要求不翻译压缩整数位的零，因为可能输入实际是的0.0293

       // Digits are read from right to left and each word is prepended, so result grows from the
       // units end.
       for(i = 0; i < len; i++) {

         if(j == 0 && i!= 0) {
           if(!hasN) {//上一纪只有零
             if(k%2==0) {//还有一个问题就是如果万或亿为0，则在下一纪前加一个零，
                        //如果下一纪也为零，则继续加,如果出现0102的情况，不加
               result = result.substring(1);
             }
           }
           else {
             if(oldC == '0') {
               result = (zero)+result;
             }
           }
           result = (unit[k])+result;
           oldHasN = hasN;
           hasN = false;
         }

         cc = beforeDot.charAt(len-i-1);

         if((oldC=='0')&&(cc!=oldC)) {
           if(hasN) {//返前零。
             result = (zero)+result;
           }
         }

         if(cc == '0') {
         }
         else {
           if(j != 0)
            result = (subunit[j-1])+result;
           char dig = '0';
           switch(cc){
             case '9':
               dig = "玖".charAt(0);
               break;
             case '8':
               dig ="捌".charAt(0);
               break;
             case '7':
               dig = "柒".charAt(0);
               break;
             case '6':
               dig = "陆".charAt(0);
               break;
             case '5':
               dig = "伍".charAt(0);
               break;
             case '4':
               dig ="肆".charAt(0);
               break;
             case '3':
               dig = "叁".charAt(0);
               break;
             case '2':
               dig = "贰".charAt(0);
               break;
             case '1':
               dig ="壹".charAt(0);
               break;
           }

           // A character in a digit position that is not 1 to 9 leaves dig unset, so the method
           // returns "err".
           if(dig=='0') {
             return "err";
           }
           hasN = true;
           allZero = false;
           result = (dig)+result;
         }

         oldC = cc;
         j++;

         if(j==4) {
           k++;
           j=0;
         }
       }

       // An integer part made only of zeros becomes the fixed zero-amount text; a fraction, if
       // present, is handled below.
       if(allZero) {
         result = "零元";
       }
       else {
         // Removes leading characters left behind when the highest group or groups held only
         // zeros, then a leading zero character.
         int bb = 0;
         if(!hasN) {
           bb++;
           if(!oldHasN) {
             bb++;
           }
         }
         if(bb!=0)
          result = result.substring(bb);
         if(result.charAt(0) == "零".charAt(0)) {////去掉第一位,有可能还有个零
               result = result.substring(1);
         }
       }

       ///判断小数点后的字段/存在与否，小数点后是否有非零，
       if(bHasDot)
       {
          // Only the first two characters after the dot are used, as the tenths and hundredths
          // units; a single character is paired with '0'.
          afterDot = afterDot.substring(1).trim();
          len = afterDot.length();
          char[] corn = new char[2];
          char[] cornunit = {'角','分' };
          int n=0;
          char dig = '0';

          corn[0] = afterDot.charAt(0);

          if(len > 1) {
            corn[1] = afterDot.charAt(1);
          }
          else {
            corn[1] = '0';
          }

          // When both fractional digits are zero, the whole-amount marker is appended and the
          // result returned.
          if(corn[0]=='0' && corn[1] == '0')//即如果小数点后的两个字符都为0
          {
            result = result + "整".charAt(0);
            return result;
          }
          if(allZero)
          {
             result = "";
          }
          for(i=0;i<2;i++)//对小数点后两个字符遍历
          {
            char curchar = corn[i];
            switch(curchar){
             case '9':
               dig = "玖".charAt(0);
               break;
             case '8':
               dig ="捌".charAt(0);
               break;
             case '7':
               dig = "柒".charAt(0);
               break;
             case '6':
               dig = "陆".charAt(0);
               break;
             case '5':
               dig = "伍".charAt(0);
               break;
             case '4':
               dig ="肆".charAt(0);
               break;
             case '3':
               dig = "叁".charAt(0);
               break;
             case '2':
               dig = "贰".charAt(0);
               break;
             case '1':
               dig ="壹".charAt(0);
               break;
             case '0':
               dig = "零".charAt(0);
               break;
            }

            if(dig=='0') {//判断是否是阿拉伯数字
              return "err";
            }

            result = result + dig;

            if(i==0) {
             if(curchar != '0') {
                result = result + cornunit[0];
             }
             else if(allZero) {
               result = "";
             }
            }
            if(i==1) {
              result = result + cornunit[1];
            }
          }
       }
       else
       {
         result += "整";
       }

         return(result);
      }
      catch (Exception e)
      {
        return "err input";
      }
  }


 	/**
 	 * The node must carry delimit, decimal and interval attributes; getNamedItem returns null for
 	 * a missing one, so a missing attribute throws, and a non-numeric decimal or interval throws
 	 * NumberFormatException.
 	 */
 	public Object persistentFrom(Node aNode) throws CTEException {
	    super.persistentFrom(aNode);

      NamedNodeMap attrList = aNode.getAttributes();
      delimit = attrList.getNamedItem("delimit").getNodeValue();
      decimal = Integer.parseInt(attrList.getNamedItem("decimal").getNodeValue());
      interval = Integer.parseInt(attrList.getNamedItem("interval").getNodeValue());

      delimit= attrList.getNamedItem("delimit").getNodeValue();

	    return this;
	  }     
  
  

}
