package com.obmerex.cte.base.bizdata;

import com.obmerex.cte.base.CTEException;

/**
 * The interface used to be implemented by the state object.
 * States: omitted, hidden, readOnly, disabled, mandatory.
 */
public interface BizDataState
{
	public boolean isMandatory();
	public boolean isHidden();
	public boolean isReadOnly();
	public boolean isDisabled();
	public boolean isOmitted();
	public void setMandatory(boolean flag);
	public void setHidden(boolean flag);
	public void setReadOnly(boolean flag);
	public void setDisabled(boolean flag);
	public void setOmitted(boolean flag);
	
	/**
	 * Names are the five state names: disabled, hidden, mandatory, omitted, readOnly.
	 */
	public boolean get(String name)throws CTEException;
	/**
	 * CTEBizDataState ignores a name outside those five.
	 */
	public void set(String name,boolean flag)throws CTEException;
	
	/**
	 * Returns an independent copy, so changing it leaves the source state untouched.
	 */
	public Object clone();
}
