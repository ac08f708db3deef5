/*
 * Turns action-flow definitions held as XML into live objects. readObject and getActionFlowNode
 * first search the main document, then a per-flow self-defined document that is loaded on demand
 * and cached in selfDefineDocuments, and last the state-machine reader. createObject instantiates
 * the class named by implClass, classType or the element tag, lets it fill itself from the node,
 * and recurses into child elements. It resolves refFormat/refFmt children through FormatElement
 * under the key flowId-refId. loadLinkFiles hands the extra documents listed under a linkFiles
 * node to five other readers.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRule;
import com.obmerex.mci.base.MCIActionFlow;

import java.io.File;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FlowDefXMLReader extends XMLReader {
	/**
	 * Parsed self-defined documents keyed by flow name; filled by loadSelfDefineFile and searched
	 * by findSelfDefinedNode and getNodeFromSelfDefineOp.
	 */
	private Hashtable selfDefineDocuments = new Hashtable(10);

	public FlowDefXMLReader() {
		super();
		// Selects the configuration keys paths.operations and files.operations.<name> that
		// loadSelfDefineFile reads.
		readerType = "operations";
	}

	public FlowDefXMLReader(String fileName) throws Exception {
		super(fileName);
		readerType = "operations";
	}

	public Object createObject(Node node) throws CTEException {
		try {
			Object obj = null;
			String elementName = node.getNodeName();
			Class cl = null;
			String implClass = null;
			try {
				// When the attribute is absent, getNamedItem returns null, so this throws and
				// implClass stays null.
				implClass = node.getAttributes().getNamedItem("implClass").getNodeValue();
			} catch (Exception e) {}
			if (implClass != null) {
				try {
					// An explicit implementation class is cached after its first Class.forName, so
					// later nodes skip reflection.
					cl = ClassesContainer.getActionFlowClass(implClass);
					if (cl == null){
						cl = Class.forName(implClass);
						ClassesContainer.addActionFlowClass(implClass,cl);
					}
				} catch (Exception e) {
					throw e;
				}
			}
			else {
				String classType = null;
				try {
					classType = node.getAttributes().getNamedItem("classType").getNodeValue();
				} catch (Exception e) {}
				if (classType == null) {
					classType = node.getNodeName();
				}
				// For action and opStep elements the id attribute, not the tag, names the class;
				// for example, <action id="X"/> resolves X through getClass.
				if (classType.equals("action") || classType.equals("opStep")) {
					classType = node.getAttributes().getNamedItem("id").getNodeValue();
				}
				cl = getClass(classType);
				if (cl == null) {
					System.out.println("Exception from XMLReader: class +[" + classType + "] not found!");
					return null;
				}
			}
			try {
				obj = cl.newInstance();
			} catch (Throwable e) {
				throw new CTEException("Failed to instance class " + cl.toString() + "!");
			}
			// The created object must be a PersistentObject; a null result from persistentFrom
			// means its children are not read.
			Object persisted = ((PersistentObject) obj).persistentFrom(node);
			// The node must carry an id attribute; without one this line throws and the failure is
			// reported as a CTEException.
			String operName = node.getAttributes().getNamedItem("id").getNodeValue();
			if (persisted != null) {
				if (node.getChildNodes() != null) {
					NodeList children = node.getChildNodes();
					int childrenSize = children.getLength();
					for (int i = 0; i < childrenSize; i++) {
						Node child = children.item(i);
						if (child != null) {
							switch (child.getNodeType()) {
								case Node.ELEMENT_NODE :
									String childName = child.getNodeName();
									// A format reference is read by the compound id flowId-refId
									// and registered on the flow under its name attribute; for
									// example, flow PAY with refId amt reads PAY-amt.
									if (childName.equals("refFormat") || childName.equals("refFmt")) {
										String elementId = child.getAttributes().getNamedItem("refId").getNodeValue();
										String name = child.getAttributes().getNamedItem("name").getNodeValue();
										FormatElement formatElement = FormatElement.readObject(operName + '-' + elementId);
										((MCIActionFlow) obj).addFormatElement(name,formatElement);

									} else {
										// Every other element child is built recursively and
										// attached to its parent; null results are skipped.
										Object childObject = createObject(child);

										if (childObject != null) {
											((PersistentObject) obj).addElement((PersistentObject) childObject);
										}
									}
									break;
								default :
									break;
							}
						}
					}
				}
			}
			return obj;
		} catch (CTEException e) {
			// CTEExceptions pass through unchanged; any other failure is wrapped with the node
			// name.
			throw e;
		} catch (Exception e) {
			throw new CTEException("Failed to create the object " + node.getNodeName() + " exception: " + e);
		}
	}

	/**
	 * Only direct children of the root of the document cached under nodeId are scanned, so the
	 * flow must sit at top level with an id equal to the file key; elements without an id are
	 * skipped.
	 */
	protected Node findSelfDefinedNode(String nodeId) {
		Document curDocument = (Document) selfDefineDocuments.get(nodeId);
		if (curDocument == null) {
			return null;
		}
		Node rootNode = getRootNode(curDocument);
		{
			NodeList children = rootNode.getChildNodes();
			int childrenSize = children.getLength();
			for (int i = 0; i < childrenSize; i++) {
				Node child = children.item(i);
				switch (child.getNodeType()) {
					case Node.ELEMENT_NODE :
						try {
							String attrId = child.getAttributes().getNamedItem("id").getNodeValue();
							if (attrId.equals(nodeId)) {
								return child;
							}
						} catch (Exception e) {
						}
						break;
					default :
						break;
				}
			}
		}
		return null;
	}
	/**
	 * Resolution order is the cache, then classType as a fully qualified name, then classType as
	 * an alias in the configured action-flow class table; each success is cached under classType.
	 */
	public Class getClass(String classType) throws CTEException {
		try {
			Class cl = ClassesContainer.getActionFlowClass(classType);
			if (cl != null) {
				return cl;
			}
			else{
				try {
					Class aClass = Class.forName(classType);
					ClassesContainer.addActionFlowClass(classType,aClass);
					return aClass;
				}
				catch (Exception e) {
					String className = (String) Configs.getActionFlowClassTable().get(classType);
					if (className == null) {
						throw new CTEException("ActionFlow [" + classType + "] does not refer to any knowing class!");
					}
					cl = Class.forName(className);
					ClassesContainer.addActionFlowClass(classType,cl);
					return cl;
					
				}
			}	
		} catch (Exception e) {
			throw new CTEException(e.toString());
		}
	}

	/**
	 * Loads the self defined file of the given action flow.
	 * @param  name the name of the self defined action flow
	 * @exception com.obmerex.cte.base.CTEException
	 */
	protected void loadSelfDefineFile(String name) throws CTEException {
		// With caching enabled a document is parsed once per name; with it disabled every call
		// reparses and replaces the entry.
		if (!enableCache || selfDefineDocuments.get(name) == null) {
			String fileName;
			String fileSeparator = System.getProperty("file.separator");
			fileName = (String) Configs.getSelfDefinedFileName(readerType, name);
			String operationsPath = null;
			try {
				// Directory below the XML path; it falls back to the reader type when the setting
				// is absent or unreadable.
				operationsPath = (String) Configs.getSettings().getValueAt("paths." + readerType);
				if (operationsPath == null) {
					operationsPath = readerType;
				}
			} catch (Exception e) {
				operationsPath = readerType;
			}
			if (fileName == null) {
				try {
					// Without a configured file name the default is
					// <xmlPath>/<operationsPath>/<name>.xml.
					fileName = Configs.getXMLFilePath() + fileSeparator + operationsPath + fileSeparator + name + ".xml";
				} catch (Exception e) {
				}
			}
			else{
				File file = new File(fileName);
				if(!file.exists()){
					// A configured file that does not exist is replaced by the
					// files.<readerType>.<name> setting, taken relative to the operations
					// directory.
					fileName = (String) Configs.getSettings().getValueAt("files." + readerType+"."+name);
					fileName = Configs.getXMLFilePath() + fileSeparator + operationsPath + fileSeparator + fileName ;
				}
			}
			if (fileName == null) {
				return;
			}
			try {
				Document curDocument = loadXMLFile(fileName);
				selfDefineDocuments.put(name, curDocument);
			} catch (Exception e) {
				throw new CTEException("ActionFlowDefXMLReader catched exception", "ActionFlowDefXMLReader.loadXMLFile(" + fileName + ")", e.getMessage());
			}
		}
	}
	/**
	 * Each element child of the reader's linkFiles node names a file whose parsed document is
	 * handed to that reader; the loop stops at the first file that yields no document.
	 */
	private void loadLinkFileCfg(XMLReader tmpReader) throws Exception {
		Node linkNode = tmpReader.getNodeByID("linkFiles");
		if (linkNode != null) {
			NodeList list = linkNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node subNode = list.item(i);
				if (CTEConstance.isElementNode(subNode)) {
					String fileName=subNode.getAttributes().getNamedItem("fileName").getNodeValue();
					Document curDocument = loadXMLFile(CTEConstance.genFilePath(fileName));
					if (curDocument == null) {
						return;
					}
					tmpReader.setDocument(curDocument);
				}
			}
		}
	}
	/**
	 * Applies the linkFiles configuration to the biz-rule, data, service, format and context
	 * readers in that order; an exception in one stops the rest.
	 */
	public void loadLinkFiles() throws Exception {
		loadLinkFileCfg(CTEBizRule.getXMLReader());
		loadLinkFileCfg(DataElement.getXMLReader());
		loadLinkFileCfg(Service.getXMLReader());
		loadLinkFileCfg(FormatElement.getXMLReader());
		loadLinkFileCfg(Context.getXMLReader());
	}
	/**
	 * Reads the Action flow.
	 * @return java.lang.Object the object read from config xml.
	 * @param name java.lang.String the name of the object.
	 * @see com.obmerex.cte.base.XMLReader
	 */
	public Object readObject(String name) throws CTEException {
		String origName = name;
		Object obj = null;
		Node node = null;
		try {
			// Only the first document of this reader is searched as the main definition file.
			Node rootNode = getRootNode((Document) getDocument().get(0));
			if (rootNode != null) {
				node = getNodeByID(rootNode, name);
				Exception regException = null;
				if (node == null) {
					node = findSelfDefinedNode(name);
					if (node == null) {
						// The cache is searched again under synObject, so concurrent callers load
						// a given file once while lock-free hits stay fast.
						synchronized(synObject){
							node = findSelfDefinedNode(name);
							if (node == null) {
								try {
									loadSelfDefineFile(name);
								} catch (Exception e) {
									// A load failure is held back and thrown only if no other
									// source supplies the node.
									regException = e;
								}
								node = findSelfDefinedNode(name);
								if (node == null) {
									node = stateMachineDefXMLReader.findSelfDefinedNode(name);
								}
							}
						}
					}
				}
				if (node == null && regException != null) {
					throw regException;
				}
				if (node != null) {
					obj = createObject(node);
					((PersistentObject) obj).setOrigName(origName);
				} else {
					throw new CTEException("ActionFlowDefXMLReader catched exception", "ActionFlowDefXMLReader.readObject(String)", "Object " + name + " Not defined in XMLfile " + xmlFileName + "! or selfDefined file !");
				}
			}
		} catch (CTEException e) {
			throw e;
		} catch (Exception e) {
			throw new CTEException("ActionFlowDefXMLReader catched exception", "ActionFlowDefXMLReader.readObject(String)", e.getMessage());
		}
		return obj;
	}

	public Node getNodeFromSelfDefineOp(String id) {
		// Ids take the form documentKey-nodeId, split at the first '-'; for example, PAY-amt looks
		// for element amt in the document cached as PAY, and an id without '-' makes substring
		// throw.
		int idx = id.indexOf("-");
		String tmpId;
		tmpId = id.substring(0, idx);
		Document aDocument = (Document) selfDefineDocuments.get(tmpId);
		if (aDocument != null) {
			return findNodeFromDefinedOp(aDocument, id.substring(idx + 1));
		} else {
			return null;
		}
	}
	
	private Node findNodeFromDefinedOp(Document aDocument, String nodeId) {
		Node rootNode = getRootNode(aDocument);
		{
			NodeList children = rootNode.getChildNodes();
			int childrenSize = children.getLength();
			for (int i = 0; i < childrenSize; i++) {
				Node child = children.item(i);
				switch (child.getNodeType()) {
					case Node.ELEMENT_NODE :
						try {
							String attrId = child.getAttributes().getNamedItem("id").getNodeValue();
							if (attrId.equals(nodeId)) {
								return child;
							}
						} catch (Exception e) {
						}
						break;
					default :
						break;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the raw node rather than an object; it takes no lock, calls loadSelfDefineFile
	 * without first checking the cache, and falls back to the state-machine reader's compound-id
	 * lookup. It returns null when the main document has no root.
	 */
	public Node getActionFlowNode(String operId) throws CTEException {
		Node rootNode = getRootNode((Document) getDocument().get(0));
		Node aNode = null;
		if (rootNode != null) {
			CTEException regException = null;
			aNode = getNodeByID(rootNode, operId);
			if (aNode == null) {
				try {
					loadSelfDefineFile(operId);
				} catch (CTEException e) {
					regException = e;
				}
				aNode = findSelfDefinedNode(operId);
				if (aNode == null) {
					aNode = stateMachineDefXMLReader.getNodeFromSelfDefineOp(operId);
				}
			}
			if (aNode == null && regException != null) {
				throw regException;
			}
			if (aNode == null) {
				throw new CTEException("Object " + operId + " Not defined in XMLfile " + xmlFileName + "! or selfDefined file !");
			}
		}
		return aNode;
	}
}
