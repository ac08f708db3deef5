<%@ page contentType="text/html; charset=UTF-8" import="com.obmerex.cte.base.*" %>
<% Context ctx = (Context) request.getAttribute("dse_operCtx");
   IndexedCollection rows = (IndexedCollection) ctx.getElementAt("iExcelFile"); %>
<html><head><title>Excel</title></head><body>
<% for (int i = 0; i < rows.size(); i++) {
	KeyedCollection row = (KeyedCollection) rows.getElementAt(i);
	StringBuffer cells = new StringBuffer();
	for (int j = 1; j <= row.size(); j++)
		cells.append(row.getValueAt("cell" + j)).append('|'); %>
<p>Row <%=i%>: <span id="row<%=i%>"><%=cells%></span></p>
<% } %>
</body></html>
