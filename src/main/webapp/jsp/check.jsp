<%@ page contentType="text/html; charset=UTF-8" %>
<% com.obmerex.cte.base.Context ctx = (com.obmerex.cte.base.Context) request.getAttribute("dse_operCtx");
   Object ex = ctx.getValueAt("CTEException"); %>
<html><head><title>Check</title></head><body>
<p>Status: <span id="status"><%=ctx.getValueAt("status")%></span>
 error: <span id="errCode"><%=ctx.getValueAt("errCode")%></span> <span id="errMsg"><%=ctx.getValueAt("errMsg")%></span>
 exception: <span id="exception"><%=ex instanceof com.obmerex.cte.base.TranFailException ? ((com.obmerex.cte.base.TranFailException) ex).getErrorCode() : ""%></span></p>
</body></html>
