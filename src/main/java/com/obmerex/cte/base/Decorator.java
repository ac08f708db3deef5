package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

/**
 *
 * <p>Title: Facetídecorator aspect</p>
 *
 * <p>Description: Facetídecorator delegate some decorator:
 * for example:
 * Delimiter
 * offset
 * prefix
 * postfix
 **/

public class Decorator extends FormatElement {


    //add for Delimiter  begin.
    public int preUndecoration(String aData,int aMark,int aSaveOffset) throws CTEInvalidRequestException,CTEBizRuleException
    {
		// All four undecoration methods throw until a subclass overrides them. The String and
		// byte[] forms are separate overloads, so a subclass supporting both must override both.
		throw new UnsupportedOperationException("Implement the method before using decorator");
    }

    public String undecoration(String aData,int aMark,int aSaveOffset)
    {
		throw new UnsupportedOperationException("Implement the method before using decorator");
    }
    //add for Delimiter  end.
    public int preUndecoration(byte[] data, int offset, int saveOffset) throws CTEInvalidRequestException,CTEInvalidRequestException{
    	throw new UnsupportedOperationException("Implement the method before using decorator");
    }

    public byte[] undecoration(byte[] data, int offset, int saveOffset){
    	throw new UnsupportedOperationException("Implement the method before using decorator");
    }

    /** Format the content to string.
    * @param aData The contents string you want to formated
    * @return The formatedString
    **/
   public  String  format(String aData)
   {
     //for future. not implemented.
     return aData;
   }
   

	/** To encode this Facetídecorator description return XML format string.
     * @return the string of this Facetídecorator
     **/
     public String toString()
     {
        // With classType "X" and name "delim" this gives <delim classType = "X"/> followed by a
        // newline.
        String tmp="";
        if(getClassType() == null)
            tmp="<"+getName()
            +"\"/>"+'\n';
        else
        tmp="<"+getName()
        +" classType = "+"\""+getClassType()+"\""
            +"/>"+'\n';
        return tmp;
     }
}
