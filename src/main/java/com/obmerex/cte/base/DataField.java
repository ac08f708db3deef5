package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.BizDataState;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import org.w3c.dom.Node;

public class DataField extends DataElement
{
	/** Creates a DataField with no name.
     **/
    public DataField() {
    }

    /** Creates a DataField with name "aName".
     * @param aName the name of this datafield
     **/
    public DataField(String aName)
    {
      super(aName);
    }

    /** Creates a DataField with name "aName" and value "aValue".
     * @param aName the name of this datafield
     * @param aValue the value of the dataelement
     * @exception BizRuleException If the value is not valid
     **/
    public DataField(String aName,Object aValue) throws CTEBizRuleException
    {
        super(aName,aValue);
    }

    public Object persistentFrom(Node aNode) throws CTEException
    {
	  try
	  {
		 // The description is optional. When the attribute is missing, the exception is ignored
		 // and the description keeps its current value, which is null on a new field.
		 String strDesc = aNode.getAttributes().getNamedItem("description").getNodeValue();
		 this.description = strDesc;
	  }catch(Exception e){}

	  return super.persistentFrom(aNode);
    }

    /** Gets the datafield's description.
     * @return the description of this datafield
     **/
    public String getDescription()
    {
        return description;
     }


    /** Sets the datafield's description.
     * @param description of the datafield
     **/
    public void setDescription(String desc)
    {
	  description = desc;
     }

    /**
     * Always builds a plain DataField, so a subclass calling this gets a DataField, not its own
     * type. The value is copied only when non-null.
     */
    public Object clone() throws CloneNotSupportedException
    {
        DataField ret = null;
        try {
            ret = new DataField();
            ret.setName(getName());
            ret.setBizRuleDefinition(getBizRuleDefinition());
            ret.setErrorInfo(getErrorInfo());
            ret.description = this.description;
             
            if(getParameters()!= null)
            {
              ret.setParameters(CTEConstance.cloneHashtable(getParameters()));
            }
            if(getState()!= null)
            {
              ret.setState((BizDataState)getState().clone());
            }
             
            Object obj = getValue();
            if(obj != null)
            {
              // When a business rule definition is set, its cloneFromObject makes the value copy.
              // Otherwise CTEConstance.cloneObject does.
              if(getBizRuleDefinition() != null )
                 ret.setValue(getBizRuleDefinition().cloneFromObject(obj));
              else
                  ret.setValue(CTEConstance.cloneObject(obj));
            }

            ret.setDescription(this.getDescription());
             
            return ret;
        } catch (Exception ee) {
            // Any failure is reported as CloneNotSupportedException, the only checked exception
            // clone may throw. The message carries the field name.
            throw new CloneNotSupportedException("in data " + getName()+",clone DataField failure,exception:"+ee.getMessage());
        }
     
      }

    private String description = null;

}
