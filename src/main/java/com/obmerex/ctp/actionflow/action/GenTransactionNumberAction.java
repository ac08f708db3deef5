/*
 * Hands out numbers from named counters kept in a static table shared by every instance, pads each
 * number to a fixed width and stores it in the field named by tranNumFieldName. Optional
 * parameters fall back to defaults when reading them throws; any failure stores a
 * TranFailException under CTEException and returns 1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

import java.util.Hashtable;

/**
 * Function description Generate transaction number according the parameters.
 * format: sequence min max fixLength padChar align(left,right) Return value 0
 * no exception, 1 if the transaction fails; the TranFailException is saved
 * to the context as CTEException.
 * 
 */

public class GenTransactionNumberAction extends CTEAction {

    /**
     * Maps each seqId to its last issued number as a decimal string; it lives as long as the class
     * and is only read or written while synchronized on itself.
     */
    private static Hashtable sequenceList=new Hashtable();
    public static final String DEFAULT_SEQ_ID="_default";
    
	public int execute(Context ctx) throws Exception {

		try {
			String tranNumFieldName=(String)getParams().getValueAt("tranNumFieldName");
			String seqId="";
			try{seqId=(String)getParams().getValueAt("seqId");}
			catch(Exception ee){seqId=DEFAULT_SEQ_ID;}
			String align="";
			try{align=(String)getParams().getValueAt("align");}
			catch(Exception ee){align="right";}
			String padChar="";
			try{padChar=(String)getParams().getValueAt("padChar");}
			catch(Exception ee){padChar=" ";}
			int fixLength=0;
			try{fixLength=Integer.parseInt((String)getParams().getValueAt("fixLength"));}
			catch(Exception ee){fixLength=0;}
			
			int step=1;
			try{step=Integer.parseInt((String)getParams().getValueAt("step"));}
			catch(Exception ee){step=1;}
			
			int min=0;
			try{min=Integer.parseInt((String)getParams().getValueAt("min"));}
			catch(Exception ee){min=0;}

			long max=Long.MAX_VALUE;
			try{max=Long.parseLong((String)getParams().getValueAt("max"));}
			catch(Exception ee){max=Long.MAX_VALUE;}
			
		    long tranNum = genTransactionNumber(seqId, min, max,step);
			String fixedLengthStr = format(tranNum,padChar, align,fixLength);
			ctx.setValueAt(tranNumFieldName, fixedLengthStr);

			return 0;
		} catch (Exception e) {
			TranFailException tfe = new TranFailException(
							"GenTransactionNumber001", "GenTransactionNumber.execute()", 
							"Generate Transaction Number Error!", CTEConstance.getThrowableStackMsg(e), (String) (ctx.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
			ctx.setValueAt("CTEException", tfe);
			return 1;
		}
	}

	/**
	 * Pads the decimal text of value to fixLength by repeating padChar and cutting the repeat to
	 * the exact gap; "right" in any case puts the padding in front, any other align puts it after.
	 * Text already at or over fixLength comes back unchanged. Example: 42, "0", right, 6 gives a
	 * gap of 4, "00000" cut to "0000", result "000042".
	 */
	public String format(long value, String padChar, String align, int fixLength) {
		String content=String.valueOf(value);
		int paddingLength = fixLength - content.length();
		int  n= paddingLength/padChar.length() + 1;
		if (paddingLength > 0) {
			String tmp = "";

			for (int i = 0; i < n; i++) {
				tmp = tmp + padChar;
			}

			tmp = tmp.substring(0, (fixLength - content.length()));

			if ("right".equalsIgnoreCase(align)) {
				content = tmp + content;
			} else {
				content = content + tmp;
			}
			
			return content;
		} else {
			return content;
		}
	}
	
	/**
	 * The first call for a seq_id returns min; later calls add step to the stored value and
	 * restart at min once the result exceeds max. With min 1, max 3, step 1 the calls return 1, 2,
	 * 3, 1.
	 */
	public long genTransactionNumber(String seq_id,int min,long max,int step) {
		long seq=0;	
		synchronized (sequenceList) {
			if(sequenceList.containsKey(seq_id)){
				seq=Long.parseLong((String)sequenceList.get(seq_id))+step;
				if(seq>max){
					seq=min;
				}
			}else{
				seq=min;
			}
			
			sequenceList.put(seq_id,String.valueOf(seq));
		}
		return seq;
	}
}
