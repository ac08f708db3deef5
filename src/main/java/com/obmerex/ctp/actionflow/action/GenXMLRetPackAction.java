/*
 * Builds an XML text from one or more indexed collections in the context and stores it in the
 * field named by responseTextFieldName. Each collection becomes an element named after it, and
 * each keyed collection inside becomes an empty child element whose attributes are its fields,
 * with the values escaped. Any failure, including a missing name or an element of the wrong type,
 * stores a TranFailException under CTEException and returns -1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.TranFailException;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 
* Description: <p>
*    GenXMLRetPackAction 需要按照如下顺序配置参数：　　   <p>
*    (1) 配置xmlDataSetName参数为需要操作的数据集合的集合的名称，如: xmlDataSet1|xmlDataSet2|...　 <p>
*    (2) 配置responseTextFieldName参数为放置XML返回包内容的DataField名称。　　  <p>
*/
public class GenXMLRetPackAction extends CTEAction{
	public int execute(Context context) throws Exception {
		int i=0,j=0,k=0;
		String xmlDataSetName=null;			//需要操作的数据集合的集合的名称
		String responseTextFieldName=null;	//放置XML返回包内容的DataField名称
		String responseTextValue=null;		//返回包内容的值
		String responseText=null;			//返回包文本缓冲
		String xmlICollName=null;			//需要操作的数据集合的名称
		String fieldPropName=null;			//数据属性名称
		String fieldPropValue=null;			//数据属性值
		Vector xmlDataSetVec=new Vector();	//数据集合的名称的Vector
		Vector xmlKCollNamesVec=null;		//数据元素名称的Vector
		DataField responseTextObj=null;		//返回包内容对象
		IndexedCollection xmlICollObj=null;	//数据集合对象
		KeyedCollection xmlKCollObj=null;	//数据元素对象
		StringTokenizer st=null;			//单词分解器
		
		try{
			xmlDataSetName=(String)this.getParams().getValueAt("xmlDataSetName");				//xmlDataSetName
			responseTextFieldName=(String)this.getParams().getValueAt("responseTextFieldName");	//放置XML返回包内容的DataField名称
			
			//空指针预防
			if((xmlDataSetName==null)||(xmlDataSetName.trim().length()==0)||
				(responseTextFieldName==null)||(responseTextFieldName.trim().length()==0)){
				throw new Exception("Configuration Error!");
			}
			
			//建立提交操作的数据集合集合
			responseTextObj=(DataField)context.getElementAt(responseTextFieldName);
			// StringTokenizer skips empty tokens, so "a||b" reads the collections a and b; each
			// named element must be an IndexedCollection or the cast fails.
			st=new StringTokenizer(xmlDataSetName,"|");
			while(st.hasMoreTokens()){
				xmlICollName=st.nextToken();
				xmlICollObj=(IndexedCollection)context.getElementAt(xmlICollName);
				xmlDataSetVec.add(xmlICollObj);
			}
			//建立返回包的XML文本缓冲
			responseText="<XMLRetPack>\n";
			for(i=0;i<xmlDataSetVec.size();i++){
				xmlICollObj=(IndexedCollection)xmlDataSetVec.get(i);
				responseText+="<"+xmlICollObj.getName()+">\n";
				for(j=0;j<xmlICollObj.size();j++){
					xmlKCollObj=(KeyedCollection)xmlICollObj.getElementAt(j);
					responseText+="<"+xmlKCollObj.getName()+" ";
					xmlKCollNamesVec=xmlKCollObj.getElementNames();
					for(k=0;k<xmlKCollNamesVec.size();k++){
						fieldPropName=(String)xmlKCollNamesVec.get(k);
						// Every field value is cast to String, so a kColl holding a nested
						// collection sends the action down the error path.
						fieldPropValue=(String)xmlKCollObj.getValueAt(fieldPropName);
						responseText+=fieldPropName+"=\""+escapeXmlAttr(fieldPropValue)+"\" ";
					}
					responseText+="/>\n";
				}
				responseText+="</"+xmlICollObj.getName()+">\n";
			}
			responseText+="</XMLRetPack>";
			//将返回包文本缓冲的值写入DataField
			context.setValueAt(responseTextFieldName,responseText);			
		}catch(Exception e){
			TranFailException tfe = new TranFailException(
					"GenXMLRetPackAction001",
					"GenXMLRetPackAction.execute()",
					"GenXMLRetPack Error.",
					CTEConstance.getThrowableStackMsg(e),
					(String) (context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
			
			context.setValueAt("CTEException", tfe);
			return -1;
		}
		return 0;
	}

	/**
	 * Replaces the five characters that are special inside a quoted XML attribute with their
	 * entity references and copies all other characters unchanged; for example a"b becomes
	 * a&quot;b. Returns null for null input.
	 */
	private static String escapeXmlAttr(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int n = 0; n < s.length(); n++) {
			char c = s.charAt(n);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
