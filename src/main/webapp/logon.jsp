<%-- HTMLClient.homePage: the error page's re-logon link (context path + "/" + homePage) reaches the logon page --%>
<jsp:forward page="/jsp/logon.jsp"/>
