/*
 * Parses XML files into DOM documents, finds nodes in them by element name or by "id" attribute,
 * and builds object trees from those nodes. readObject is the main entry: it checks an optional
 * cache, then looks for the node in two optional link-file readers and then in the loaded
 * documents. It hands the node to createObject, which resolves a class through getClass, fills the
 * new instance with persistentFrom, and recurses into child elements. In this class getClass
 * throws for every name. Misses in readObject are serialized on synObject, and each loadXMLFile
 * result must be added with setDocument before lookups can find it.
 */
package com.obmerex.cte.base;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * XMLReader class is use for implement XML parser, to parser the .xml
 * file, and be used the information in the XML file to reflection the component
 * object.
 *
 * It has a cache function, call setEnableCache(true) to enable the cache
 * function and use the getClassCache to get the hash table of the cache.
 * <code>
 * Example:
 * XMLReader xr= new XMLReader(filename);
 * xr.setEnableCache(true);
 * while(true){
 * Operation o= (Operation) xr.readObject("operID");
 * Hashtable ht= xr.getClassCache();
 * }
 * </code>
 * @see OperationFactory
 */
public class XMLReader{

	private Object rootObject = null;
	/**
	 * Created lazily by progress when the "showProgressBar" setting is "yes", and disposed by
	 * loadXMLFile after each parse attempt.
	 */
	private ProgressIndicator progressIndicator = null;
  /**
   * Parsed documents in the order they were added; getNode, getNodeByID and readObject search them
   * in this order.
   */
  private Vector hDocument = new Vector(1);
	boolean isShowProgress = false;

	/**
	 * Holds the last file passed to loadXMLFile; it appears in readObject's "not defined" error
	 * message.
	 */
	protected String xmlFileName = null;
  /**
   * Consulted by readObject, together with the next field, only for hyphenated names; a null
   * reader is skipped.
   */
  protected FlowDefXMLReader operDefXMLReader = null;
  protected FlowDefXMLReader stateMachineDefXMLReader = null;

	/**
	 * Maps the lookup name to the object built for it; it is read and written only while
	 * enableCache is true.
	 */
	protected Hashtable classCache = new Hashtable();
	protected boolean enableCache = false;

	protected String readerType;

	public final static String OPERATIONTYPE = "operations";
  public final static String STATEMACHINETYPE = "processors";

  /**
   * Lock held by readObject around the lookup-and-create step, so two threads missing the cache
   * don't both build the same object.
   */
  public Object synObject = new Object();

  /**
   * Leaves the document list empty; documents must be added through setDocument.
   */
  public XMLReader() {
  }

  /**
   * constructor of XMLReader
   * @param fileName String
   */
  public XMLReader(String fileName) throws
      Exception {
    // A null result from loadXMLFile is dropped by setDocument, so construction can succeed with
    // no document loaded.
    setDocument(loadXMLFile(fileName));
  }

  public void setDocument(Document doc){
    // Null documents are ignored; the same document may still be added twice.
    if(doc!=null){
      hDocument.add(doc);
    }
  }

  public Vector getDocument(){
    return hDocument;
  }

  public Node getRootNode(Document document){
    Node aNode = null;
    // Returns the first element child of the document, skipping comments and processing
    // instructions, or null if there is none.
    NodeList nodeList = document.getChildNodes();
    int len = nodeList.getLength();
    for (int i = 0; i < len; ++i) {
      switch (nodeList.item(i).getNodeType()) {
        case Node.ELEMENT_NODE:
          aNode = nodeList.item(i);
          return aNode;
        default:
          break;
      }
    }
    return null;
 }

  public void chechXMLContent() throws Exception{

  }

