<%@ page contentType="text/html; charset=UTF-8" %>
<jsp:useBean id="utb" class="com.obmerex.cte.cs.html.CTEJspContextServices" scope="page"/>
<html><head><title>Logon</title></head><body>
<form method="post" action="<%=request.getContextPath()%>/servlet/com.obmerex.cte.cs.servlet.CSEstablishSessionServlet">
User: <input name="userName"/> <input type="submit" value="Logon"/>
</form>
</body></html>
