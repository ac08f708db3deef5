/*
 * Renders one page of a table from an indexed collection held in the request's "dse_operCtx"
 * context. doStartTag reads the paging counters from that context, emits script tags that hand
 * them to turnPage.js, and writes a hidden form that posts back through the request servlet. It
 * then writes header cells parsed from fieldNames and one row per collection element in the
 * current window, and finishes with the navigation links. The two escape helpers protect every
 * context value written into HTML or JavaScript.
 */
package com.obmerex.ctp.taglibs;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.IndexedCompoundedElement;
import com.obmerex.cte.base.KeyedCompoundedElement;

import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * 显示Table 的标签
 * 
 */
public class TurnPageContentTag extends CTPTagSupport {
    private String icollName = null; //父界面传递下来的Icoll

    /**
     * Each entry in this keyed collection is looked up as "field_value" to give display text for
     * two-part columns. If the lookup fails, the raw value is shown.
     */
    private String convertKcoll; //该域为空则不进行编码转换。

    private String operationName = null; //进行跳转的请求operation

    /**
     * The code takes elements separated by ";", each "field[ id]:label" or "field[
     * id]:label:type[func(arg1,arg2)]". The optional id after a space names the cell ids.
     */
    private String fieldNames = null; //格式：fieldName:中文名称;fieldName:中文名称。

    private String conditions = null; //直接带给条件操作界面的参数，fieldName1,fieldName2,fieldName3。

    /**
     * 见:icollName
     * 
     * @param value
     * @jsp.attribute description="父界面传递下来的Icoll" rtexprvalue="false" required="true"
     */
    public void setIcollName(String value) {
        icollName = value;
    }

    /**
     * 进行跳转的请求operation
     * 
     * @param value
     * @jsp.attribute description="进行跳转的请求operation" rtexprvalue="false" required="true"
     */
    public void setOperationName(String value) {
        operationName = value;
    }

    /**
     * 见:fieldNames
     * 
     * @param value
     * @jsp.attribute description="格式：fieldName:kcoll子域:中文名称;fieldName:[href(uri)]:中文名称。" rtexprvalue="false"
     *                required="true"
     */
    public void setFieldNames(String value) {
        fieldNames = value;
    }

    /**
     * 见:conditions
     * 
     * @param value
     * @jsp.attribute description="直接带给条件操作界面的参数，fieldName1,fieldName2,fieldName3。" rtexprvalue="false"
     */
    public void setConditions(String value) {
        conditions = value;
    }

    /**
     * 见convertKcoll
     * 
     * @param value
     * @jsp.attribute description="本标签内的需要转码的单选框ICOLL值，用于转码" rtexprvalue="false" required="true"
     */
    public void setConvertKcoll(String value) {
        convertKcoll = value;
    }

