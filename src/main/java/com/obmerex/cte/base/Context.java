/*
 * Holds one node of a tree of runtime business contexts, each carrying a keyed data collection, a
 * list of services, a format table and links to its parent and children. Lookups of data elements,
 * services by alias or type, and contexts by type walk upward from a context through its parents,
 * while name lookups walk downward from the shared root. A context is normally built from a
 * definition node by persistentFrom, which chains it under its named parent (reading that parent
 * first if it is not yet in the tree) and makes it the root if none exists. The shared root and
 * XML reader are static, must be set before readObject or getXMLReader are used, and are cleared
 * by reset.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.cs.servlet.CSServer;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * 
 * 对逻辑控制环境信息描述类。每个要执行的业务过程对应一个Context，
 * Context中包括定义的服务类列表，数据集，固有属性等，构成了
 * 业务INSTANCE运行时的环境信息。 所有Context组成一个树结构，
 * 树的根为root上下文。 Context可以根据需要进行实例化和逻辑Chain，
 * 并以公共数据集的方式提供数据访问手段。
 * 
 */
public class Context extends PersistentObject implements Serializable {

	/**
	 * Shared by all instances; set by the first context whose persistentFrom runs while no root
	 * exists, and cleared by unchain or reset.
	 */
	private static Context rootContext;

	private String name;

	/**
	 * Value of the definition's type attribute, matched by getContextByType.
	 */
	private String type = null;

	/**
	 * Raw parent attribute from the definition; kept so toString and a reader can re-chain a copy
	 * to the same parent.
	 */
	private String parentCtxName = null;

	private Context parent;
	/**
	 * Created lazily on the first added child, so it is null for a context that never had
	 * children.
	 */
	private Vector childrens = null;
	private KeyedCollection dataCollection;
	private java.util.Vector services;
	/**
	 * Shared reader through which readObject builds contexts; getXMLReader refuses to return it
	 * while it is null.
	 */
	private static XMLReader ctxtReader = null;
	/**
	 * Element name of the definition node, reused by toString as the opening and closing tag.
	 */
	private String tagName = null;

	/**
	 * Context的构造方法。
	 */
	public Context() {
	}

	/**
	 * Context的构造方法。
	 */
	public Context(String name) {
		this.name = name;
	}

	/**
	 * 增加孩子节点。
	 */
	public void addChild(Context aContext) {
		// The child list is created on first use with room for ten entries.
		if (childrens == null)
			childrens = new Vector(10);

		childrens.addElement(aContext);
		// The child's parent link is set here, so the tree stays consistent in both directions.
		aContext.setParent(this);
	}

	/**
	 * 增加Context。
	 */
	public void addContext(Context aContext) {
		if (childrens == null)
			childrens = new Vector(10);

		childrens.addElement(aContext);
		aContext.setParent(this);

	}

	/**
	 * 在KeyedDataCollection中增加新的DataElement变量。
	 */
	public void addElement(DataElement element)
			throws CTEObjectExistException, CTEInvalidParameterException {
		getKeyedCollection().addElement(element);
	}

	/**
	 * Only services and keyed collections may be added; a service is appended to the service list,
	 * while a keyed collection replaces the current data collection rather than merging with it.
	 */
	public void addElement(PersistentObject element) throws CTEException {
		if (element instanceof Service)
			addService((Service) element);
		else if (element instanceof KeyedCollection)
			setKeyedCollection((KeyedCollection) element);
		else
			throw new CTEException("Exception in initialize context: you can't add "
							 + element.getName()
							 + " of class type: "
							 + element.getClass()
							 + " to Context!" + " Please check the ini file "
							 + Configs.getIniFileName()
							 + " of tags.services and tags.formats!");
	}

	/**
	 * 
	 * 向Context中增加服务。
	 */
	private void addService(Service service) {
		if (services == null)
			services = new Vector();
		services.addElement(service);
	}