  /**
   * @param aNode Node
   * @return String
   */
  public String getActionFlowName(Node aNode){
    // Walks up the ancestors; if any ancestor's name matches one of the listed names (ignoring
    // case), no name is returned. Example: a node under an element named "DSEOPER.xml" yields
    // null.
    Node pNode = aNode.getParentNode();
    Node tmpNode;
    try {
      while (pNode != null) {
        String tmpStr = pNode.getNodeName();
        if (tmpStr != null) {
          tmpStr = tmpStr.trim().toLowerCase();
          if (tmpStr.equalsIgnoreCase("dse.ini") || tmpStr.equalsIgnoreCase("dsesrvce.XML") ||
              tmpStr.equalsIgnoreCase("DSEPROC.XML") || tmpStr.equalsIgnoreCase("dsetype.xml") ||
              tmpStr.equalsIgnoreCase("dsectxt.XML") || tmpStr.equalsIgnoreCase("dsedata.XML") ||
              tmpStr.equalsIgnoreCase("dsefmts.XML") || tmpStr.equalsIgnoreCase("dseoper.XML")
              ) {
            return null;
          }
        }
        tmpNode = pNode.getParentNode();
        if (tmpNode == null) {
          break;
        }
        pNode = tmpNode;
      }
    }
    catch (Exception ee) {
    }

    // A Document node has no owner document, so passing one returns null.
    Document doc = aNode.getOwnerDocument();
    if (doc == null) {
      return null;
    }
    Node rootNode = this.getRootNode(doc);
    NodeList children = rootNode.getChildNodes();
    int childrenSize = children.getLength();
    // Scans the root's element children and returns the id of the first one whose
    // operationContext, or failing that processorContext, is non-blank. Example: children
    // a(operationContext="") and b(processorContext="c", id="op1") give "op1".
    for (int i = 0; i < childrenSize; i++) {
      Node child = children.item(i);
      switch (child.getNodeType()) {
        case Node.ELEMENT_NODE:
          try {
            if (child == null) {
              return null;
            }
            String attrCtx = null;
            try {
              attrCtx = child.getAttributes().getNamedItem("operationContext").
                  getNodeValue();
            }
            catch (Exception e) {}
            if (attrCtx == null || attrCtx.trim().length() == 0) {
              try {
                attrCtx = child.getAttributes().getNamedItem("processorContext").
                    getNodeValue();
              }
              catch (Exception e) {}
            }
            if (attrCtx != null && attrCtx.trim().length() != 0) {
              // A missing id attribute makes getNamedItem return null, and the resulting exception
              // is caught below, so that child is skipped and the scan goes on.
              String operName = child.getAttributes().getNamedItem("id").getNodeValue();
              // A blank id ends the scan with null instead of trying later children.
              if (operName == null || operName.trim().length() == 0) {
                return null;
              }
              else {
                return operName;
              }
            }
          }
          catch (Exception e) {
          }
          break;
        default:
          break;
      }
    }
    return null;
  }
	/**
	 *
	 * @param node Node
	 * @return Object
	 * @throws Exception
	 */
	public Object createObject(Node node) throws Exception {
		try {
			Object o = null;
			node.getNodeName();
			String classType = null;
			try {
				// Takes the class name from the "classType" attribute, else from the element name.
				// Example: a "step" element with classType="x.Y" asks getClass("x.Y"); a bare
				// "step" element asks getClass("step").
				classType = node.getAttributes().getNamedItem("classType").getNodeValue();
			}catch (Exception e){}
			if (classType == null) {
				classType = node.getNodeName();
			}
			Class cls = getClass(classType);
			if (cls	== null) {
				System.out.println("Exception from XMLReader: class +["+classType+"] not found!");
				return null;
			}
			else {
				try {
					// The class needs an accessible no-argument constructor; any failure here
					// becomes a CTEException.
					o = cls.newInstance();
				}
				catch (Throwable te) {
					throw new CTEException("Failed to instance class " + cls.toString() + "!");
				}
			}
			// The instance must be a PersistentObject, otherwise the ClassCastException is wrapped
			// below. The result of persistentFrom only decides whether children are processed; the
			// method returns the original instance.
			Object o1 = ( (PersistentObject) o).persistentFrom(node);
			if ( (o1 != null) && (node.getChildNodes() != null)) {
				NodeList children = node.getChildNodes();
				int childrenSize = children.getLength();
				// Each child element is built recursively and added in document order; text and
				// other node types are skipped, so the object tree follows the XML nesting.
				for (int i = 0; i < childrenSize; i++) {
					Node child = children.item(i);
					if (child == null) {
						continue;
					}
					switch (child.getNodeType()) {
						case Node.ELEMENT_NODE:
								Object co = createObject(child);
								if (co != null) {
									( (PersistentObject) o).addElement( (PersistentObject) co);
								}
								break;
						case	Node.TEXT_NODE:
								break;
					}
				}
				return o;
			}
			else {
				return o;
			}
		}catch (CTEException e) {
     	// CTEExceptions from nested calls pass through unchanged, so only the innermost failure is
     	// wrapped with a node name.
     	throw (e);
    }
		catch (Exception e){
			throw new CTEException("Failed to create the object "+node.getNodeName()+" exception: "+e);
		}
  }

	/**
	 *
	 * @param classType String
	 * @return Class
	 * @throws CTEException
	 */
	public Class getClass(String classType) throws CTEException {
    throw new CTEException("Class [" + classType + "] not found!");
  }

