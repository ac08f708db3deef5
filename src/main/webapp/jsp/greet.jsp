<%@ page contentType="text/html; charset=UTF-8" %>
<% com.obmerex.cte.base.Context ctx = (com.obmerex.cte.base.Context) request.getAttribute("dse_operCtx"); %>
<html><head><title>Result</title></head><body>
<p>Result: <span id="greeting"><%=ctx.getValueAt("greeting")%></span></p>
</body></html>
