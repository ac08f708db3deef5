/*
 * Builds state machine object trees from XML definitions. Each element's class comes from its
 * implClass attribute or, failing that, from the entry for its element name in the Configs state
 * machine class table, and loaded classes are cached in ClassesContainer. The new object reads its
 * attributes through persistentFrom, and its element children are built recursively and passed to
 * the object's addElement. readObject finds the parent node by id, either in the main document or
 * in self-defined files that are loaded on demand, builds the named child under it, and can cache
 * the result.
 */
package com.obmerex.cte.statemachine;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.ClassesContainer;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.FlowDefXMLReader;
import com.obmerex.cte.base.PersistentObject;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StateMachineDefReader extends FlowDefXMLReader{
/**
 * Lock used so that concurrent readers do not each load the same self-defined file.
 */
private Object synObjectx=new Object();
public StateMachineDefReader(){
	super();
	readerType = "processors";
}
public StateMachineDefReader(String fileName)throws Exception{
	super(fileName);
	readerType = "processors";
}
  public Object createObject(Node node) throws CTEException
  {
    try
    {
      Object childObj, result;
      Object o = null;
      Node child;

      o = instanceClass(node);
      // A null result from persistentFrom skips the children, but the instance is still returned.
      result = ((PersistentObject) o).persistentFrom(node);
      if (result != null)
      {
        NodeList children = node.getChildNodes();
        int childrenSize = children.getLength();
        for (int i = 0; i < childrenSize; i++)
        {
          child = children.item(i);
          // Only element children are built; text and comment nodes are ignored.
          switch (child.getNodeType())
          {
            case Node.ELEMENT_NODE:
              childObj = createObject(child);
              if (childObj != null)
                ((PersistentObject) o).addElement((PersistentObject)
                  childObj);
              break;
          }
        }
        return o;
      }
      else
        return o;
    }
    catch (CTEException e)
    {
    	 // CTEExceptions pass through unchanged; any other exception is wrapped with the node
    	 // name.
    	 throw e; 
    }
    catch (Exception e)
    {
      throw new CTEException("Failed to create the object " +
        node.getNodeName() + " exception: " + e );
    }
  }
  private String getNodeAttributeValue(Node aNode, String attrName)
  {
      try
      {
          return aNode.getAttributes().getNamedItem(attrName).getNodeValue();
      }
      catch (Exception e)
      {
          return null;
      }
  }
  private Object instanceClass(Node aNode) throws CTEException
  {

      try
      {
          String elementName = aNode.getNodeName();

          String classType = null;
          // An implClass attribute takes priority over the configured class table.
          classType = getNodeAttributeValue(aNode,"implClass");
          if(classType!=null){
      		  Class cl = ClassesContainer.getStateClass(classType);
      		  if(cl == null){
      			  cl=Class.forName(classType);
      			  ClassesContainer.addStateClass(classType, cl);
      		  }
              return cl.newInstance();
          }
          classType = (String) Configs.getStateMachineClassTable().get(elementName);
          if (classType != null)
          {
          		Class cl = ClassesContainer.getStateClass(classType);
          		if(cl == null){
          			cl=Class.forName(classType);
          			ClassesContainer.addStateClass(classType, cl);
          		}
      		  	return cl.newInstance();
          }
          else
          {
              // An element with neither implClass nor a table entry cannot be built.
              throw new Exception("Node " + elementName +
                  " does not response to any class in inifile!");
          }

      }
      catch (Exception e)
      {
          throw new CTEException("Failed to instance class " +
            e + "! Node type = " + aNode.getNodeName());
      }
      catch (Throwable te)
      {
          throw new CTEException("Failed to instance class " +
            te + "!");
      }

  }

  /**
   * The cache key is the parent name followed directly by the name. For example, "bank" and "Loan"
   * give "bankLoan".
   */
  public Object readObject(String parentName,String name)throws IOException, CTEException,Exception{
	String  origName=name;
	try
    {
		if(enableCache){
			Object obj = classCache.get(parentName+name);
			if(obj!=null){
				return obj;
			}
		}
	    // Only the first loaded document is searched for the parent node.
	    Node aNode = getRootNode((Document)getDocument().get(0));
	    if(aNode!=null){
	    	Node pNode=getNodeByID(aNode,parentName);
			if(pNode==null){
				pNode = findSelfDefinedNode(parentName);
				if(pNode==null){
					// Checks again inside the lock, so only the first thread to get there loads
					// the file.
					synchronized(synObjectx){
						pNode = findSelfDefinedNode(parentName);
						if(pNode==null){
							loadSelfDefineFile(parentName);
					        pNode = findSelfDefinedNode(parentName);
						}
					}
				}
			}
			if(pNode==null){
			    throw new CTEException("Object " + name +
			            " Not defined in XMLfile " + xmlFileName + "! or self defined file!");
			}
	    	Node node=getNodeByID(pNode,name);
	    	Object obj = createObject(node);
	    	if(enableCache){
	    		classCache.put(parentName+name,obj);
	    	}
            ((PersistentObject)obj).setOrigName(origName);
	    	return obj;
	    	
	    }
	    // Returns null when the document has no root node.
	    return null;
    }
    catch (CTEException e)
    {
    	throw e;
    }
    catch (Exception e)
    {
    	throw e;
    }
  }
}
