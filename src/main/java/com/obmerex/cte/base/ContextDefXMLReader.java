/*
 * Builds Context objects from XML definition nodes, resolving each definition's class, letting the
 * new object read its attributes, then adding the data collection, services and nested elements
 * that its child elements refer to. Names may carry a prefix before a dash (for example
 * "pay-main") that ties them to an action flow; such names are first looked up among self-defined
 * operation and state-machine nodes, and otherwise the prefix is dropped and the plain id is
 * searched in every loaded document. When caching is on, each built context is stored as a clone,
 * and later requests get a fresh clone that is chained to its parent context. Building happens
 * under a shared lock, with a cache check both before and after taking the lock.
 */
package com.obmerex.cte.base;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Context XmlReader。从XML定义文件中读入Context对象。
 * 
 */
public class ContextDefXMLReader extends XMLReader {

    public ContextDefXMLReader() {

    }

    public ContextDefXMLReader(String fileName) throws Exception {
        super(fileName);
    }

    /**
     * 在DOM树中解析所有节点，提取节点信息并生成相应对象。
     */
    public Object createObject(Node node) throws CTEException {


        try {

            Object o = null;
            String classType = null;

            try {
                // The classType attribute, when present, overrides the element name as the key
                // that selects the class.
                classType = node.getAttributes().getNamedItem("classType").getNodeValue();
            } catch (Exception e) {
            }

        	if (classType == null)
            	classType = node.getNodeName();
            
            Class cl = getClass(classType);


            if (cl == null) {
                System.out.println("Exception from XMLReader: class +[" + classType + "] not found!");
                return null;
            }

            try {
                o = cl.newInstance();
            } catch (Throwable te) {
                throw new CTEException("Failed to instance class " + cl.toString() + "!");
            }

            // persistentFrom runs before the children are read, so the new context is already
            // named and chained to its parent when the data collection and services are added.
            Object persisted = ((PersistentObject) o).persistentFrom(node);
            String operName = getActionFlowName(node);
            if (operName != null && operName.trim().length() != 0) {
            	operName = operName + "-";
            } else {
            	operName = "";
            }
            // begin to analyze child nodes
            String nodeName = "";
            nodeName = node.getAttributes().getNamedItem("id").getNodeValue();
            Vector tmpV;
            // Every loaded document is searched for a node with the same id, so a definition
            // spread over several files contributes all of its children; if none is found, the
            // given node is used alone, which also keeps the loop below from reading an empty
            // list.
            tmpV = new Vector(this.getDocument().size());
            for (int idoc = 0; idoc < this.getDocument().size(); idoc++) {

                Document document = (Document) this.getDocument().get(idoc);
                Node aNode;

                aNode = this.getRootNode(document);

                if (aNode != null) {
                    Node tn = this.getNodeByID(aNode, nodeName);
                    if (tn != null) {
                    	tmpV.addElement(tn);
                    }
                }
            }
            if(tmpV.size()==0){
            	tmpV.addElement(node);
            }
            int cnt =0;
            do {
            	node = (Node) tmpV.elementAt(cnt++);
	            if (persisted != null && node.getChildNodes() != null) {
	                NodeList children = node.getChildNodes();
	                int childrenSize = children.getLength();
	                for (int i = 0; i < childrenSize; i++) {
	                    Node child = children.item(i);
					if (child != null) {	
						switch(child.getNodeType()){
						case org.w3c.dom.Node.ELEMENT_NODE:
		    					String childName = child.getNodeName();
					
		    					if (childName.equals("refKColl")) {
		    						String elementId = child.getAttributes().getNamedItem("refId").getNodeValue();
		    						// Referenced data collections and services are read with the
		    						// same action-flow prefix as the context.
		    						KeyedCollection kColl = (KeyedCollection)DataElement.readObject((operName + elementId));
		    						((PersistentObject) o).addElement(kColl);
		    					}else if(childName.equals("refService")){
		    						String elementId = child.getAttributes().getNamedItem("refId").getNodeValue();
		    						Service service = (Service)Service.readObject((operName + elementId));
		    						// The alias from the reference is what Context.getService
		    						// matches against.
		    						service.setAlias(child.getAttributes().getNamedItem("alias").getNodeValue());
		    						((PersistentObject) o).addElement(service);
		    					} else{
		    					    // Any other element is built recursively and must be a service
		    					    // or keyed collection, or Context.addElement throws.
		    					    Object co = createObject(child);
		    
		    					    if (co != null)
		    						((PersistentObject) o).addElement((PersistentObject)co);
		    					}
		    				break;
			               default :
		    				break;
						}
					}
					}
				}
            }while(cnt<tmpV.size());
			// Every context must end up with a data collection.
			if(((Context)o).getKeyedCollection() == null){
				throw new CTEException("context "+nodeName+" not define Data Collection!");
			}


            return o;

        } catch (CTEException e) {
            throw e;
        } catch (Exception e) {
            throw new CTEException("Failed to create the object " + node.getNodeName() + " exception: " + e);

        }

    }

