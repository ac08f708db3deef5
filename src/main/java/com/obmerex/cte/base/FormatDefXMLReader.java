/*
 * Builds format element trees from XML definitions. getClass maps a classType attribute or tag to
 * a class, sending fmtDef to FormatElement and other names through the configured format class
 * table, and caches the result. createObject instantiates that class, lets it read the node, and
 * recurses into children. refFormat/refFmt nodes are not instantiated but resolved by readObject
 * on the referenced id, prefixed with the enclosing action-flow name and '-' when there is one.
 * The result is attached whole, or element by element for unnamed non-constant keyed formats.
 */
package com.obmerex.cte.base;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormatDefXMLReader extends XMLReader {

	public FormatDefXMLReader() {
		super();
	}

	public FormatDefXMLReader(String fileName) throws Exception {
		super(fileName);
	}

	/**
	 * Unlike the action-flow reader this tries no Class.forName on the raw classType, so an
	 * unknown alias fails with a CTEException.
	 */
	public Class getClass(String classType) throws CTEException {
		try {
			Class cl = ClassesContainer.getFormatClass(classType);
			if (cl != null) {
				return cl;
			}else{
				if (classType.equals("fmtDef")) {
					cl = Class.forName("com.obmerex.cte.base.FormatElement");
					ClassesContainer.addFormatClass(classType,cl);
				}
				else{
					String className = (String) Configs.getFormatClassTable().get(classType);
					if (className == null) {
						throw new CTEException("Format Element [" + classType + "] does not refer to any knowing class!");
					}
					cl = Class.forName(className);
					ClassesContainer.addFormatClass(classType,cl);
				}
				return cl;
			}
		} catch (Exception e) {
			throw new CTEException(e.toString());
		}
	}

	public Object createObject(Node node) throws Exception {
		try {
			Object obj = null;
			String elementName = node.getNodeName();
			if (elementName.equals("refFormat") != true && elementName.equals("refFmt") != true) {
				String classType = null;
				try {
					classType = node.getAttributes().getNamedItem("classType").getNodeValue();
				} catch (Exception e) {
				}
				if (classType == null){
					classType = node.getNodeName();
				}
				Class cl = getClass(classType);
				if (cl == null) {
					System.out.println("Exception from FormatDefXMLReader: class +[" + classType + "] not found!");
					return null;
				}

				try {
					obj = cl.newInstance();
				}
				catch (Throwable e) {
					throw new CTEException("Failed to instance class " + cl.toString() + "!");
				}

				Object persisted = ((PersistentObject) obj).persistentFrom(node);
				if (persisted != null) {
					if (node.getChildNodes() != null) {
						NodeList children = node.getChildNodes();
						int childrenSize = children.getLength();
						for (int i = 0; i < childrenSize; i++) {
							Node child = children.item(i);
							if (child != null) {
								switch (child.getNodeType()) {
									case Node.ELEMENT_NODE :
										// Reference children come back already resolved by this
										// recursive call.
										Object childObject = createObject(child);
										if (childObject != null) {
											if (!child.getNodeName().equals("refFormat") && !child.getNodeName().equals("refFmt")){
												((PersistentObject) obj).addElement((PersistentObject) childObject);
											} else {
												FormatElement tmpFmt = (FormatElement)childObject;
												tmpFmt = tmpFmt.getFormatElement();
												// Under a fmtDef parent the referenced format is
												// kept as one element whatever its shape.
												if(node.getNodeName()!=null&&node.getNodeName().equals("fmtDef")){
													((PersistentObject) obj).addElement(tmpFmt);
												}
												else{
													// An unnamed keyed format is inlined: its elements are added directly
													if(tmpFmt.getDataName()==null&&!tmpFmt.isConstant()){
														KeyedCollectionFormat keyedFormat = (KeyedCollectionFormat)tmpFmt;
														for(int k=0;k<keyedFormat.getFormatElements().size();k++){
															((PersistentObject) obj).addElement((PersistentObject) keyedFormat.getFormatElements().elementAt(k));
														}
													}
													else{
														((PersistentObject) obj).addElement(tmpFmt);
													}
												}	
													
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
			} else {
				String dataId = node.getAttributes().getNamedItem("refId").getNodeValue();
				// For example, inside flow PAY a reference with refId amt reads PAY-amt; outside
				// any flow it reads amt.
				String operName = getActionFlowName(node);
				if (operName != null && operName.trim().length() != 0) {
					operName += "-"; // For self_defined action flow ,prepare 
										// the id of the data element
				} else {
					operName = "";
				}
				
				return readObject(operName + dataId);
			}
			return obj;
		} catch (CTEException e) {
			throw e;
		} catch (Exception e) {
			throw new CTEException("Failed to create the object " + node.getNodeName() + " exception: " + e);
		}
	}
}
