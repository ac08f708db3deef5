package com.obmerex.cte.base;

/**
 * This class is designed for CTE management's reload function actionflow.
 * It contains the methods to reload resource files of CTE.
 * 
 *
 */
public class ResourceFileReload {
	
	public void reloadResourceFileCTE(){
		//reset CTEConstance.resourceBoundCTE to null,so when you use it, it will be reinitialized to be newest.
		CTEConstance.setResourceBoundForCTE(null);
	}
	
	public void reloadResourceFileCTP(){
		//this is the same as method of reloadResourceFileCTE
		CTEConstance.setResourceBoundForCTP(null);
	}
	
	public void reloadResourceFileAPP(){
		//this is the same as method of reloadResourceFileCTE
		CTEConstance.setResourceBoundForApp(null);
	}
	
	public void reloadResourceFileTranMap(){
		//this is the same as method of reloadResourceFileCTE
		CTEConstance.setCodeMapTable(null);
	}
	
	public void reloadResourceFileTrace(){
		//nothing to reload for the trace file
	}
	
	/**
	 * Unlike the other reload methods, this rebuilds the list at once instead of clearing a cache.
	 * Any exception is dropped, so the caller cannot tell whether the rebuild succeeded.
	 */
	public void reloadLimitedActionFlowsList(){
		try {
			CTEConstance.initializeLimitedOpList();
		}
		catch (Exception e){}
	}
}