    /**
     * 产生相应Class Name的Class。
     */
    public Class getClass(String classType) throws CTEException {
        try {
            // 从缓存取得
            Class cl = ClassesContainer.getContextClass(classType);
            if (cl != null)
                return cl;
            String className = (String) Configs.getContextClassTable().get(classType);

            if (className == null) {
                throw new CTEException("Context Element [" + classType
                        + "] does not refer to any knowing class!");
            }
            cl = Class.forName(className);
            // 放入缓存

            ClassesContainer.addContextClass(classType, cl);
            return cl;
        } catch (Exception e) {
            throw new CTEException(e.toString());
        }
    }
    private Object getObjectByName(String name) throws Exception {
        int idx = name.indexOf("-");
        // A cached context is never handed out directly; each caller gets a clone.
        if (enableCache) {
            Context obj = (Context) classCache.get(name);
            if (obj != null) {
                obj = (Context) obj.clone();
            } else if (idx != -1 && !hasSelfDefineOp(name)) {
            	obj = (Context) classCache.get(name.substring(idx+1));
            	if (obj != null)
	                	obj = (Context) obj.clone();
            }
            if (obj != null) {
            	((PersistentObject) obj).setOrigName(name);
            	// The clone has no parent, so it is chained to its parent here just as
            	// persistentFrom chains a freshly built context.
            	this.initPCtx(obj);
                return obj;
            }
        }
        return null;
    }
    private boolean hasSelfDefineOp(String name) throws Exception {
        if (operDefXMLReader != null && operDefXMLReader.getNodeFromSelfDefineOp(name) != null)
            return true;
        return stateMachineDefXMLReader != null
            && stateMachineDefXMLReader.getNodeFromSelfDefineOp(name) != null;
    }
    /**
     * 根据名称查找相应的节点，并创建相应的Context。
     */
    public Object readObject(String name) throws CTEException {

        String origName = name;
        
        try {
            int idx = name.indexOf("-");
            Object object = getObjectByName(name);
            if (object != null)
                return object;
            // The cache is checked again under the lock because another thread may have built the
            // same context while this one waited.
            synchronized (synObject) {
                object = getObjectByName(name);
                if (object != null)
                    return object;
                Node node = null;
                // Only prefixed names are looked up among self-defined nodes, first the operation
                // definitions and then the state-machine definitions.
                if (idx != -1) {
                    if (operDefXMLReader != null){
                        node = operDefXMLReader.getNodeFromSelfDefineOp(name);
                    }

                    if (node == null && stateMachineDefXMLReader != null){
                    	node = stateMachineDefXMLReader.getNodeFromSelfDefineOp(name);
                    }
                }
                if (node == null) {
                    if (idx != -1)
                        name = name.substring(idx+1);
		    
                    for (int idoc = 0;idoc < this.getDocument().size();idoc++) {
                        Document document = (Document) this.getDocument().get(idoc);
                        Node aNode;
		    
                        aNode = this.getRootNode(document);
                        if (aNode != null) {
                            node = this.getNodeByID(aNode, name);
                            if (node != null)
                                break;
                        }
                    }
                }
            	
                if (node == null) {
                    throw new CTEException(
                            "ContextDefXMLReader catched exception" ,
                            "ContextDefXMLReader.readObject(String)",
                            "Object " + name + " Not defined in XMLfile " + this.xmlFileName 
                            + "! or self defined file ! ");
                }
                Object obj = createObject(node);
                ((PersistentObject) obj).setOrigName(origName);
                if (this.enableCache) {
                    // The cache key is the stripped name when the node came from the general
                    // documents, but the full prefixed name when a self-defined node was used.
                    classCache.put(name, ((Context)obj).clone());
                }
                return obj;
            }

        } catch (CTEException e) {
            throw e;
        } catch (Exception e) {
            throw new CTEException("ContextDefXMLReader catched exception"
                    , "ContextDefXMLReader.readObject(String)", e.getMessage() + ".");
        }
    }

	/**
	 * 将缓存中复制出的Context Chain到其父Context上，父Context不存在时按原名前缀读入。
	 * 
	 * @param ctx
	 */
	private void initPCtx(Context ctx) throws CTEException{
        // The parent is resolved the same way as in persistentFrom, except the prefix comes from
        // the clone's original requested name.
        String parentCtxName = ctx.getParentCtxName();
        if (parentCtxName != null && !parentCtxName.equals("null")
            && !parentCtxName.equals("nil")) {
            Context context = null;
            try {
                context = Context.getContextNamed(parentCtxName);
            }catch (Exception e) {
            }
            if (context == null) {
				String pre = ctx.getOrigName();
				int idx = pre.indexOf("-");
				if (idx != -1) {
					// For original name "pay-main" and parent "base", this reads "pay-base"; a
					// name without a dash reads nothing here.
					context = (Context) readObject(pre.substring(0,idx+1)
							+parentCtxName);
				}
            }
            ctx.chainTo(context);
        }		
	}
}