	/**
	 *
	 * @param name String
	 * @return Node
	 */
	public Node getNode(String name) {
		// The search result for the first document that has an element child is returned directly,
		// found or not, so later documents are searched only when earlier ones have no element.
		for(int idoc=0;idoc<getDocument().size();idoc++){
      Document document=(Document)getDocument().get(idoc);
      Node aNode = null;
      NodeList nodeList = document.getChildNodes();
      int len = nodeList.getLength();
      if (len > 0) {
        for (int i = 0; i < len; ++i) {
          switch (nodeList.item(i).getNodeType()) {
            case Node.ELEMENT_NODE:
              aNode = nodeList.item(i);
              if (aNode.getNodeName().equals(name)) {
                return aNode;
              }
              else {
                return getNode(aNode, name);
              }
            case Node.DOCUMENT_NODE:
              System.out.println("DOCUMENT_NODE");
            default:
              break;
          }
        }
      }
		}
		return null;
	}

	/**
	 *
	 * @param parent Node
	 * @param name String
	 * @return Node
	 */
	private Node	getNode(Node parent, String name) {
		// Depth-first search in document order. Example: in a(b(c), c), searching "c" returns the
		// c inside b, not the later sibling.
		NodeList children = parent.getChildNodes();
		int childrenSize = children.getLength();
		for (int i = 0; i < childrenSize; i++) {
			Node child = children.item(i);
			switch (child.getNodeType()) {
 				case Node.ELEMENT_NODE:
					if (child.getNodeName().equals(name)) {
						return child;
					}else {
						Node found = getNode(child,name);
						if (found != null) {
							return found;
						}
					}
				// A null result from the subtree falls through here and the loop moves to the next
				// sibling.
				default:
					break;
			}
		}
		return null;
	}
	/**
	 * getNodeByID gave the ID name to find the Node in the document
       *
	 * @param nodeID String
	 * @return Node
	 */
	public Node getNodeByID(String nodeID) {
    // Only the direct children of each document's root element are checked, documents in order;
    // any exception ends the search with null.
    try{
  		for(int idoc=0;idoc<getDocument().size();idoc++){
        Document document=(Document)getDocument().get(idoc);
        Node aNode = getRootNode(document);
        if (aNode != null) {
          Node node = this.getNodeByID(aNode, nodeID);
          if (node != null) {
            return node;
          }
        }
      }
    }catch (Exception e){}
		return null;
  }
	/**
	 * The method gives the parent Node and the ID attribute, and find the node
         * in the children node by the attribute name ID.
	 * @param parent Node
	 * @param id String
	 * @return Node
	 */
	public Node	getNodeByID(Node parent, String id) {
		// Checks direct children only, with a case-sensitive exact match on "id"; elements without
		// an id throw inside the try and are skipped.
		NodeList children = parent.getChildNodes();
		int childrenSize = children.getLength();
		for (int i = 0; i < childrenSize; i++) {
			Node child = children.item(i);
			if (child == null) {
				continue;
			}
			switch (child.getNodeType()) {
 				case Node.ELEMENT_NODE:
					try {
						String aid = child.getAttributes().getNamedItem("id").getNodeValue();
						if (aid.equals(id)) {
							return child;
						}
					}catch(Exception e){}
			}
		}
		return null;
	}

