<%@ page contentType="text/html; charset=UTF-8" %>
<jsp:useBean id="utb" class="com.obmerex.cte.cs.html.CTEJspContextServices" scope="page"/>
<% utb.initialize(request); %>
<html><head><title>Logon reply</title></head><body>
<p>Status: <span id="status"><%=utb.getStringValue("status")%></span></p>
<p>Session: <span id="sessionId"><%=utb.getSessionId()%></span></p>
<form method="post" action="<%=utb.getWebAppPath() + utb.getRequestServletUrl()%>">
<%=utb.getSessionIdHtmlField()%>
<input type="hidden" name="dse_operationName" value="greetOp"/>
User: <input name="userName" value="<%=utb.getStringValue("userName")%>"/> Amount: <input name="amount"/>
<input type="submit" value="Greet"/>
</form>
<form method="post" action="<%=utb.getWebAppPath() + utb.getSignOffServletUrl()%>">
<%=utb.getSessionIdHtmlField()%>
<input type="hidden" name="dse_operationName" value="signOffOp"/>
<input type="submit" value="Sign off"/>
</form>
</body></html>
