<%@ page contentType="text/html; charset=UTF-8" %>
<% com.obmerex.cte.base.Context ctx = (com.obmerex.cte.base.Context) request.getAttribute("dse_operCtx"); %>
<html><head><title>Typed data</title></head><body>
<p><span id="custName"><%=ctx.getValueAt("custName")%></span> <span id="acctNo"><%=ctx.getValueAt("acctNo")%></span>
 <span id="count"><%=ctx.getValueAt("count")%></span> <span id="rate"><%=ctx.getValueAt("rate")%></span>
 <span id="price"><%=ctx.getValueAt("price")%></span> <span id="birthDate"><%=ctx.getValueAt("birthDate")%></span></p>
</body></html>
