<%@ page contentType="text/html; charset=UTF-8" import="com.obmerex.cte.base.*" %>
<%!
	// 字节显示为十六进制, 错误显示错误码与异常首行, 文本转义
	String show(Object v) {
		if (v == null)
			return "";
		if (v instanceof byte[]) {
			StringBuffer sb = new StringBuffer();
			byte[] b = (byte[]) v;
			for (int i = 0; i < b.length; i++)
				sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
			return sb.toString();
		}
		if (v instanceof TranFailException) {
			String stack = ((TranFailException) v).getErrorStackMsg();
			v = ((TranFailException) v).getErrorCode() + " " + stack.substring(0, stack.indexOf('\n')).trim();
		}
		return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// 列出数据: kColl的域为 名称, iColl的行为 名称.序号
	void list(String name, DataElement e, StringBuffer out) throws Exception {
		if (e instanceof KeyedCompoundedElement) {
			KeyedCompoundedElement k = (KeyedCompoundedElement) e;
			for (int i = 0; i < k.size(); i++)
				list(name == null ? k.getElementAt(i).getName() : name + "." + k.getElementAt(i).getName(), k.getElementAt(i), out);
		} else if (e instanceof IndexedCompoundedElement) {
			IndexedCompoundedElement c = (IndexedCompoundedElement) e;
			for (int i = 0; i < c.size(); i++)
				list(name + "." + i, c.getElementAt(i), out);
		} else {
			out.append("<p>").append(name).append(": <span id=\"").append(name).append("\">").append(show(e.getValue())).append("</span></p>\n");
		}
	}
%>
<% Context ctx = (Context) request.getAttribute("dse_operCtx");
	StringBuffer out1 = new StringBuffer();
	list(null, ctx.getKeyedCollection(), out1); %>
<html><head><title>Formats</title></head><body>
<%=out1%>
</body></html>
