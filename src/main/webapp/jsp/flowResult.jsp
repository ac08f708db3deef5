<%@ page contentType="text/html; charset=UTF-8" import="com.obmerex.cte.base.*,java.util.Vector" %>
<%!
static String esc(Object o) {
	return o == null ? "" : String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
}
%>
<% Context ctx = (Context) request.getAttribute("dse_operCtx");
KeyedCollection data = ctx.getKeyedCollection();
Vector names = data.getElementNames(); %>
<html><head><title>Result</title></head><body>
<p>Page: <span id="page"><%=request.getServletPath()%></span></p>
<% for (int i = 0; i < names.size(); i++) {
	String name = (String) names.get(i);
	DataElement e = data.getElementAt(name);
	if (e instanceof IndexedCollection) {
		IndexedCollection rows = (IndexedCollection) e; %>
<p><%=name%>: <span id="<%=name%>.size"><%=rows.size()%></span></p>
<%		for (int j = 0; j < rows.size(); j++) {
			KeyedCollection row = (KeyedCollection) rows.getElementAt(j);
			for (int k = 0; k < row.getElementNames().size(); k++) {
				String f = (String) row.getElementNames().get(k); %>
<p><%=name%>.<%=j%>.<%=f%>: <span id="<%=name%>.<%=j%>.<%=f%>"><%=esc(row.getValueAt(f))%></span></p>
<%			}
		}
	} else if (e.getValue() instanceof TranFailException) {
		TranFailException ex = (TranFailException) e.getValue(); %>
<p>Error: <span id="errorCode"><%=esc(ex.getErrorCode())%></span> <span id="errorText"><%=esc(ex.getDisplayMessage())%></span></p>
<p>Detail: <span id="errorMsg"><%=esc(ex.getErrorMsg())%></span></p>
<%	} else if (!(e instanceof KeyedCollection)) { %>
<p><%=name%>: <span id="<%=name%>"><%=esc(e.getValue())%></span></p>
<%	}
} %>
</body></html>