	/**
	 * The method can use the xml file name to get the Document tree
	 * @param fileName String
	 * @return Document
	 * @throws Exception
	 */
	public Document loadXMLFile(String fileName) throws Exception {
		// if filename is in format c:\ then  c:\ is changed to file:///c:\
                progress("Parsering the XML File: "+fileName);
		this.xmlFileName=fileName;
		String xmlSource;
		if(fileName.indexOf(":")!=-1){
			if(fileName.indexOf(":")<=2){
				xmlSource="file:///"+fileName;
				URL aURL = new URL(xmlSource);
        xmlSource = aURL.toString();
			}else{
				xmlSource=fileName;
			}
		}else{
			xmlSource=fileName;
		}
		DocumentBuilderFactory documentbuilderfactory;
		documentbuilderfactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentbuilderfactory.setXIncludeAware(false);
		documentbuilderfactory.setExpandEntityReferences(false);
		DocumentBuilder documentbuilder;
		documentbuilder = documentbuilderfactory.newDocumentBuilder();
    Document doc = null;
		try {
	     // The string is used as the system id, so the parser resolves it as a URL or path.
	     doc = documentbuilder.parse( new InputSource(xmlSource));
		} catch (SAXParseException se){
			String msg="file["+fileName+"] have error: at line["+
						se.getLineNumber()+"] column["+
						se.getColumnNumber()+"]:"+
						se.getLocalizedMessage();
			System.out.println(msg);
			if(this.progressIndicator!=null) progressIndicator.dispose();
			throw new Exception(msg);
		} catch (IOException ioe){
			if(this.progressIndicator!=null) progressIndicator.dispose();
			throw ioe;
		}catch (Exception e){
			System.out.println("Warning - XMLLoader.loadXMLFile(String fileName): The XML parser has not read correctly the XML file , check file "+fileName+": "+e.toString());
			URL aURL = this.getClass().getResource(xmlSource);
			System.out.println("XMLLoader.loadXMLFile(): Now Load the XML file As: "+aURL.toString());
			doc = documentbuilder.parse( new InputSource(aURL.toString()));
		}
		if(this.progressIndicator!=null) progressIndicator.dispose();
		if(doc==null) {
			System.out.println("Error - check file: "+fileName);
			return null;
		}
		this.rootObject=null;
		return doc;
	}
	/**
	 *
	 * @param name String
	 * @return Object
	 */
	private Object getObjectByName(String name){
		// Returns null whenever caching is off. Example: "flowA-op1" is looked up as "flowA-op1"
		// and then as "op1", the key readObject uses after removing the prefix.
		int idx=name.indexOf("-");
		if (enableCache) {
      Object obj = this.classCache.get(name);
      if (obj != null) {
        return obj;
      }
      else {
        if (idx!=-1){
          obj = this.classCache.get(name.substring(idx+1));
          if (obj != null) {
            return obj;
          }
        }
      }
    }
		return null;
	}
	/**
	 *
	 * @param name String
	 * @return Object
	 * @throws CTEException
	 */
	public Object readObject(String name) throws CTEException {
    Object object = null;
		String origName=name;
		try {
			int idx = name.indexOf("-");
			object = getObjectByName(name);
			// The first lookup avoids the lock on a hit; the repeated lookup under the lock
			// catches an object another thread created meanwhile.
			if(object	!= null) {
				return object;
			}
			synchronized(synObject){
				object = getObjectByName(name);
				if(object	!= null) {
					return object;
				}
				// if it is defined in links files
				Node node=null;
				// Hyphenated names are first sent, unchanged, to the link-file readers, the
				// operation reader before the state-machine reader.
				if(idx!=-1){
          if(operDefXMLReader!=null){
            node=operDefXMLReader.getNodeFromSelfDefineOp(name);
          }
          if(node==null){
            if(stateMachineDefXMLReader!=null){
              node=stateMachineDefXMLReader.getNodeFromSelfDefineOp(name);
            }
          }
				}
				if(node==null){
					// Otherwise the part before the first hyphen is dropped and the rest is
					// matched against ids under each document's root.
					if(idx!=-1){
						name=name.substring(idx+1);
					}
					for(int idoc=0;idoc<getDocument().size();idoc++){
            Document document=(Document)getDocument().get(idoc);
            Node aNode = this.getRootNode(document);
            if (aNode != null) {
              node = this.getNodeByID(aNode, name);
              if (node != null) {
                break;
              }
            }
          }
				}
				if (node == null) {
					// Operation Not defined
					throw new CTEException("XMLReader catched exception","XMLReader.readObject(String)","Object "+ name + " Not defined in XMLfile "+this.xmlFileName+"! or self defined file !");
				}
				object = createObject(node);
				if(enableCache){
					// The key is the stripped name only when the node came from the documents;
					// nodes from link readers are stored under the full name. Example: reading
					// "x-op1" caches the object under "op1", so later "op1" and "y-op1" return
					// that same instance.
					classCache.put(name,object);
				}
				((PersistentObject)object).setOrigName(origName);
			}
		}
		catch (CTEException e) {
     	throw (e);
    }
		catch (Exception e) {
			// Non-CTE failures are wrapped, keeping only the message of the original exception.
			throw new CTEException("XMLReader catched exception","XMLReader.readObject(String)",e.getMessage());
		}
    return object;
  }

	/**
	 *
	 * @param flag boolean
	 */
	public void setEnableCache(boolean flag){
		this.enableCache=flag;
		// Enabling replaces the table with an empty one, dropping earlier entries; disabling keeps
		// the table but stops all cache reads and writes.
		if(this.enableCache){
			this.classCache = new Hashtable();
		}
	}

	public boolean isEnableCache(){
		return this.enableCache;
	}

	public Hashtable getClassCache(){
		// Returns the live table used by readObject, so changes made through it affect later
		// lookups.
		return this.classCache;
	}

        public void loadLinkFiles() throws Exception{

        }
   private void progress(String message) {
    // The indicator is shown only when settings exist and "showProgressBar" is exactly "yes"; a
    // missing or non-string value counts as no.
    if (Configs.getSettings() == null) {
      return;
    }
    boolean isShow = false;
    try {
      isShow = ( (String) Configs.getSettings().getValueAt("showProgressBar")).
          equals("yes");
    }
    catch (Exception e) {}
    if (isShow) {
      if (this.progressIndicator == null) {
        // One indicator is created and reused by later calls.
        progressIndicator = new ProgressIndicator();
      }
      progressIndicator.show();
      progressIndicator.showMessage(message);
    }
  }


}
