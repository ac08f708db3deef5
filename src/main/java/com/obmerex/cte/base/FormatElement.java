/*
 * Converts between messages and the values held in a Context or DataElement. A message can be text
 * in a StringBuffer, raw bytes in a fixed-size array, or a Java object stream, and persistentFrom
 * reads the settings from an XML node. Each element owns at most one nested child format and an
 * ordered list of decorators. The top-level format and unformat calls pick the message form, run
 * initStatus and hand the work to the child. The offset-based overloads either pass straight
 * through to keyed or indexed collection formats or handle one field, written as decorated text
 * or, when parsing, located by the last decorator and undecorated in reverse order. The serialized
 * flag flows from parent to children, and a static reader and indentation counter are shared by
 * all instances.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Node;

public class FormatElement extends PersistentObject
{
	/**
	 * Decorators are applied in insertion order when formatting and removed in reverse order when
	 * parsing, so the order in which addElement receives them decides the wrapping.
	 */
	private Vector decorators = new Vector(10);
	private String dataName = null;
	private String classType = null;
	private String name = null;
	private String id = null;
	public String tagName = null;
	/**
	 * Indentation depth shared by every instance; toString raises it while rendering the nested
	 * child and lowers it afterwards, so each nesting level comes out one tab deeper.
	 */
	protected static int tabCount = 0;
	/**
	 * The single nested format this element delegates to; the top-level format and unformat calls
	 * return null while it is unset.
	 */
	private FormatElement formatElement = null;
	/**
	 * Shared by all instances; setXMLReader must be called before getXMLReader or readObject,
	 * which otherwise throw.
	 */
	private static XMLReader fmtReader = null;
	/**
	 * When true, the top-level calls read and write Java object streams instead of text or raw
	 * bytes; setSerialized and initStatus copy it into nested formats.
	 */
	private boolean isSerialized = false;
	/** the value types a serialized message carries; any other class in the bytes is refused */
	private static final java.io.ObjectInputFilter SERIAL_FILTER = java.io.ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.util.*;java.sql.*;!*");
	/**
	 * Cleared by the first initStatus call, so the serialized flag is pushed down to nested
	 * formats only once per instance.
	 */
	protected boolean needInit = true;
	private boolean isBin = false;
	/**
	 * Size of the byte array the binary path allocates and the starting capacity of the text
	 * buffer; a StringBuffer grows past it, a byte array does not.
	 */
	private int maxMessageSize = 1024;
	private FormatElement parentElement = null;
	/**
	 * Defaults to the JVM's file.encoding property and is replaced by a non-blank charSet
	 * attribute; the getBytes() and new String(...) calls in this class are made without it.
	 */
	private String charSet = System.getProperty("file.encoding");
	/**
	 * Maps a name to a field name, filled from the iCollTimesField attribute; the unformat methods
	 * clear or copy those fields before parsing.
	 */
	private Hashtable hICollTimeField = new Hashtable(1);
	/**
	 * Set by a NullCheckDecorator child or by the enableNullCheck setting; within this class it is
	 * read by getDecoratorString and isNullCheck.
	 */
	private boolean nullCheck = false;
	private String origName = null;

	public FormatElement()
	{
	}

	public FormatElement(String name)
	{
		setName(name);
	}
    
    /**
     * Feeds the source through each decorator's format in list order, each receiving the previous
     * result, so decorators [A, B] yield B(A(src)); with none the input comes back unchanged.
     */
    public String addDecoration(String src){
    if(decorators.size()>0){
        String tmp = src;
        int size = decorators.size();
        for(int k=0;k<size;k++){
            Decorator decorator = (Decorator)decorators.elementAt(k);
            tmp = decorator.format(tmp);
        }//end for
    return tmp;
    }//end if
    else return src;
    }
    
    /**
     * Appends without a duplicate check, so adding the same decorator twice applies it twice.
     */
    protected void addDecorator(Decorator decorator){
     decorators.addElement(decorator);   
    }
    //子元素的添加顺序与实际元素的取放有关
    public void addElement(PersistentObject element) throws CTEException
    {
        // A NullCheckDecorator is not stored and only switches the nullCheck flag on. Other
        // decorators are appended and given this element as parent. A FormatElement replaces any
        // earlier child. Any other type is refused with a CTEException.
        if(element instanceof Decorator)
        {
            //初步定义NullCheckDecorator不是一个有效的decorator
            if(element instanceof NullCheckDecorator)
            {
                 this.setNullCheck(true);
            }else
            {
                addDecorator((Decorator)element);
                ((Decorator)element).setParentElement(this);
            }
        }
        else if(element instanceof FormatElement)
        {
           setFormatElement((FormatElement)element);
           ((FormatElement)element).setParentElement(this);
            }
            else
            {
                throw new CTEException("Exception in initialize format element: you can't add "
                    + element.getName() + " of class type: "+ element.getClass() + " to Format "
                    + this.tagName + "!");
            }
     
    }   
     public String getClassType()
    {
        return classType;
    }

    public String getDataName()
    {
        return dataName;
    }

    /**
     * Returns the live vector, so changes made through it alter this element's decoration and
     * undecoration.
     */
    public Vector getDecorators()
    {
        return decorators;
    }

    /**
     * Emits one entry per decorator, each preceded by tabCount tabs, then a nullCheck tag at the
     * same indent when the flag is set.
     */
    public String getDecoratorString()
    {
        String tmp = "";
        if(decorators.size()>0)
        {
            for (int k = 0; k < decorators.size(); k++)
            {
                Decorator decorator = (Decorator) decorators.elementAt(k);
                for (int i = 0; i < tabCount; i++)
                {
                    tmp += "\t";
                }

                tmp += decorator.toString();
            }
        }

        if(nullCheck)
        {
            for (int i = 0; i < tabCount; i++)
            {
                tmp += "\t";
            }
            tmp += "<nullCheck/>\n";
            return  tmp ;
        }
        return  tmp ;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns null when the attribute is absent: getNamedItem gives null and the
     * NullPointerException from getNodeValue is caught, as is any other failure.
     */
    public String getNodeAttributeValue(Node aNode, String attrName)
    {
        try
        {
            return aNode.getAttributes().getNamedItem(attrName).getNodeValue();
        }catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Throws a CTEException until setXMLReader has supplied a reader.
     */
    public static XMLReader getXMLReader() throws CTEException
    {
     if(fmtReader == null)
     {
         throw new CTEException("system status:XMLReader is null","FormatElement.getXMLReader()","CTE Not initialized!");
        }
        return fmtReader;
    }

	/**
	 * Reads this element's settings from the XML attributes; the name becomes the id attribute
	 * when present, otherwise the tag name.
	 */
	public Object persistentFrom(Node aNode) throws CTEException
	{
		try {
			tagName = aNode.getNodeName();
			String dataName = getNodeAttributeValue(aNode, "dataName");
			setDataName(dataName);
			id = getNodeAttributeValue(aNode, "id");
			if (id != null)
			{
				setName(id);
			}
			else
			{
				setName(tagName);
			}
            // Only the text "true", ignoring case and surrounding spaces, turns serialization on;
            // any other value leaves the current flag as it is.
            String serl = getNodeAttributeValue(aNode, "isSeriate");
            if (serl != null && serl.trim().equalsIgnoreCase("true"))
            {
                setSerialized(true);
            }

			// A non-numeric value makes parseInt throw, and the catch below turns that into a
			// CTEException carrying its message.
			String sMaxMsgSize = getNodeAttributeValue(aNode, "maxMsgSize");
			if (sMaxMsgSize != null)
			{
				setMaxMessageSize(Integer.parseInt(sMaxMsgSize));
			}

			String sIsBin = getNodeAttributeValue(aNode, "isBin");
			if (sIsBin != null)
			{
				// Unlike isSeriate, this value is not trimmed, so " true" reads as false.
				isBin = sIsBin.equalsIgnoreCase("true") ? true : false;
			}
			    
			String codeSet = getNodeAttributeValue(aNode, "charSet");
			if(codeSet != null && codeSet.trim().length() != 0)
			{
				setCharSet(codeSet);
			}
				
				/**
				 * 加入向后关联字段.
				 */
			String tfs = getNodeAttributeValue(aNode, "iCollTimesField");
			// Each ';'-separated entry is split at its first comma: "rows,total;items,count" gives
			// rows->total and items->count. An entry without a comma makes substring throw, which
			// becomes a CTEException.
			if (tfs != null)
			{
				StringTokenizer toker = new StringTokenizer(tfs, ";");
				while(toker.hasMoreElements())
				{
					String tmp = (String)toker.nextElement();
					int idx = tmp.indexOf(",");
					hICollTimeField.put(tmp.substring(0, idx), tmp.substring(idx+1));
				}
			}

		} catch (Exception e)
		{
			throw new CTEException(e.getMessage());
		}
			
		try{
			// Any failure reading the setting is ignored, and the setting can only switch
			// nullCheck on, never back off.
			String tmp = (String)Configs.getSettings().getValueAt("enableNullCheck");
			if(tmp != null && tmp.trim().equals("true"))
			{
					nullCheck = true;
			}
		}catch(Exception x1){}
		return this;
	}

	/**
	 * Looks the named definition up in the shared reader and casts it, so a name bound to
	 * something other than a FormatElement ends in a ClassCastException.
	 */
	public static FormatElement readObject(String name) throws CTEException
	{
		return (FormatElement) getXMLReader().readObject(name);
	}

	public void setClassType(String classType)
	{
		this.classType = classType;
	}

	public void setDataName(String dataName)
	{
		this.dataName = dataName;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public static void setXMLReader(XMLReader aReader)
	{
		fmtReader = aReader;
	}

	/**
	 * Renders this element as an XML-like tag. The child goes between open and close tags one tab
	 * deeper, a childless element self-closes, and the decorator entries follow the tag.
	 */
	public String toString()
	{
		String tmp = "";
		for (int i = 0; i < tabCount; i++)
		{
			tmp += "\t";
		}
		tmp += "<" + tagName;
		if (getClassType() != null)
		{
			tmp += " classType = \"" + getClassType() + "\"";
		}
		if (id != null)
		{
			// Prints getName(), which persistentFrom set from the id attribute; a later setName
			// changes what appears here.
			tmp += " id=\"" + getName() + "\"";
		}
		if (dataName != null)
		{
			tmp += " dataName=\"" + dataName + "\"";
		}

		tabCount++;
		if (getFormatElement() != null)
			tmp += ">\n" + getFormatElement().toString() + "\n</" + tagName
					+ ">";
		else
		{
			tmp += "/>\n";
		}
		tabCount--;
		tmp += getDecoratorString();
		return tmp;
	}
    
	/**
	 * Parses dataSource into the given context and returns the context's keyed collection, or on
	 * the serialized path whatever element the child returns.
	 */
	public DataElement unformat(Object dataSource, Context context)
			throws CTEObjectNotFoundException, CTEObjectExistException,
			CTEInvalidRequestException,CTEBizRuleException
	{
			/**
			 * 向后关联值置NULL,注意顺序
			 */
		if(!hICollTimeField.isEmpty())
		{
			// Clearing these context fields before the child runs keeps values from an earlier
			// parse from remaining; a name missing from the context can make getElementAt throw,
			// and that exception propagates.
			java.util.Enumeration e = hICollTimeField.keys();
			while (e.hasMoreElements())
			{
				context.getElementAt((String)hICollTimeField.get(e.nextElement())).setValue(null);
			}
		}
		// Runs before the child is used so nested formats share this element's serialized flag.
		initStatus();
		if (getFormatElement() != null)
		{
			if(isSerialized)
			{
				try
				{
					// The data must be a byte array here. The filter is set before the child reads
					// anything, and any failure, including a refused class or a wrong input type,
					// yields null rather than an exception.
					java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream((byte[])dataSource);
					java.io.ObjectInputStream in = new java.io.ObjectInputStream(bis);
					in.setObjectInputFilter(SERIAL_FILTER);
					DataElement el = getFormatElement().unformat(in, context);
					in.close();
					bis.close(); 
					return el;
				} catch (Exception ee)
				{
					return null;
				} 
			}
			else
			{
				// Parsing starts at offset 0; the end offset the child returns is not compared
				// with the input length.
				if (dataSource instanceof byte[])
				{
					getFormatElement().unformat((byte[]) dataSource, 0, context);
					return context.getKeyedCollection();
				}
				else
				{
					getFormatElement().unformat((String) dataSource, 0, context);
					return context.getKeyedCollection();
				}
			}
		} else
		{
			return null;
		}
	}
	
	/**
	 * Same flow as the Context overload but fills and returns the given element; when
	 * iCollTimesField entries exist the element must be a CompoundedElement or the cast fails.
	 */
	public DataElement unformat(Object dataSource, DataElement dataElement)
			throws CTEObjectNotFoundException, CTEObjectExistException,
			CTEInvalidRequestException,CTEBizRuleException
	{
		/**
		 * 向后关联值置NULL,注意顺序
		 */
		if(!hICollTimeField.isEmpty())
		{
			java.util.Enumeration e = hICollTimeField.keys();
			while (e.hasMoreElements())
			{
				((CompoundedElement)dataElement).getElementAt((String)hICollTimeField.get(e.nextElement())).setValue(null);
			}
		}
		
		initStatus();
		if (getFormatElement() != null)
		{
			
		if(isSerialized)
		{
			try
			{
				java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream((byte[])dataSource);
				java.io.ObjectInputStream in = new java.io.ObjectInputStream(bis);
				in.setObjectInputFilter(SERIAL_FILTER);
				DataElement el = getFormatElement().unformat(in, dataElement);
				in.close();
				bis.close(); 
				return el;
			} catch (Exception ee)
			{
				return null;
			}
		}
		else
		{
		   if (dataSource instanceof byte[])
		   {
			  getFormatElement().unformat((byte[]) dataSource, 0, dataElement);
			  return dataElement;
		   }
		   else
		   {
			  getFormatElement().unformat((String) dataSource, 0, dataElement);
			  return dataElement;
		   }
		}
	}else
	{
		return null;
	}
	
	}
	
	/**
	 * A flow without a context yields null without any parsing.
	 */
	public DataElement unformat(Object dataSource, ActionFlow operation)
		throws CTEObjectNotFoundException, CTEObjectExistException,CTEInvalidRequestException,CTEBizRuleException
	{
		if (operation.getContext() == null)
		{
			return null;
		} else
		{
			return unformat(dataSource, operation.getContext());
		}
	}

	/**
	 * Picks the output form from outDataSource. A serialized element writes an object stream and
	 * returns its bytes, a byte array is filled by the child and returned trimmed, and anything
	 * else is replaced by a StringBuffer and returned as a String.
	 */
	protected Object format(Context context, Object outDataSource)
		throws CTEObjectNotFoundException, CTEObjectExistException,CTEBizRuleException
	{
		initStatus();
		if (getFormatElement() != null)
		{
			if (isSerialized)
			{
				try
				{
					java.io.ByteArrayOutputStream bos = null;
					// When no stream is given, one is built over a ByteArrayOutputStream; closing
					// it below flushes the object data so toByteArray returns the whole stream.
					if(outDataSource == null)
					{
						 bos = new java.io.ByteArrayOutputStream();
						 outDataSource = new java.io.ObjectOutputStream(bos);
					}
					outDataSource = getFormatElement().format(context, outDataSource);
					((java.io.ObjectOutput)outDataSource).close();
					return bos.toByteArray();
				}catch(CTEObjectNotFoundException ee)
				{ 
					// The three checked CTE exceptions pass through unchanged; any other failure
					// is printed and turns into a null result.
					throw ee;
				}catch(CTEBizRuleException ee)
				{  
					throw ee;
				}catch(CTEObjectExistException ee)
				{
					throw ee;
				} 
				catch(Exception ee)
				{
					System.out.println("==ERROR==:" + ee.getMessage());
					return null;
				} 
			} 
			else
			{
				if (outDataSource instanceof byte[])
				{
					// The child returns the end offset of what it wrote, used here as the length:
					// a 1024-byte buffer with 37 bytes written yields a 37-byte array.
					int length = getFormatElement().format(context, (byte[])outDataSource, 0);
					byte[] result = new byte[length];
					System.arraycopy(outDataSource, 0, result, 0, length);
					return result;
				} 
				else
				{
					// A null or non-StringBuffer target, such as the null passed by
					// format(ActionFlow), falls back to a new buffer of maxMessageSize capacity,
					// so the result is then a String.
					if (outDataSource == null || !(outDataSource instanceof StringBuffer))
					{
						outDataSource = new StringBuffer(maxMessageSize);
					}
					getFormatElement().format(context, (StringBuffer) outDataSource, 0);
					return outDataSource.toString();
				}
			}
		} 
		else
		{
			return null;
		}
	}
	
	/**
	 * Same flow as the Context overload, with the values read from the given DataElement.
	 */
	protected Object format(DataElement dataElement, Object outDataSource)
		throws CTEObjectNotFoundException, CTEObjectExistException,CTEBizRuleException
	{
		initStatus();
		if (getFormatElement() != null)
		{
			if (isSerialized)
			{
				try
				{
					java.io.ByteArrayOutputStream bos = null;
					if(outDataSource == null)
					{
						bos = new java.io.ByteArrayOutputStream();
						outDataSource = new java.io.ObjectOutputStream(bos);
					}
					outDataSource = getFormatElement().format(dataElement, outDataSource);
					((java.io.ObjectOutput)outDataSource).close();
					return bos.toByteArray();
				}catch(CTEObjectNotFoundException ee)
				{
					throw ee;
				}catch(CTEBizRuleException ee)
				{
					throw ee;
				}catch(CTEObjectExistException ee)
				{
					throw ee;
				} 
				catch(Exception ee)
				{
					System.out.println("==ERROR==:" + ee.getMessage());
					return null;
				} 
			} else
			{
				if (outDataSource instanceof byte[])
				{
					int length = getFormatElement().format(dataElement, (byte[])outDataSource, 0);
					byte[] result = new byte[length];
					System.arraycopy(outDataSource, 0, result, 0, length);
					return result;
				} else
				{
					if (outDataSource == null || !(outDataSource instanceof StringBuffer))
					{
						outDataSource = new StringBuffer(maxMessageSize);
					}
					getFormatElement().format(dataElement, (StringBuffer) outDataSource, 0);
					return outDataSource.toString();
				}
			}
		} 
		else
		{
			return null;
		}
	}
  
	/**
	 * Unlike format(ActionFlow), the context is not checked for null here.
	 */
	protected Object format(ActionFlow operation, Object outDataSource)
		throws CTEObjectNotFoundException, CTEObjectExistException,CTEBizRuleException
	{
		return format(operation.getContext(), outDataSource);
	}

    public boolean isSerialized()
    {
        return isSerialized;
    }

    /**
     * Runs once per instance. It copies the serialized flag to the child and, when the child is a
     * KeyedCollectionFormat, to each member format, initializing each in turn. A later
     * setSerialized still reaches the chain of single children but does not repeat the walk over
     * collection members.
     */
    public void initStatus()
    {
        if(needInit)
        {
            if (getFormatElement() != null)
            {
                getFormatElement().setSerialized(isSerialized());
				getFormatElement().initStatus();
                if(getFormatElement() instanceof KeyedCollectionFormat) {
                    Vector tmpV = ((KeyedCollectionFormat)getFormatElement()).formatElements;
                    for (int i = 0; i< tmpV.size(); i++)
					{
						((FormatElement)tmpV.elementAt(i)).setSerialized(isSerialized());
						((FormatElement)tmpV.elementAt(i)).initStatus();
					}
				}
            }
		    needInit = false;
        }
    }


    /**
     * Propagates down the chain of single children, each calling setSerialized on its own child.
     */
    public void setSerialized(boolean b)
    {
        isSerialized = b;
        if(getFormatElement() != null)
        {
            getFormatElement().setSerialized(b);
        }
    }


    /**
     * Writes one value and returns the same stream so callers can thread it through successive
     * calls; write errors are swallowed.
     */
    public Object writeObjectSerialValue(Object objectOutputStream, Object value)
    {
        try
        {
            ((java.io.ObjectOutput)objectOutputStream).writeObject(value);
        }catch( Exception e)
        {
        }
        return objectOutputStream;
    }

    /**
     * Returns null on any failure, so a failed read looks the same as a serialized null.
     */
    public Object readObjectSerialValue(Object objectInputStream)
    {
        try
        {
            return ((java.io.ObjectInput)objectInputStream).readObject();
        }catch(Exception ee)
        {
            return null;
        }
    }
    
	/**
	 * isBin takes precedence over isSerialized: a binary element gets a byte array of
	 * maxMessageSize, a serialized one a new object stream, and any other a StringBuffer.
	 */
	public Object format(Context context)
		throws CTEObjectNotFoundException, CTEObjectExistException,CTEBizRuleException
	{
		if (isBin)
		{
			return format(context, new byte[maxMessageSize]);
		} 
		else
		{
			if (isSerialized)
			{
				return format(context, null);
			} 
			else
			{
				return format(context, new StringBuffer(maxMessageSize));
			}
		}
	}

	public Object format(DataElement dataElement)
		throws CTEObjectNotFoundException, CTEObjectExistException,CTEBizRuleException
	{
		if (isBin)
		{
			return format(dataElement, new byte[maxMessageSize]);
		} 
		else
		{
			if (isSerialized)
			{
				return format(dataElement, null);
			} 
			else
			{
				return format(dataElement, new StringBuffer(maxMessageSize));
			}
		}
	}

	/**
	 * Passes a null target, so non-serialized output here is a String even when isBin is set.
	 */
	public Object format(ActionFlow operation)
		throws CTEObjectNotFoundException, CTEObjectExistException,CTEBizRuleException
	{
		if (operation.getContext() == null)
		{
			return null;
		} else
		{
			return format(operation.getContext(),null);
		}
	}

	public void setFormatElement(FormatElement formatElement) {
		this.formatElement = formatElement;
	}

	public FormatElement getFormatElement() {
		return formatElement;
	}
	
	/**
	 * Collection formats write straight into the buffer at offset. For any other child this
	 * element formats its whole value as text, decorates it and copies the bytes in. With offset
	 * 10 and a 5-byte decorated value, bytes 10 to 14 are written and 15 is returned.
	 */
	public int format(Context ctx, byte[] content, int offset)
		throws CTEObjectNotFoundException,CTEObjectExistException,CTEBizRuleException
	{
		FormatElement fmtElement = getFormatElement();
		// `&&` binds tighter than `||`, but instanceof is false for null, so a null child still
		// takes the else branch.
		if (fmtElement != null && fmtElement instanceof KeyedCollectionFormat
			|| fmtElement instanceof IndexedCollectionFormat)
		{
			return fmtElement.format(ctx, content, offset);
		} 
		else
		{
			// The cast needs format(ctx) to produce a String, which this class's format(Context)
			// does only when neither isBin nor isSerialized is set.
			String data = (String) format(ctx);
			data = addDecoration(data);
			byte[] tmp = data.getBytes();
			try
			{
				System.arraycopy(tmp, 0, content, offset, tmp.length);
			} catch (ArrayIndexOutOfBoundsException e)
			{
				throw new IllegalStateException(
					"FormatElement size is too small " + content.length);
			}
			offset += tmp.length;
			return offset;
		}
	}

	/**
	 * Unlike the Context version, this branches on the element's type: keyed or indexed compound
	 * elements go to the child format, and any other element is formatted as decorated text.
	 */
	public int format(DataElement element, byte[] content, int offset)
		throws CTEObjectNotFoundException,CTEObjectExistException,CTEBizRuleException
	{
		if (element instanceof KeyedCompoundedElement
			|| element instanceof IndexedCompoundedElement)
		{
			return getFormatElement().format(element, content, offset);
		} else
		{
			String data = (String) format(element);
			data = addDecoration(data);
			byte[] tmp = data.getBytes();
			try
			{
				System.arraycopy(tmp, 0, content, offset, tmp.length);
			} catch (ArrayIndexOutOfBoundsException e)
			{
				throw new IllegalStateException(
					"FormatElement size is too small " + content.length);
			}
			offset += tmp.length;
			return offset;
		}
	}

	/**
	 * Returns the offset just past the consumed field. For a plain field the last decorator finds
	 * where the field ends; without decorators the rest of the buffer is taken as the field.
	 */
	public int unformat(byte[] content, int offset, Context ctxt)
		throws CTEObjectNotFoundException, CTEObjectExistException,CTEInvalidRequestException,CTEBizRuleException
	{
		FormatElement fmtElement = getFormatElement();
		if (fmtElement != null
			&& (fmtElement instanceof KeyedCollectionFormat
				|| fmtElement instanceof IndexedCollectionFormat))
		{
			return getFormatElement().unformat(content, offset, ctxt);
		} 
		else
		{
            try{
			// -1 means there are no decorators, so there is no end marker to search for and
			// everything from offset to the end belongs to this field.
			int fmtContentOff = preUndecoration(content, offset,content.length);
			if (fmtContentOff == -1)
			{
				fmtContentOff = content.length;
				unformat(new String(content, offset,content.length - offset), ctxt);
			} else
			{
				byte[] fmtContent = undecoration(content, offset, fmtContentOff);
				unformat(fmtContent, ctxt);
			}
			offset = fmtContentOff;
            }catch(Exception e)
            {
                // On any failure the trace is printed and the original offset is returned, since
                // offset is reassigned only after the nested parse succeeds.
                e.printStackTrace();
            }
            return offset;
		}
	}

	/**
	 * Mirrors the Context version, except that the branch depends on the element's type and the
	 * undecorated bytes become a String before the nested parse.
	 */
	public int unformat(byte[] content, int offset, DataElement element)
		throws CTEObjectNotFoundException, CTEObjectExistException,CTEInvalidRequestException,CTEBizRuleException
	{
		if (!(element instanceof KeyedCompoundedElement
			|| element instanceof IndexedCompoundedElement))
		{
            try{
			int fmtContentOff = preUndecoration(content, offset, content.length);
			if (fmtContentOff == -1)
			{
				fmtContentOff = content.length;
				unformat(new String(content, offset, content.length - offset), element);
			} else
			{
				byte[] fmtContent = undecoration(content, offset, fmtContentOff);
				unformat(new String(fmtContent), element);
			}
			offset = fmtContentOff;
            }catch(Exception e)
            {
                e.printStackTrace();
            }
            return offset;
		}else
		{
			/**
			 * 带有向后关联域的所有域必需重新赋值,这样该次取值才能取得对应值. 
			 */
			String instr = getICollTimesField(element.getName());
			// getValueAt reads the member named by the entry: an entry rows->total makes an
			// element named rows take the value of its own total member.
			if(instr != null)
			{
				element.setValue(((CompoundedElement)element).getValueAt(instr));
			}
			return getFormatElement().unformat(content, offset, element);
		}
	}

    /**
     * Appends this element's decorated text to content and advances offset by its length; that
     * matches the buffer position only when content held exactly offset characters on entry.
     */
    public int format(Context ctxt, StringBuffer content, int offset)
		throws CTEObjectExistException,CTEObjectNotFoundException,CTEBizRuleException
	{
		FormatElement fmtElement = getFormatElement();
		if (fmtElement != null && fmtElement instanceof KeyedCollectionFormat
			|| fmtElement instanceof IndexedCollectionFormat)
		{
			return fmtElement.format(ctxt, content, offset);
		} else
		{
			String data = (String) format(ctxt);
            data = addDecoration(data);
			content.append(data);
			offset += data.length();
			return offset;
		}
	}

    public int format(DataElement element, StringBuffer content, int offset)
		throws CTEObjectExistException,CTEObjectNotFoundException,CTEBizRuleException
	{
		if (element instanceof KeyedCompoundedElement
			|| element instanceof IndexedCompoundedElement)
		{
			return getFormatElement().format(element, content, offset);
		} else
		{
			String data = (String) format(element);
            data = addDecoration(data);
			content.append(data);
			offset += data.length();
			return offset;
		}
	}

    /**
     * Without decorators everything from offset on is this field's text and content.length() is
     * returned; otherwise the last decorator marks the end and only that slice is undecorated and
     * parsed. Unlike the byte version, exceptions propagate.
     */
    public int unformat(String content,int offset,Context ctxt)throws CTEObjectNotFoundException,CTEObjectExistException,CTEInvalidRequestException,CTEBizRuleException
    {
        //读内容预处理
		FormatElement fmtElement = getFormatElement();
		if (fmtElement != null
			&& (fmtElement instanceof KeyedCollectionFormat
				|| fmtElement instanceof IndexedCollectionFormat))
		{
			return getFormatElement().unformat(content, offset, ctxt);
		}
		else
		{
			int fmtContentOff = preUndecoration(content, offset,content.length());
			if (fmtContentOff == -1)
			{
				fmtContentOff = content.length();
				unformat(content.substring(offset), ctxt);
			} else
			{
				String fmtContent = undecoration(content, offset, fmtContentOff);
				unformat(fmtContent, ctxt);
			}
			offset = fmtContentOff;
			return offset;
		}
    }

	/**
	 * Text counterpart of the byte[] DataElement overload, without its catch and without the
	 * iCollTimesField step for compound elements.
	 */
	public int unformat(String content, int offset, DataElement element)
		throws CTEObjectNotFoundException, CTEObjectExistException,CTEInvalidRequestException,CTEBizRuleException
	{
		if (!(element instanceof KeyedCompoundedElement
			|| element instanceof IndexedCompoundedElement))
		{
			int fmtContentOff = preUndecoration(content, offset, content.length());
			if (fmtContentOff == -1)
			{
				fmtContentOff = content.length();
				unformat(content.substring(offset), element);
			} else
			{
				String fmtContent = undecoration(content, offset, fmtContentOff);
				unformat(fmtContent, element);
			}
			offset = fmtContentOff;
			return offset;
		}else
		{
			return getFormatElement().unformat(content, offset, element);
		}
	}

	/**
	 * Resolves the context field named by dataName, creating an empty DataField under that name
	 * when the lookup fails. A constant format without dataName gets null, and any other missing
	 * dataName is an IllegalArgumentException.
	 */
	public DataElement getDataElement(Context context)
		throws CTEObjectNotFoundException
	{
		String dataElementName = getDataName();
		if (dataElementName == null)
		{
			if (isConstant())
			{
				return null;
			} else
			{
				throw new IllegalArgumentException(
					"format Element ["
						+ getName()
						+ "]'s dataName paramater not set!");
			}
		}
		DataElement element = null;
		try
		{
			element = context.getElementAt(dataElementName);
		} catch (CTEObjectNotFoundException e)
		{
        
		}
		if (element == null)
		{
			element = new DataField();
			element.setName(dataElementName);
			try
			{
				// A failed add is ignored, so the new field is still returned even if the context
				// does not hold it.
				context.addElement(element);
			} catch (CTEException e)
			{
			}
		}
		return element;
	}

	/**
	 * Keyed elements return the named member, added as an empty field when missing. Indexed
	 * elements get a new empty field appended. Any other element type gives null.
	 */
	public DataElement getDataElement(DataElement dataElement)
		throws CTEObjectNotFoundException,CTEBizRuleException
	{
		String dataElementName = getDataName();
		if (dataElementName == null)
		{
			if (isConstant())
			{
				return null;
			} 
			else
			{
				throw new IllegalArgumentException(
					"format Element ["
					+ getName()
					+ "]'s dataName paramater not set!");
			}
		}
		DataElement element = null;
		if (dataElement instanceof KeyedCompoundedElement)
		{
			KeyedCompoundedElement kColl = (KeyedCompoundedElement) dataElement;
			try
			{
				element = kColl.getElement(dataElementName);
			}catch (CTEObjectNotFoundException e)
			{
				/**
				 * 实现动态字段添加功能
				 */
				try
				{
					kColl.addDataField(dataElementName,"");
                    element = kColl.getElement(dataElementName);
				}catch(Exception e1)
				{
                    // If adding or rereading fails, the trace is printed and null is returned.
                    e1.printStackTrace();
				}
			}
            
		}else if (dataElement instanceof IndexedCompoundedElement){
		    // A new field is appended on every call, so each call grows the indexed element by one
		    // entry.
		    element = new DataField(getDataName(), "");
		    try{
		        dataElement.addElement(element);
		    }catch(Exception e){}
		}
		return element;
	}
	
	public int getMaxMessageSize()
	{
		return maxMessageSize;
	}
	/**
	 * Not validated: a negative value makes the buffer allocation in format throw
	 * NegativeArraySizeException, and zero leaves no room for binary output.
	 */
	public void setMaxMessageSize(int maxMessageSize)
	{
		this.maxMessageSize = maxMessageSize;
	}
	
	public boolean isBin()
	{
		return isBin;
	}
	public void setBin(boolean isBin)
	{
		this.isBin = isBin;
	}
	
	protected FormatElement getParentElement()
	{
		return parentElement;
	}
	
	protected void setParentElement(FormatElement parent)
	{
		parentElement = parent;
	}
	
	/**
	 * When this returns true, getDataElement accepts a missing dataName and returns null instead
	 * of throwing.
	 */
	public boolean isConstant()
	{
		return false;
	}
	
	public String getCharSet()
	{
		return charSet;
	}
	
	public void setCharSet(String charSet)
	{
		this.charSet = charSet;
	}
	
	/**
	 * 支持向后关联标记
	 */
	public String getICollTimesField(String iCollName)
	{
		// Returns null when no entry exists for the given name.
		return (String)hICollTimeField.get(iCollName);
	}
	
	public boolean isNullCheck()
	{
		return nullCheck;
	}
	
	public void setNullCheck(boolean nullCheck)
	{
		this.nullCheck = nullCheck;
	}
	
	/**
	 * @param origName The origName to set.
	 */
	public void setOrigName(String origName)
	{
		this.origName = origName;
	}
	/**
	 * @return Returns the origName.
	 */
	public String getOrigName()
	{
		return origName;
	}

    /**
     * Asks only the last decorator, which is the outermost one applied by addDecoration, where
     * this field's content ends. The incoming contentOff is ignored and data.length is passed
     * instead. Without decorators the result is -1.
     */
    public int preUndecoration(byte[] data, int offset,int contentOff) throws
        CTEInvalidRequestException, CTEBizRuleException
    {
        if (getDecorators().size()>0) {
            Decorator lastDecorator = (Decorator)getDecorators().elementAt(getDecorators().size()-1);
            contentOff = lastDecorator.preUndecoration(data,offset,data.length);
            return contentOff;
        }else{
            return -1;
        }
    }
    /**
     * Text counterpart of the byte version: consults the last decorator, ignores the incoming
     * contentOff and returns -1 without decorators.
     */
    public int preUndecoration(String data, int offset,int contentOff) throws
        CTEInvalidRequestException, CTEBizRuleException
     {
         if (getDecorators().size()>0) {
             Decorator lastDecorator = (Decorator)getDecorators().get(getDecorators().size()-1);
             contentOff = lastDecorator.preUndecoration(data,offset,data.length());
             return contentOff;
         }else{
             return -1;
         }
     }
     
        /**
         * Removes decorators in reverse order of application. The outermost works on the slice
         * from offset to contentOff, and each later one gets the whole previous result, hence the
         * reset to 0 and to its length. Without decorators the slice is copied: offset 4 and
         * contentOff 9 give 5 bytes.
         */
        public byte[] undecoration(byte[] data, int offset,int contentOff)
    {
        byte[] tmp = data;
        if (getDecorators().size()>0) {
            Vector decorators = getDecorators();
            for (int i = decorators.size()-1; i >= 0; i--)
            {
                Decorator decorator = (Decorator)decorators.get(i);
                tmp = decorator.undecoration(tmp,offset,contentOff);
                offset = 0;
                contentOff = tmp.length;
            }
            return tmp;
        }else{
            tmp = new byte[contentOff-offset];
            System.arraycopy(data,offset,tmp,0,tmp.length);
            return tmp;
        }
        
    }
    
    /**
     * Same reverse-order removal for text; without decorators the slice is returned directly, so
     * offset 2 and contentOff 6 on "ABCDEFGH" give "CDEF".
     */
    public String undecoration(String data, int offset,int contentOff)
      {
          String tmp = data;
          if (getDecorators().size()>0) {
              Vector decorators = getDecorators();
              for (int i = decorators.size()-1; i >= 0; i--)
              {
				Decorator decorator = (Decorator)decorators.get(i);
				tmp = decorator.undecoration(tmp,offset,contentOff);
				offset = 0;
                  contentOff = tmp.length();
              }
              return tmp;
        }else{
            return data.substring(offset, contentOff);
        }
    }
   
}
