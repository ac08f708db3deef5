<%@ page contentType="text/html; charset=UTF-8" %>
<jsp:useBean id="utb" class="com.obmerex.cte.cs.html.CTEJspContextServices" scope="page"/>
<% utb.initialize(request); %>
<html><head><title>Uploaded</title></head><body>
<p>File: <span id="fileName"><%=utb.getStringValue("fileName")%></span></p>
<p>Remark: <span id="remark"><%=utb.getStringValue("remark")%></span></p>
</body></html>
