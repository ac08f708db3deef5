/*
 * Process-wide registries mapping string keys to Class objects in seven separate tables: action
 * flows, contexts, data, types, formats, services and states. Each add replaces any class already
 * stored under its key, each get returns null for an unknown key, and reset empties all seven
 * tables together.
 */
package com.obmerex.cte.base;

import java.util.Hashtable;

public class ClassesContainer {

	private static Hashtable operTable = new Hashtable(50);
	private static Hashtable ctxTable = new Hashtable(50);
	private static Hashtable dataTable = new Hashtable(50);
	private static Hashtable typeTable = new Hashtable(50);
	private static Hashtable formatTable = new Hashtable(50);
	private static Hashtable serviceTable = new Hashtable(50);
	private static Hashtable stateTable = new Hashtable(50);

	/**
	 * Hashtable rejects a null key or a null class with a NullPointerException, so both arguments
	 * of every add method must be non-null.
	 */
	public static void addActionFlowClass(String operKey, Class c) {
		operTable.put(operKey, c); 
	}

	public static Class getActionFlowClass(String operKey) {
		
		return (Class) operTable.get(operKey);
	}

	public static void addContextClass(String ctxKey, Class c) {
		ctxTable.put(ctxKey, c);
	}

	public static Class getContextClass(String ctxKey) {
		return (Class) ctxTable.get(ctxKey);
	}

	public static void addDataClass(String dataKey, Class c) {
		dataTable.put(dataKey, c);
	}

	public static Class getDataClass(String dataKey) {
		return (Class) dataTable.get(dataKey);
	}
	public static void addTypeClass(String typeKey, Class c) {
		typeTable.put(typeKey, c);
	}

	public static Class getTypeClass(String typeKey) {
		return (Class) typeTable.get(typeKey);
	}
	public static void addFormatClass(String formatKey, Class c) {
		formatTable.put(formatKey, c);
	}

	public static Class getFormatClass(String formatKey) {
		return (Class) formatTable.get(formatKey);
	}

	public static void addServiceClass(String serviceKey, Class c) {
		serviceTable.put(serviceKey, c);
	}

	public static Class getServiceClass(String serviceKey) {
		return (Class) serviceTable.get(serviceKey);
	}
	public static void addStateClass(String stateKey, Class c) {
		stateTable.put(stateKey, c); 
	}

	public static Class getStateClass(String stateKey) {
		return (Class) stateTable.get(stateKey);
	}

	/**
	 * The tables are cleared one at a time, so a lookup running at the same moment may find some
	 * tables already empty and others still filled.
	 */
	public static void reset()
	{		
		clearTable(operTable);	
		clearTable(ctxTable);
		clearTable(dataTable);
		clearTable(typeTable);
		clearTable(formatTable);
		clearTable(serviceTable);
		clearTable(stateTable);
	}
	
	/**
	 * An exception from clearing one table is discarded so that the remaining tables are still
	 * cleared.
	 */
	private static void clearTable(Hashtable table)
	{
		try {
			table.clear();
		} catch (Exception e) {
		}
	}
}
