/*
 * Base for tags that need the request's CTEJspContextServices: getUTB builds it once per page,
 * caches it under the page attribute "utb", and reuses it on later calls from any tag on that
 * page.
 */
package com.obmerex.ctp.taglibs;

import com.obmerex.cte.cs.html.CTEJspContextServices;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 实用标签：根据请求得到CTEJspContextServices
 * 
 */
public abstract class CTPTagSupport extends TagSupport {
    /**
     * Returns the page's CTEJspContextServices, creating and caching it on first use.
     */
    public CTEJspContextServices getUTB() {
        if (pageContext.getAttribute("utb") == null) {
            CTEJspContextServices utb = new CTEJspContextServices();
            try {
                // An initialization failure is swallowed, and the instance is still cached and
                // returned in whatever state initialize left it.
                utb.initialize((HttpServletRequest) pageContext.getRequest());
            } catch (Exception ex) {
            	
            }
            pageContext.setAttribute("utb", utb);
            return utb;
        } else
            return (CTEJspContextServices) pageContext.getAttribute("utb");
    }
    
    /**
     * get the full app path.
     * @return
     */
    public String getAppFullPath(){
    	return getUTB().getAppFullWebPath();
    }
}
