package com.obmerex.cte.base;

/**
 * ServiceDefXMLReader reader.
 *
 */
public class ServiceDefXMLReader extends XMLReader {
	public ServiceDefXMLReader() {
		super();
	}
	public ServiceDefXMLReader(String fileName) throws Exception {
		super(fileName);
	}
	/**
	 * Get the required class
	 * @return Class
	 * @param classType The name of the class whe need to get
	 */
	public Class getClass(String classType) 
	throws CTEException {
		try {
			// Classes already resolved are cached, so the configuration table and Class.forName
			// are consulted only on the first lookup per type.
			Class cl = ClassesContainer.getServiceClass(classType);
			if (cl != null) return cl;
			String className = (String)Configs.getServiceClassTable().get(classType);
			if (className == null) {
				throw new CTEException("Service Element [" + classType + "] does not refer to any knowing class!");
			}		
			cl = Class.forName(className);
			ClassesContainer.addServiceClass(classType, cl);
			return cl;
		} catch (Exception ee) {
			// Every failure, including an unknown type, reaches the caller as a CTEException
			// carrying the original message text.
			throw new CTEException(ee.toString());
		}
	}
}
