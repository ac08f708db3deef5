package com.obmerex.cte.base;

import com.obmerex.mci.base.MCIAction;

/**
Service framework trigger/action's abstract class.
*/
public abstract class CTEAction extends MCIAction{

	/*
	pass the flow's formats to its context and execute with that context
	*/
	public int execute(CTEActionFlow operation) throws Exception{
		// Formats are copied onto the context first, because the context overload never sees the
		// flow.
		operation.getContext().setFormats(operation.getFormats());
		return this.execute(operation.getContext());
	}
	
	/*
	must be overridden by subclasses
	*/
	public int execute(Context context) throws Exception{
		throw new Exception("method execute with param context must need implent first!");
	}
}
