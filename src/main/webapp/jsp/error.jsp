<%@ page contentType="text/html; charset=UTF-8" %>
<% Object ex = request.getAttribute("dse_exception"); %>
<html><head><title>Error</title></head><body>
<p>Error: <span id="error"><%=ex == null ? "" : String.valueOf(ex).replace("<", "&lt;")%></span></p>
</body></html>
