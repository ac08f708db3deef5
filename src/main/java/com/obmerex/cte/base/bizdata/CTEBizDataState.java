/*
 * Keeps five boolean display flags, reachable either through typed getters and setters or by
 * string name through get and set, with clone copying every flag into a new instance.
 */
package com.obmerex.cte.base.bizdata;

import com.obmerex.cte.base.CTEException;

/**
 * The default BizDataState implement class. 
 */
public class CTEBizDataState implements BizDataState
{
	protected boolean mandatory = false;
	protected boolean hidden = false;
	protected boolean readOnly = false;
	protected boolean disabled = false;
	protected boolean omitted = false;
	/**
	 * Not reachable through get or set; only clone carries it over.
	 */
	protected boolean ones = false;

	/**
	 * Names are matched exactly, case included; an unknown name returns false rather than
	 * throwing.
	 */
	public boolean get(String name)throws CTEException{

		if(name.equals("disabled"))
		{	return disabled;
		}
		if(name.equals("hidden"))
		{
		return hidden;
		}
		if(name.equals("mandatory"))
		{
		return mandatory;
		}
		if(name.equals("omitted"))
		{
		return omitted;
		}
		if(name.equals("readOnly")){
		return readOnly;
		}
		return false;
	}
	public boolean isDisabled()
	{
		return disabled;
	}
	
	public boolean isHidden()
	{
		return hidden;
	}
	
	public boolean isMandatory()
	{
		return mandatory;
	}
	
	public boolean isOmitted()
	{
		return omitted;
	}
	
	public boolean isReadOnly()
	{
		return readOnly;
	}
	/**
	 * An unknown name is ignored, leaving every flag unchanged.
	 */
	public void set(String name,boolean flag)throws CTEException{
		if(name.equals("disabled"))
		{ setDisabled(flag);
		}else if(name.equals("hidden"))
		{ setHidden(flag);
		}else if(name.equals("mandatory"))
		{ setMandatory(flag);
		}else if(name.equals("omitted"))
		{ setOmitted(flag);
		}else if(name.equals("readOnly"))
		{setReadOnly(flag);
		}
	}
	public void setDisabled(boolean flag)
	{
		disabled = flag;
	}
	public void setHidden(boolean flag)
	{
		hidden = flag;
	}
	public void setMandatory(boolean flag)
	{
		mandatory = flag;
	}
	public void setOmitted(boolean flag)
	{
		omitted = flag;
	}
	public void setReadOnly(boolean flag)
	{
		readOnly = flag;
	}
	public Object clone(){
		// Builds a new CTEBizDataState instead of calling Object.clone, so the copy is always of
		// this exact class even when called on a subclass.
		CTEBizDataState newOne = new CTEBizDataState();
		newOne.mandatory = mandatory;
		newOne.hidden = hidden;
		newOne.readOnly = readOnly;
		newOne.disabled = disabled;
		newOne.omitted = omitted;
		newOne.ones = ones;
		return newOne;
	}
}
