/*
 * Ordered name-to-object map built from three structures kept in step: elementMap maps a name to
 * its position, keyMap maps a position back to its name, and objects holds the values in insertion
 * order. Lookups work by name or by position, and removal shifts every later position down by one
 * so positions stay contiguous from zero.
 */
package com.obmerex.cte.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CTPHashtable {

	private Hashtable elementMap = new Hashtable(1);
	private Hashtable keyMap = new Hashtable(1);
	private Vector objects = new Vector(1);


	public void addObject(String name, Object obj) throws CTEInvalidParameterException {
		if (name == null || name.trim().length() == 0)
			throw new CTEInvalidParameterException("CTPHashtable.addObject Error:Object name is null or empty string!");
		// The new object's position is the current size, so the third add gets 2; a repeated name
		// is repointed to the newest position while the older object keeps its slot in objects.
		elementMap.put(name, new Integer(objects.size()));
		keyMap.put(new Integer(objects.size()), name);
		objects.add(obj);

	}

	public Object getObject(String name) throws CTEException {
		Integer key = (Integer) elementMap.get(name);
		if (key != null)
			return (Object) objects.elementAt(key.intValue());
		else
			throw new CTEException("CTPHashtable.getObject Error:Object named " + name + " not found");
	}

	public boolean isObjectExist(String name) {
		try {
			getObject(name);
			return true;

		} catch (CTEException e) {
			return false;
		}
	}

	public int getSize() {
		return objects.size();
	}

	/**
	 * Goes from position to name through keyMap and back to a position through elementMap,
	 * returning the name and value wrapped in a new DataElement.
	 */
	public DataElement getObject(int idx) throws CTEException {
		if (idx >= objects.size())
			throw new CTEException("Object indexed " + idx + " is not found.");
		String key = (String) keyMap.get(new Integer(idx));
		int index = ((Integer) elementMap.get(key)).intValue();
		return new DataElement(key, objects.elementAt(index));
	}

	public int getObjectIndexByName(String name) {
		Integer i = (Integer) elementMap.get(name);
		int idx = -1;
		if (i != null) {
			idx = i.intValue();
		}
		// -1 signals that no object has this name.
		return idx;

	}

	public boolean containsKey(String name) {
		return elementMap.containsKey(name);
	}

	public boolean removeObject(String name) {
		if (isObjectExist(name)) {
			Integer idx = (Integer) elementMap.get(name);
			objects.remove(idx.intValue());
			elementMap.remove(name);
			// shift the index mappings of the following objects down by one
			for (int i = idx.intValue(); i < objects.size(); i++) {
				Integer curi = new Integer(i);
				Integer nexti = new Integer(i + 1);
				String tmpN = (String) keyMap.get(nexti);
				keyMap.put(curi, tmpN);
				elementMap.put(tmpN, curi);
			}
			keyMap.remove(new Integer(objects.size()));
			return true;
		} else {
			return false;
		}

	}
	public Hashtable getObjects() {
		// Builds a new name-to-object table, so insertion order is lost, and adding or removing
		// entries in it leaves this map unchanged.
		Hashtable t = new Hashtable(elementMap.size());
		Enumeration e = elementMap.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			t.put(key, objects.elementAt(((Integer) elementMap.get(key)).intValue()));
		}
		return t;
	}
}
