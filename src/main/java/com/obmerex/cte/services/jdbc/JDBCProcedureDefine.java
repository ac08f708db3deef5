/*
 * Holds the definition of one stored-procedure call, read from a configuration element by
 * persistentFrom. The procedure name and database resource name come from the element's
 * attributes. Child elements supply ordered lists of input field names, output parameter names and
 * result-set definitions, plus a map from return values to error codes. The getters expose these
 * fields to the code that runs the call, returning the Vectors themselves.
 */
package com.obmerex.cte.services.jdbc;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 *         调用存储过程定义类
 *         主要内容有：
 *		   (1)输入的参数集合
 *		   (2)输出的参数集合
 *		   (3)输出的结果集合
 *		   (4)数据库资源名称
 *		   (5)存储过程的名称
 */
public class JDBCProcedureDefine extends Service {
  /**
   * Input field names in document order, as listed under input elements.
   */
  Vector inputs = new Vector(10);
  /**
   * Output names in document order, as listed under result elements.
   */
  Vector results = new Vector(10);
  /**
   * One ResultSetDefine per resultSet element, in document order.
   */
  Vector resultSets = new Vector(10);
  String procedureName = null;
  String dbResourceName = null;
  /**
   * Maps a procedure return value to an error code, both as trimmed strings from errorMsgTable; a
   * repeated returnValue keeps the last code.
   */
  private Hashtable errorCodeMsgTable = new Hashtable();
  /**
   * Optional errorMsgField attribute of errorMsgTable; stays null when absent, as do iCollName and
   * trxType below.
   */
  public String errorMsgField = null;
  public String iCollName = null;
  public String trxType = null;

  public JDBCProcedureDefine() {
    super();
  }

  public JDBCProcedureDefine(String aServiceName) throws IOException {
    super(aServiceName);
  }

  public String getDBResourceName() {
    return dbResourceName;
  }

  /**
   * 取执行sql执行后存储过程定义的描述信息
   *
   * @param aRetCode 执行的sql存储过程返回值
   * @return String
   */
  public String getErrorCode(String aRetCode) {
    // Returns null when the value is not listed in errorMsgTable; keys are compared as exact
    // strings, so "0" and "00" differ.
    return (String) errorCodeMsgTable.get(aRetCode);
  }

  /**
   * @return Vector
   */
  public Vector getInputs() {
    return inputs;
  }

  /**
   * @return String
   */
  public String getProcedureName() {
    return procedureName;
  }

  /**
   * @return Vector
   */
  public Vector getResults() {
    return results;
  }

  /**
   * @return Vector
   */
  public Vector getResultSets() {
    return resultSets;
  }

