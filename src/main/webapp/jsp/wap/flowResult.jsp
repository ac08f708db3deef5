<%@ include file="../flowResult.jsp" %>