    /**
     * @throws javax.servlet.jsp.JspException
     * @return int
     */
    public int doStartTag() throws JspException {
        //取得业务context.并写入TAG所需的界面域
        int totalNum = 0;
        // beginPos is 1-based within the collection. The defaults of 1, 10, 100 and 1 hold
        // whenever a context value is missing, non-numeric or not a String, because every parse
        // failure is caught and ignored.
        int beginPos = 1;
        int showNum = 10;
        int qryNum = 100;
        int qryBeginPos = 1;
        int iCollSize = 0;
        int showSize = 0;
        try {
            Context context = (Context) pageContext.getRequest().getAttribute("dse_operCtx");
            KeyedCompoundedElement cvKoll = null;
            try {
                // A failed lookup leaves cvKoll null. Two-part columns then fall back to their raw
                // values through the catch at 636.
                cvKoll = (KeyedCompoundedElement) context.getElementAt(convertKcoll);
            } catch (Exception casteException) {
            }
            // This lookup is unguarded, so a missing or non-indexed collection, or a null context,
            // ends in the outer catch as a JspException.
            IndexedCompoundedElement iColl = (IndexedCompoundedElement) context.getElementAt(icollName);
            iCollSize = iColl.size();
            try {
                totalNum = Integer.parseInt((String) context.getValueAt("totalNum"));
            } catch (Exception nfe) {
            }

            try {
                beginPos = Integer.parseInt((String) context.getValueAt("beginPos"));
            } catch (Exception nfe) {
            }

            try {
                showNum = Integer.parseInt((String) context.getValueAt("showNum"));
            } catch (Exception nfe) {
            }
			
			try {
			    qryNum = Integer.parseInt((String) context.getValueAt("qryNum"));
			} catch (Exception nfe) {
			}
			try {
			    qryBeginPos = Integer.parseInt((String) context.getValueAt("qryBeginPos"));
			} catch (Exception nfe) {
			}

            showSize = showNum;
            // Shrinks the window at the end of the collection. With size 25, beginPos 21 and
            // showNum 10, 31 > 25 gives showSize 25-21+1 = 5, which shows rows 21 to 25. A
            // beginPos beyond the collection gives a negative size, so no rows are drawn.
            if (beginPos+showNum>iCollSize){
            	showSize = iCollSize-(beginPos)+1;
            }
            
            String webBasePath = this.getAppFullPath();
             
            JspWriter out = pageContext.getOut();
	
		
            //写入TAG
           
            out.println("<!---------------------begin of tabpage head------------------------------>");
            out.println( "<script language='javascript1.1' src='"+webBasePath+"js/checkData.js'></script>" );
            out.println( "<script language='javascript1.1' src='"+webBasePath+"js/turnPage.js'></script>" );
            out.println( "<script language='javascript1.1'>" );
            // The five counters are passed as quoted string literals in this order: qryBeginPos,
            // beginPos, totalNum, qryNum, showNum.
            out.println( "initParams('"+qryBeginPos+"','"+beginPos+"','"+totalNum+"','"+qryNum+"','"+showNum+"');" );
            out.println( "</script>" );            
            out.println( "<!---------------------end of tabpage head-------------------------------->" );

            out.println( "<!---------------------begin of tabpage body-------------------------------->" );
            // The form posts to the app path plus the request servlet URL, carrying the fields
            // getRequiredHtmlFields returns for operationName. The three hidden paging inputs are
            // written without values.
            out.println( "<form name='thisForm' method='post' action='"+webBasePath+getUTB().getRequestServletUrl()+"'>" );
            out.println( getUTB().getRequiredHtmlFields("", operationName) );
            out.println( "<input type='hidden' name='beginPos'>" );
            out.println( "<input type='hidden' name='pageFlag'>" );
            out.println( "<input type='hidden' name='qryBeginPos'>" );
            if( conditions!=null && conditions.trim().length() !=0){
                // Splits conditions on commas without trimming, so "a,b" yields two hidden inputs
                // holding the HTML-escaped context values of a and b, while "a, b" yields one
                // named " b".
                String tmpCond = conditions;
                while( true ){
                	int idx = tmpCond.indexOf(",");
        			if(idx==-1){
        			    out.println( "<input type='hidden' name='"+tmpCond+"' value='"+escapeHtml((String)context.getValueAt(tmpCond))+"'>" );
        			    break;
        			}
        			String tmpStr = tmpCond.substring(0, idx);
        			tmpCond = tmpCond.substring(idx+1);
        			out.println( "<input type='hidden' name='"+tmpStr+"' value='"+escapeHtml((String)context.getValueAt(tmpStr))+"'>" );            	
                }
            }
            out.println( "</form>" );
            
            out.println( "<!---------------------begin of tabpage content-------------------------------->" );
            out.println( "<table width='85%' id='showDataTable' border=1 cellpadding=0 cellspacing=1 bordercolordark=White bordercolorlight=#e3e4e3 >" );
            out.println( "<tr CLASS='bodyTop' >" );

            //create and set TITLE
		 	if( fieldNames.endsWith(";") ){
			    // Drops one trailing ";". Without this, an empty last element would reach
			    // substring(0, -1) and throw.
			    fieldNames = fieldNames.substring(0, fieldNames.length()- 1);
			}
			Vector v = new Vector(10);
			// The loop consumes fieldNames itself, so after rendering the field holds only the
			// last element.
			while( true ){
				int idx = fieldNames.indexOf(";");
				String element = null;
				
				if(idx==-1){
					element = fieldNames;
				}else{
					element = fieldNames.substring(0, idx);
					fieldNames = fieldNames.substring(idx+1);
				}
				
				// tm and lm are the first and second colons, and every element needs at least one.
				// Given "name custId:Name", the field is "name", the cell id is "custIdTD" and the
				// header text is "Name".
				int tm = element.indexOf(":");
				int lm = element.indexOf(":", tm+1);
				String[] atemp = null;
				if(lm==-1){
					atemp = new String[2];
					atemp[0] = element.substring(0, tm).trim();
					atemp[1] = atemp[0];
					if( atemp[0].indexOf(" ") > 0 ){
					    atemp[1] = atemp[0].substring( atemp[0].indexOf(" ")+1 ).trim();
					    atemp[0] = atemp[0].substring( 0,atemp[0].indexOf(" ") ).trim();
					}
					out.println( "<td HEIGHT='19' id='"+atemp[1]+(idx==-1 ? "TD' >" : "TD'>")+element.substring(tm+1)+"</td>" );
				}else{
					atemp = new String[3];
					atemp[0] = element.substring(0, tm).trim();
					// In three-part elements the middle part is the header label and the part
					// after the second colon is the cell script. atemp is therefore {field,
					// script, id}, unlike the two-part {field, id}.
					atemp[1] = element.substring(lm+1);
					atemp[2] = atemp[0];
					if( atemp[0].indexOf(" ") > 0 ){
					    atemp[2] = atemp[0].substring( atemp[0].indexOf(" ")+1 ).trim();
					    atemp[0] = atemp[0].substring( 0,atemp[0].indexOf(" ") ).trim();
					}						
					out.println( "<td HEIGHT='19' id='"+atemp[2]+"TD'>"+element.substring(tm+1, lm)+"</td>" );
				}
				v.addElement(atemp);
				
				if(idx==-1){
					break;
				}				
			}
			out.println( "</tr>" );
			
			//create TABLE's BODY
			if(iCollSize > 0){
				// j runs over the 1-based window, so element j is read at index j-1.
				for(int j = beginPos; j < beginPos+showSize; j++){
				    out.println( "<tr class='bodyList'>" );
				    KeyedCompoundedElement kColl = (KeyedCompoundedElement)iColl.getElementAt(j-1);
				    for(int i = 0; i < v.size(); i++){
					String[] aStr = (String[])v.elementAt(i);						
					if(aStr.length==3){
					    String script = aStr[1];
					    int idx1 = script.indexOf("[");
					    String type = "";
					    String funParam = null;								
					    if(idx1==-1){
						type = script;
					    }else{
						type = script.substring(0, idx1);
						int idx2 = script.indexOf("]");
						script = script.substring(idx1+1, idx2);
						int idx3 = script.indexOf("(");
						// "href[show(id,nm)]" with id "A1" and nm "Bo" builds
						// "javascript:show('A1','Bo')" from the bracketed call. Each argument name
						// is looked up in the current row.
						funParam = "javascript:"+script.substring(0, idx3+1);
						int idx4 = script.indexOf(")");
						script = script.substring(idx3+1, idx4);
						// append each comma-separated field value as a quoted call argument
						while(true){
						    int idx5 = script.indexOf(",");									
						    if(idx5 == -1){
							String en = script;
							String ev = (String)kColl.getValueAt( en );
							funParam += "'"+escapeJsString(ev)+"')";
							CTEConstance.printDebugeMsg(en+":"+ev);
							if( funParam == null){
							    funParam = "#";
							}
							break;
						    }								    
						    String en = script.substring(0, idx5);
						    String ev = (String)kColl.getValueAt( en );
						    funParam += "'"+escapeJsString(ev)+"',";
						    script = script.substring(idx5+1);
						    CTEConstance.printDebugeMsg(en+":"+ev);
						}
					    }
					    String eev = (String)kColl.getValueAt( aStr[0].trim() ); 
					    // The type is matched without regard to case. An href becomes a link
					    // around the value, and any other type becomes an input of that type with
					    // the script as its onClick handler.
					    if( type.toLowerCase().equals("href") ){
						out.println( "<td id='"+aStr[2].trim()+"TD' ><a  href=\""+funParam+"\"><font COLOR='#0000FF'>"+escapeHtml(eev)+"</font></a></td>" );
					    }else{
						out.println( "<td id='"+aStr[2].trim()+"TD' ><input name='"+aStr[0]+"' type='"+type+"' value='"+escapeHtml(eev)+"' onClick=\""+funParam+"\"></td>" );
					    }
					    CTEConstance.printDebugeMsg(aStr[0]+":"+eev);
					}else{
					    String eev = (String)kColl.getValueAt( aStr[0].trim() );
					    // A null or blank value is shown as empty before it goes through the
					    // conversion lookup.
					    if(eev==null || eev.trim().length()==0){
						eev = "";
					    }
					    String tmpEV = "";
					    try{
						// The key joins the field and the value, such as "status_1". Any exception
						// here, including a null cvKoll, shows the raw value instead.
						tmpEV = (String)cvKoll.getValueAt( aStr[0].trim()+"_"+eev );
					    }catch(Exception eee){
						tmpEV = eev;
					    }
					    out.println( "<td id='"+aStr[1].trim()+"TD' >&nbsp;"+escapeHtml(tmpEV)+"</td>" );
					    CTEConstance.printDebugeMsg(aStr[0]+":"+eev);
					}
				    }
				    out.println( "</tr>" );				 
				}
			}
			
			out.println( "</table><p></p>" );
            out.println( "<!---------------------end of tabpage content-------------------------------->" );
			   
			out.println( "<!---------------------begin of tabpage tail-------------------------------->" );
            out.println( "<table id='controlTable' class='tableMiddle1'>" );
            out.println( "<tr><td><label id='lbInfo'>【共 10 页/第 2 页】</label>" );
            out.println( "<label id='lbFirstPage'>" );
            out.println( "<a href='javascript:clickFirstPage();'>【第一页】</a>&nbsp;" );
            out.println( "<a href='javascript:clickPrePage();'>【上一页】</a>&nbsp;" );
            out.println( "</label>" );
            out.println( "<input type='text' id='pageid'>" );
            out.println( "<a href='javascript:goNthPage(document.all.pageid.value);' class='button'><b>go</b></a>&nbsp;" );
            out.println( "<label id='lbLastPage'>" );
            out.println( "<a href='javascript:clickNextPage();'>【下一页】</a>&nbsp;" );
            out.println( "<a href='javascript:clickLastPage();'>【最后一页】</a>&nbsp;" );
            out.println( "</label>" );
            out.println( "</td></tr></table>" );
            out.println( "<script>" );
            out.println( "showHref();" );
            out.println( "</script>" );
            out.println( "<!---------------------end of tabpage tail-------------------------------->" );
            
            out.println("<!---------------------begin of end-------------------------------->");
            out.println("<table class='tableBottom'  cellspacing='0' cellpadding='0'>");
            out.println("<tr><td  valign='bottom' height='46'> ");
            out.println("</td></tr>");
            out.println("</table>");
            out.println("<!---------------------end of end-------------------------------->");
            out.flush();  
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while rendering is rethrown as a JspException carrying only the original
            // message.
            throw new JspException("TurnPageContentTag doInitBody() error." + ex.getMessage());
        }

        // The tag writes all of its output itself and ignores its body.
        return SKIP_BODY;
    }

    /**
     * Replaces the five characters that can end an attribute or open a tag, so "a<b" becomes
     * "a&lt;b". A null input returns null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJsString(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                // A char is at most 0xffff, so the lowercase hex has one to four digits and is
                // left-padded to four; "27" becomes "0027".
                for (int k = hex.length(); k < 4; k++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

}