	/**
	 * 将本Context Chain到指定的Context下，作为其孩子节点。
	 */
	public void chainTo(Context aContext) throws CTEInvalidRequestException {
		// The root cannot be chained under another context, and a context with a parent cannot be
		// chained twice.
		if (isRoot()) {
			throw new CTEInvalidRequestException("Context " + getName()
					+ " is the root context."
					+ " Can not be chained to another context.");
		}

		if (getParent() != null) {
			throw new CTEInvalidRequestException("Context " + getName()
					+ " already in this context hierarchy."
					+ " Can not be chained again.");
		}

		// Locks on the class so concurrent chainings of different contexts do not modify the
		// shared tree at the same time.
		synchronized (Context.class) {
			aContext.addChild(this);
			setParent(aContext);
		}
	}

	/**
	 * Depth-first search that checks this context first, then each child subtree in order, and
	 * returns the first match or null.
	 */
	public Context getChildContextNamed(String name) {
		if (this.name.equals(name))
			return this;

		if (this.childrens != null) {

			for (int i = 0; i < childrens.size(); i++) {

				Context aContext = (Context) childrens.elementAt(i);

				Context context = aContext.getChildContextNamed(name);
				if (context != null)
					return context;
			}
			return null;
		} else
			return null;
	}

	/**
	 * 返回Context的Children。
	 */
	public Vector getChildren() {
		return this.childrens;
	}

	/**
	 * Depth-first search over the descendants of the given context only, so the starting context
	 * itself is never matched.
	 */
	private Context getContextNamed(Context context, String targetName)
			throws CTEObjectNotFoundException {

		if (context.childrens == null || context.childrens.size() == 0)
			return null;

		for (int i = 0; i < context.childrens.size(); i++) {

			Context child = (Context) (context.childrens.elementAt(i));

			if (child.getName().equals(targetName))
				return child;

			Context childCtx = getContextNamed(child, targetName);

			if (childCtx != null)
				return childCtx;

		}

		return null;

	}

	/**
	 * 按照名字在Context树中查找到相应的Context
	 */
	public static Context getContextNamed(String name)
			throws CTEObjectNotFoundException {

		// The root is checked by name here because the helper it calls only examines descendants.
		Context context = getRoot();
		if (context == null)
			return null;

		if (context.getName().equals(name))
			return context;
		else
			return context.getContextNamed(context, name);
	}

	/**
	 * 返回root Context中的CSServer。
	 */
	public static CSServer getCSServer() {

		// Only the root's own services are scanned, and the first CSServer found is returned.
		Vector services;
		Service service;

		if (getRoot() == null)
			return null;

		services = getRoot().getServices();
		if (services == null)
			return null;

		for (int i = 0; i < services.size(); i++) {
			service = (Service) services.elementAt(i);

			if (service instanceof CSServer)
				return (CSServer) service;
		}
		return null;
	}

	/**
	 * 根据参数名返回Context内相应的DataElement。
	 */
	public DataElement getElementAt(String name)
			throws CTEObjectNotFoundException {

		KeyedCollection keyedCollection;

		try {
			// The name is looked up in this context's own collection first; on a not-found
			// exception the search moves to the parent, and the exception is rethrown only once
			// the top of the chain is reached.
			keyedCollection = getKeyedDataCollection();

			return keyedCollection.getElementAt(name);

		} catch (CTEObjectNotFoundException e) {
			Context parentContext = getParent();
			if (parentContext != null)
				return parentContext.getElementAt(name);
			else
				throw e;

		}

	}

	/**
	 * 返回该Context以管理的KeyedCollection。
	 */
	public KeyedCollection getKeyedCollection() {
		return this.dataCollection;
	}

	/**
	 * 返回该Context以管理的KeyedCollection。
	 */
	public KeyedCollection getKeyedDataCollection() {
		return this.dataCollection;
	}

