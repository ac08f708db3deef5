<%@ page contentType="text/html; charset=UTF-8" import="com.obmerex.cte.base.*" %>
<%!
	// 逐项输出上下文数据: <span id="名称">值</span>, 集合中的记录为 名称.序号.字段
	static String show(String prefix, KeyedCompoundedElement kc) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < kc.size(); i++) {
			DataElement e = kc.getElementAt(i);
			if (e instanceof IndexedCompoundedElement) {
				IndexedCompoundedElement ic = (IndexedCompoundedElement) e;
				for (int j = 0; j < ic.size(); j++)
					sb.append(show(prefix + e.getName() + "." + j + ".", (KeyedCompoundedElement) ic.getElementAt(j)));
			} else if (!(e instanceof KeyedCompoundedElement)) {
				Object v = e.getValue();
				if (v instanceof TranFailException)
					v = ((TranFailException) v).getErrorCode() + " " + ((TranFailException) v).getErrorMsg();
				String name = prefix + e.getName();
				sb.append("<p>" + name + ": <span id=\"" + name + "\">" + String.valueOf(v).replace("<", "&lt;") + "</span></p>\n");
			}
		}
		return sb.toString();
	}
%>
<% Context ctx = (Context) request.getAttribute("dse_operCtx"); %>
<html><head><title>Result</title></head><body>
<%=show("", ctx.getKeyedCollection())%>
<%=ctx.getParent() == null ? "" : show("session.", ctx.getParent().getKeyedCollection())%>
</body></html>
