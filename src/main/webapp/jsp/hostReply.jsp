<%@ page contentType="text/html; charset=UTF-8" %>
<% com.obmerex.cte.base.Context ctx = (com.obmerex.cte.base.Context) request.getAttribute("dse_operCtx");
   Object ex = ctx.getValueAt("CTEException"); %>
<html><head><title>Host reply</title></head><body>
<p>Return code: <span id="retCode"><%=ctx.getValueAt("retCode")%></span></p>
<p>Header: <span id="hostHead"><%=ctx.getValueAt("hostHead")%></span></p>
<p>Currency: <span id="currency"><%=ctx.getValueAt("currency")%></span></p>
<p>Debit/credit: <span id="dcFlag"><%=ctx.getValueAt("dcFlag")%></span></p>
<p>Amount: <span id="hostAmount"><%=ctx.getValueAt("hostAmount")%></span></p>
<p>Rest: <span id="hostRest"><%=ctx.getValueAt("hostRest")%></span></p>
<p>Error: <span id="error"><%=ex instanceof com.obmerex.cte.base.TranFailException ? ((com.obmerex.cte.base.TranFailException) ex).getErrorCode() : ""%></span></p>
</body></html>
