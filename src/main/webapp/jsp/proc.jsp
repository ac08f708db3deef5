<%@ page contentType="text/html; charset=UTF-8" %>
<% com.obmerex.cte.base.Context ctx = (com.obmerex.cte.base.Context) request.getAttribute("dse_operCtx"); %>
<html><head><title>Processor</title></head><body>
<p>Processor: <span id="processor"><%=ctx.getValueAt("dse_processorId")%></span>
 state: <span id="state"><%=ctx.getValueAt("dse_processorState")%></span></p>
<p>Status: <span id="status"><%=ctx.getValueAt("status")%></span> step: <span id="step"><%=ctx.getValueAt("step")%></span></p>
</body></html>
