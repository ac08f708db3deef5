/*
 * Writes a field as its name, an equals sign and the amount formatted by the inherited currency
 * rules. getFormatString repeats the parent's digit grouping but returns a plain string, and
 * formatDataElement adds the "name=" prefix and either returns the record or writes it into the
 * output source when the format is serialized.
 */
package com.obmerex.cte.formats;

import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.DataElement;

import java.io.IOException;

/**
 * Currency format that writes a field as <code>name=value</code>, with the value
 * formatted as a currency string.<br>
 */
public class CurrencyIDStringFormat extends CurrencyStringFormat {
  public CurrencyIDStringFormat() {
    super();
  }

  public CurrencyIDStringFormat(String config) throws IOException {
    super(config);

  }

  public Object formatDataElement(DataElement aDataField, Object outDataSource) throws CTEObjectNotFoundException {
  	String rec = null;
  	// A null value gives just "name=", with nothing after the equals sign.
  	if (aDataField.getValue() == null) {
  		rec = aDataField.getName()+"=";
  	} else {
	    rec = aDataField.getName()+"="+getFormatString(aDataField);
  	}

    // When serialized, the record is written into outDataSource and that call's result is returned
    // instead of the string.
    if (this.isSerialized()) {
      return this.writeObjectSerialValue(outDataSource, rec);
    } else {
      return rec;
    }

  }


  /**
   * Same algorithm as the parent's formatDataElement without serialization; with decimal 2 and
   * interval 3, "-1234567" becomes "-12,345.67", and a blank value becomes a single space.
   */
  public String getFormatString(DataElement aDataField) throws CTEObjectNotFoundException {
     Object rawValue = aDataField.getValue();
     String recCod = null;
     boolean negative=false;
     try {
    	String value = (String)rawValue;
       
       if(value==null||"".equals(value.trim())){
       	recCod=" ";
       }else{
        // The value "A" bypasses numeric formatting and returns a fixed padded label.
        if(value.trim().equals("A")){
        	return String.valueOf(" 新开户            ");
        }
        	//如果是负数，先去正负号，然后求解，结果前面在加上负号
        long t = Long.parseLong(value.trim());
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
                   
          if (len<=idec){
          	 StringBuffer ss3 = new StringBuffer();
          	 for(int j=0;j<(idec-len);j++){
              ss3.append("0");                  
          		}
          		recCod = "0."+ss3.toString() + value;
          }
          else{
          	int imod=(len-idec)/interval;
          	int iyu=(len-idec)%interval;
          	if (imod==0) 
          	   	recCod = value.substring(0,len-idec)+"."+value.substring(len-idec) ;   	
                            
             StringBuffer ss2 = new StringBuffer();
              ss2.append(value);
             ss2.insert(len-idec,".");
            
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
       // A value that is not a String yields null; negative is still false at that point, so no
       // sign is added.
       recCod = null;
     }
		if (negative) 
			recCod = "-" + recCod;
	     		 
     return recCod;
  }


}