	/**
	 * 返回Context的名字
	 * 
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * 在DOM树中通过DOM节点getNamedItem(name)返回节点属性的值。
	 */
	public String getNodeAttributeValue(Node aNode, String attrName) {
		try {
			// A missing attribute makes getNamedItem return null, and the resulting exception is
			// turned into a null result here.
			return aNode.getAttributes().getNamedItem(attrName).getNodeValue();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 返回Context的父节点。
	 */
	public Context getParent() {
		return this.parent;
	}

	/**
	 * 返回Context树的root。
	 */
	public static Context getRoot() {
		return rootContext;
	}

	/**
	 * 返回相应alias的Service。
	 */
	public Service getService(String name) throws CTEObjectNotFoundException {

		// Services are matched by alias, searching this context first and then each ancestor in
		// turn; the nearest match wins.
		Service service;

		if (services != null) {

			for (int i = 0; i < services.size(); i++) {
				service = (Service) services.elementAt(i);

				if (service.getAlias().equals(name))
					return service;
			}
		}

		if (getParent() != null) {

			return getParent().getService(name);

		} else
			throw new CTEObjectNotFoundException("Service " + name
					+ " not found!");
	}

	/**
	 * 返回所有的Service。
	 */
	public Vector getServices() {
		return services;
	}

	/**
	 * 根据参数名返回相应DataElement的值。
	 */
	public Object getValueAt(String name) throws CTEObjectNotFoundException {
		// Uses the same parent-chain lookup as getElementAt, so a name not defined locally may
		// resolve in an ancestor.
		return getElementAt(name).getValue();
	}

	/**
	 * 返回被设置的Context XMLReader（该XMLReader为从DMS定义文件或self defined 管理Context的输入设备）
	 */
	public static XMLReader getXMLReader() throws CTEException {
		if (ctxtReader == null)
			throw new CTEException("system status", "Context.getXMLReader()",
					"CTE Not initialized!");
		return ctxtReader;
	}

	/**
	 * persistentFrom方法为所有applogic中的子类提供了初始化能力。
	 */
	public Object persistentFrom(Node aNode) throws CTEException {

		try {

			// The tag name, id, parent and type attributes are read before any chaining so later
			// steps and toString can use them.
			this.tagName = aNode.getNodeName();

			String id = getNodeAttributeValue(aNode, "id");
			setName(id);

			parentCtxName = getNodeAttributeValue(aNode, "parent");
			type = getNodeAttributeValue(aNode, "type");

			// A parent attribute of "null" or "nil" is treated as no parent.
			if (parentCtxName != null && !parentCtxName.equals("null")
					&& !parentCtxName.equals("nil")) {

				Context context = null;

				try {
					// A failed lookup is ignored so the parent can instead be read from the
					// definitions below.
					context = Context.getContextNamed(parentCtxName);
				}catch (Exception e) {
				}

				if (context == null) {
					// The parent is read with the same action-flow prefix as this node; for
					// example flow "pay" and parent "base" gives readObject("pay-base"), and no
					// flow gives plain "base".
					String operName = getXMLReader().getActionFlowName(aNode);
					if (operName != null && operName.trim().length() != 0) {
						operName = operName + "-";
					} else {
						operName = "";
					}
					context = (Context) Context
							.readObject(operName + parentCtxName);

				}
				this.chainTo(context);

			}

			// The first context built while no root exists becomes the root.
			if (Context.getRoot() == null)
				setRoot(this);

			return this;

		} catch (CTEException e) {
			throw e;
		} catch (Exception e) {
			throw new CTEException(
					"Catch Exception in Context.persistentFrom(Node),Exception:"
							+ e.getMessage());
		}
	}

	/**
	 * 判断是否Chain到该Context树上。
	 */
	public boolean isChained() {
		if (this.getParent() != null)
			return true;
		else
			return false;
	}

	/**
	 * 判断是否为Context树的root。
	 */
	public boolean isRoot() {

		if (Context.getRoot() != null) {

			if (this == Context.getRoot())
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * 关闭一个Context；在该方法中会先关闭所有孩子Context，再将本Context
	 * 从Context树上摘除，并终止Context中的Service。
	 */
	public void prune() {

		Context aContext;
		Service aService = null;

		try {

			if (childrens != null) {

				// each pruned child unchains itself and leaves this list
				int i = 0;
				// The index is not advanced because each successful prune removes the child from
				// this list, so the next child moves to position 0.
				while (i < childrens.size()) {

					try {

						aContext = (Context) childrens.elementAt(i);

						aContext.prune();

					} catch (Exception ee) {
					}

				}
			}

			// Runs after the children are pruned, because unchain refuses to detach a context that
			// still has children.
			unchain();

			if (services != null) {

				// A failure to terminate one service is logged and the loop moves on to the
				// remaining services.
				for (int i = 0; i < services.size(); i++) {
					try {
						aService = (Service) services.elementAt(i);
						aService.terminate();
					} catch (Exception ee) {

						System.err
								.println("in Context.prune(),terminate serivce "
										+ aService.getAlias()
										+ " in context " + getName()
										+ ",exception:"
										+ CTEConstance.getThrowableStackMsg(ee));
						ee.printStackTrace(System.err);
					}
				}
			}

		} catch (Exception e) {
			System.err.println("in Context.prune(),prune exception in context "
					+ getName() + ":" + CTEConstance.getThrowableStackMsg(e));

			e.printStackTrace(System.err);

		}

	}

	/**
	 * 根据XMLReader的NodeTree，创建相应的Context。
	 */
	public static Context readObject(String name) throws CTEException {

		long l = System.currentTimeMillis();
		// The elapsed build time in milliseconds is passed to the trace log.
		Context o = (Context) ctxtReader.readObject(name);
		Trace.trace(true, "", "L", "T", "", "#####:"
				+ (System.currentTimeMillis() - l));
		return o;
	}

	/**
	 * 在context中删除变量elementName
	 * 
	 * @throws CTEException
	 * @throws CTEObjectNotFoundException
	 * @throws CTEObjectExistException
	 * 
	 */
	public void removeAt(String elementName)
			throws CTEObjectExistException, CTEObjectNotFoundException,
			CTEException {
		getKeyedCollection().removeElementAt(elementName);
	}

	/**
	 * 
	 * 删除孩子节点。
	 */
	public void removeChild(Context child) {
		childrens.removeElement(child);
	}

	/**
	 * 终止本Context中定义的所有服务，并清空服务列表。
	 */
	private void removeServices() throws CTEException {

		if (services == null)
			return;
		Service service;
		// If one terminate throws, the loop stops and the later services and the list are left in
		// place.
		for (int i = 0; i < services.size(); i++) {
			service = (Service) services.elementAt(i);
			service.terminate();
		}
		services.removeAllElements();
		services = null;
	}

	/**
	 * 重置Context
	 * 
	 * @throws CTEException
	 */
	public static void reset() throws CTEException {

		// Terminates services across the whole tree before the root and reader are cleared; the
		// context objects themselves are not unchained.
		if (getRoot() != null)
			getRoot().terminateServices();

		rootContext = null;
		ctxtReader = null;
		MultiChannelSessionManager.reset();
	}

	/**
	 * 
	 * 设置Context以管理的KeyedCollection
	 */
	public void setKeyedCollection(KeyedCollection dataCollection) {
		this.dataCollection = dataCollection;
	}

	/**
	 * 设置Context的名字
	 * 
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 设置Context父节点
	 */
	public void setParent(Context context) {
		this.parent = context;
	}

	/**
	 * 设置root
	 * 
	 * @param context
	 */
	public void setRoot(Context context) {
		// Writes the static field, so calling this on any instance changes the root for all
		// contexts.
		this.rootContext = context;
	}

	/**
	 * 根据参数名和值，设置相应的DataElement的值。
	 */
	public void setValueAt(String name, Object value)
			throws CTEObjectNotFoundException, CTEBizRuleException {

		DataElement element;

		// The element may belong to an ancestor, in which case the ancestor's value is changed.
		element = getElementAt(name);
		element.setValue(value);
	}

	/**
	 * 设置Context XMLReader
	 * 
	 */
	public static void setXMLReader(XMLReader aReader) {
		ctxtReader = aReader;
	}

	/**
	 * 结束本Context及其孩子Context的服务。
	 * 
	 * @throws CTEException
	 */
	public void terminateServices() throws CTEException {

		Context context;

		Vector vector = getChildren();

		if (vector != null) {

			// Children are handled first, depth-first, so a context's own services stop only after
			// all of its descendants' services.
			for (int i = 0; i < vector.size(); i++) {
				context = (Context) vector.elementAt(i);
				context.terminateServices();
			}
		}

		removeServices();
	}

	/**
	 * 服务相关信息的文本描述。
	 */
	public String toString() {
		String tmp;
		// Produces the same element shape the reader parses: the tag with id, parent and type
		// attributes, then refKColl and refService children.
		tmp = "<" + tagName + " id=\"" + getName() + "\"";
		if (parentCtxName != null)
			tmp += " parent=\"" + parentCtxName + "\"";

		if (type != null)
			tmp += " type=\"" + type + "\"";
		tmp += ">\n";
		if (getKeyedDataCollection() != null)
			tmp += "\t<refKColl refId=\""
					+ getKeyedDataCollection().getName() + "\"/>\n";
		if (services != null) {
			for (int i = 0; i < services.size(); i++) {
				Service service = (Service) services.elementAt(i);
				tmp += "\t<refService refId=\"" + service.getID() + "\"" 
						+ " alias=\"" + service.getAlias() + "\"/>\n";
			}
		}
		tmp += "</" + tagName + ">\n";
		return tmp;
	}

	/**
	 * 将该context从context树上摘除。该context有孩子节点时不能摘除。
	 */
	public void unchain() throws CTEInvalidRequestException {
		
		// The format table is dropped before the children check, so it is cleared even when
		// unchain then throws.
		setFormats(null);
		
		if (getChildren() != null && getChildren().size() != 0) {
			throw new CTEInvalidRequestException("Can not unchain context "
					+ getName() + " from the context hierarchy."
					+ " It have children.");
		}

		if (this.getParent() != null) {
			getParent().removeChild(this);
			setParent(null);
		}

		// A detached root also clears the shared root reference.
		if (isRoot())
			setRoot(null);
	}

	/**
	 * 根据name 取出KeyedCollection中的值。 在输入的name 中可用分隔符“.”，例如a.b.c，
	 * 则返回KeyedCollection中的a下的元素b下的c的值
	 * 
	 * @param name
	 * @return DataElement
	 * @throws CTEObjectNotFoundException
	 */
	public DataElement getElementExt(String name)
			throws CTEObjectNotFoundException {
		try {
			// The full name is tried first through the parent chain; the dotted form is handled
			// only when that lookup fails.
			return this.getElementAt(name);
		} catch (CTEObjectNotFoundException e) {

			// Splits at the first dot; for "a.b.c" the head is "a" and the rest "b.c".
			int idx = name.indexOf(".");

			if (idx == -1) {
				return this.getKeyedCollection().getElementExt(name);
			} else {
				String tmpName = name.substring(0, idx);
				String nextName = name.substring(idx + 1);

				DataElement tmpD = null;
				try {
					tmpD = (DataElement) this.getElementAt(tmpName);
				} catch (Exception ee) {

				}

				// When the head is not found anywhere in the chain, a container is created for it
				// in this context: "a.0.c" makes an IndexedCollection because "0" parses as an
				// integer, while "a.b.c" and "a.b" make a KeyedCollection.
				if (tmpD == null) {
					int iidx = nextName.indexOf(".");
					if (iidx == -1) {
						tmpD = new KeyedCollection();
					} else {
						String index = nextName.substring(0, iidx);
						try {
							Integer.parseInt(index);
							tmpD = new IndexedCollection();
						} catch (Exception eex) {
							tmpD = new KeyedCollection();
						}
					}
					tmpD.setName(tmpName);
					try {
						this.addElement(tmpD);
					} catch (Exception ee) {
						System.out.println("FATAError:add Element " + name
								+ " fail!");
					}
				}
				// The remaining path is resolved by the container, which must be a compounded
				// element.
				return ((CompoundedElement) tmpD).getElementExt(nextName);
			}
		}
	}

	public String getParentCtxName() {
		return parentCtxName;
	}

	/**
	 * 沿父节点链向上查找，将直接挂在context下的那一级节点从context上摘除。
	 * 
	 * @param context
	 */
	public void unchain(com.obmerex.cte.base.Context context)
			throws CTEInvalidRequestException, CTEObjectNotFoundException {

		// Walks up from this context to find the ancestor sitting directly under the given context
		// and detaches that ancestor; for chain C to B to A, calling unchain(A) on C removes B
		// from A, and nothing happens if A is not an ancestor.
		if (context == null || context == this)
			return;
		Context pCtx = this;

		while (pCtx != null) {
			if (pCtx.getParent() != null && pCtx.getParent() == context) {

				context.removeChild(pCtx);
				pCtx.setParent(null);

				if (pCtx.isRoot())
					pCtx.setRoot(null);
				return;
			}
			pCtx = pCtx.getParent();
		}
	}
	public void close() throws CTEObjectNotFoundException,
		CTEInvalidRequestException {
		// If unchain fails because children remain, prune is still run, and prune removes the
		// children before unchaining this context.
		try {
			this.unchain();
			this.prune();
		} catch (Exception ee) {
			this.prune();
		}
	}
	/**
	 * Format elements keyed by name; getFormat returns null for an unknown name.
	 */
	private Hashtable packers = new Hashtable();
	public FormatElement getFormat(String name) {
		return (FormatElement) packers.get(name);

	}
	
	public void setFormats(Hashtable hashtable) {
		this.packers=hashtable;
	}
	/**
	 * Checks this context and then each ancestor, returning the nearest one whose type equals the
	 * given name.
	 */
	public Context getContextByType(String aTypeName) {
		if (aTypeName == null)
			return null;

		if (aTypeName.equals(this.getType()))
			return this;

		if (getParent() != null) {
			return getParent().getContextByType(aTypeName);
		} else {
			return null;
		}
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Collects matching services from this context first and then from all ancestors, nearest
	 * first.
	 */
	public Vector getServicesByType(String aServiceType)
			throws CTEObjectNotFoundException {

		Vector v = new Vector(1);

		/* search services */
		if (this.getServices() != null && !this.getServices().isEmpty()) {

			Service srv;

			for (int i = 0; i < this.getServices().size(); i++) {
				srv = (Service) this.getServices().elementAt(i);
				if (srv.getType() != null && srv.getType().equals(aServiceType))
					v.add(srv);
			}
		}

		if (this.getParent() != null) {

			Vector vp = null;
			try {
				// A parent chain with no match is not an error here, since this context's own
				// matches may still fill the result.
				vp = getParent().getServicesByType(aServiceType);
			} catch (CTEObjectNotFoundException e) {
			}

			if (vp != null && !vp.isEmpty()) {
				for (int k = 0; k < vp.size(); k++) {
					v.add(vp.elementAt(k));
				}
			}
		}

		// The not-found exception is thrown only when neither this context nor any ancestor has a
		// service of the type.
		if (v.isEmpty())
			throw new CTEObjectNotFoundException("Service of type "
					+ aServiceType + " not found in the context chain.");
		else
			return v;
	}

	/**
	 * Get Service by type.
	 * 
	 * @param aServiceType
	 *                 the given type.
	 * @return the service.
	 * @throws CTEObjectNotFoundException
	 *                   exception.
	 */
	public Service getServiceByType(String aServiceType)
			throws CTEObjectNotFoundException {

		/* search services */
		if (this.getServices() != null && !this.getServices().isEmpty()) {

			// Returns the first service of the type in this context, otherwise delegates to the
			// parent, throwing at the top of the chain.
			Service srv;

			for (int i = 0; i < this.getServices().size(); i++) {
				srv = (Service) this.getServices().elementAt(i);
				if (srv.getType() != null && srv.getType().equals(aServiceType))
					return srv;
			}
		}

		if (this.getParent() != null) {

			return getParent().getServiceByType(aServiceType);

		} else {
			throw new CTEObjectNotFoundException("Service of type "
					+ aServiceType + " not found in the context chain.");
		}

	}
	/**
	 * Full requested name, including any prefix, that the reader used to produce this context; the
	 * reader derives a parent's prefix from it.
	 */
	private String origName =null;
	public void setOrigName(String origName1) {
		this.origName = origName1;
	}
	public String getOrigName() {
		return this.origName ;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {

		try {
			// The copy gets a cloned data collection and cloned services, but no parent, children
			// or formats; the caller must chain it.
			Context cpCtx = new Context();
			cpCtx.setName(this.getName());
			cpCtx.setKeyedCollection((KeyedCollection) this
					.getKeyedDataCollection().clone());
			Vector v = getServices();
			if (v != null && !v.isEmpty()) {
				for (int i = 0; i < v.size(); i++) {
					Service svr = (Service) v.elementAt(i);
					cpCtx.addElement(svr.cloneService());
				}
			}
			cpCtx.tagName = this.tagName ;
			cpCtx.type = this.type ;
			cpCtx.parentCtxName = this.parentCtxName ;
			cpCtx.origName = this.origName;
			return (Object) cpCtx;
		} catch (CloneNotSupportedException e) {
			throw e;
		} catch (Exception e) {
			throw new CloneNotSupportedException(e.getMessage());
		}
	}
}