  /**
   * 读xml文件获得服务的定义
   *
   * @param aDOMNode
   * @return Object
   */
  public Object persistentFrom(Node aDOMNode) throws CTEException {
    super.persistentFrom(aDOMNode);
    NamedNodeMap childAttrMap = aDOMNode.getAttributes();

    // 获得procedureName 属性
    procedureName = childAttrMap.getNamedItem("procedureName").getNodeValue().trim();

    // 获得dbResource 属性
    dbResourceName = childAttrMap.getNamedItem("dbResource").getNodeValue().trim();
    // The optional attributes are read inside try blocks, so a missing one leaves its field null
    // instead of failing the parse.
    try {
      iCollName = childAttrMap.getNamedItem("iCollName").getNodeValue().trim();
    }
    catch (Exception e) {
    }
    try {
      // 交易类型
      trxType = childAttrMap.getNamedItem("trxType").getNodeValue().trim();
    }
    catch (Exception e) {
    }

    NodeList childNodes = aDOMNode.getChildNodes();
    Node nextNode = null;
    int sz = childNodes.getLength();
    // Child elements are dispatched by name, and unknown names and non-element nodes are ignored;
    // repeating a section appends to the same list or map.
    for (int k = 0; k < sz; k++) {
      nextNode = childNodes.item(k);
      if (nextNode == null || !CTEConstance.isElementNode(nextNode))
        continue;
      String nodeName = nextNode.getNodeName().trim();
      if (nodeName.equals("input")) {
        // 此处处理input
        NodeList subNodesList = nextNode.getChildNodes();
        int len = subNodesList.getLength();
        Node aNextNode;
        NamedNodeMap attrList;
        String dataName;
        for (int j = 0; j < len; j++) {
          // 获得dataArea的每个孩子节点(相当于DateArea)
          aNextNode = subNodesList.item(j);
          if (aNextNode == null || !CTEConstance.isElementNode(aNextNode))
            continue;
          // 获得孩子节点的属性表
          attrList = aNextNode.getAttributes();
          // 获得一条记录
          dataName = attrList.getNamedItem("name").getNodeValue().trim();
          inputs.addElement(dataName);
        }
      }
      else if (nodeName.equals("result")) {
        //此处处理result
        NodeList subNodesList = nextNode.getChildNodes();
        int len = subNodesList.getLength();
        Node aNextNode;
        NamedNodeMap attrList;
        String dataName;
        for (int j = 0; j < len; j++) {
          //获得dataArea的每个孩子节点(相当于DateArea)
          aNextNode = subNodesList.item(j);
          if (aNextNode == null || !CTEConstance.isElementNode(aNextNode))
            continue;
          //获得孩子节点的属性表
          attrList = aNextNode.getAttributes();
          //获得一条记录
          dataName = attrList.getNamedItem("name").getNodeValue().trim();
          results.addElement(dataName);
        }
      }
      else if (nodeName.equals("resultSet")) {
        ResultSetDefine resultSet = new ResultSetDefine();
        resultSets.addElement(resultSet);

        NamedNodeMap tmpAtrMap = nextNode.getAttributes();
        // iCollName and append are optional; append becomes true only for a case-insensitive
        // "true", and when it is absent the ResultSetDefine keeps whatever value it starts with.
        try {
          resultSet.setICollName(tmpAtrMap.getNamedItem("iCollName").getNodeValue().trim());
        }
        catch (Exception e5) {
        }
        try {
          resultSet.setIsAppend(tmpAtrMap.getNamedItem("append").getNodeValue().trim().equalsIgnoreCase("true"));
        }
        catch (Exception e6) {
        }

        
        NodeList subNodesList = nextNode.getChildNodes();
        int len = subNodesList.getLength();
        Node aNextNode;
        NamedNodeMap attrList;
        for (int j = 0; j < len; j++) {
          // 获得dataArea的每个孩子节点(相当于DateArea)
          aNextNode = subNodesList.item(j);
          if (aNextNode == null || !CTEConstance.isElementNode(aNextNode))
            continue;
          // 获得孩子节点的属性表
          attrList = aNextNode.getAttributes();
          // Column names are added in document order, and as with input each element needs a name
          // attribute.
          resultSet.addParam(attrList.getNamedItem("name").getNodeValue().trim());
        }
      }
      else if (nodeName.equals("errorMsgTable")) {
        try {
          errorMsgField = nextNode.getAttributes().getNamedItem("errorMsgField").getNodeValue().trim();
        }
        catch (Exception e3) {
        }

        NodeList subNodesList = nextNode.getChildNodes();
        int len = subNodesList.getLength();
        Node aNextNode;
        NamedNodeMap attrList;

        String retValue, errorCode;
        for (int j = 0; j < len; j++) {
          // 获得dataArea的每个孩子节点(相当于DateArea)
          aNextNode = subNodesList.item(j);
          if (aNextNode == null || !CTEConstance.isElementNode(aNextNode))
            continue;

          // 获得孩子节点的属性表
          attrList = aNextNode.getAttributes();

          // Each entry needs both attributes; for example, returnValue="1" with errorCode="E01"
          // makes getErrorCode("1") return "E01".
          retValue = attrList.getNamedItem("returnValue").getNodeValue().trim();
          errorCode = attrList.getNamedItem("errorCode").getNodeValue().trim();
          errorCodeMsgTable.put(retValue, errorCode);
        }
      }
    }
    // The parsed definition lives in this object's fields, so nothing is returned.
    return null;
  }

  /**
   * @param string
   */
  public void setDBResourceName(String string) {
    dbResourceName = string;
  }

  /**
   * @param string
   */
  public void setProcedureName(String string) {
    procedureName = string;
  }

}
