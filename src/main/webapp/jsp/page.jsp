<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/ctp.tld" prefix="ctp" %>
<jsp:useBean id="utb" class="com.obmerex.cte.cs.html.CTEJspContextServices" scope="page"/>
<% utb.initialize(request); %>
<html><head><title>Items</title></head><body>
<p>Session: <span id="sessionId"><%=utb.getSessionStringValue("dse_sessionId")%></span></p>
<ctp:turnPageContent icollName="items" operationName="turnPageOp" fieldNames="name:Name;price:Price" conditions="remark" convertKcoll="codes"/>
<form method="post" action="<%=utb.getWebAppPath() + utb.getRequestServletUrl()%>">
<%=utb.getRequiredHtmlFields("", "greetOp")%>
<input type="submit" value="Greet"/>
</form>
</body></html>
