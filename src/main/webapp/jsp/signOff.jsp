<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Signed off</title></head><body>
<p>Status: <span id="status">signed off</span></p>
</body></html>
