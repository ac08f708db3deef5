/*
 * Describes one SQL statement by its type, text, input and output field lists and an optional
 * success condition that isSucc tests against an integer result.
 */
package com.obmerex.cte.services.jdbc;

import com.obmerex.cte.base.CTEException;

import java.io.Serializable;
import java.util.Vector;

public class JDBCSQLDefine implements Serializable {
  public String sqlType = null;
  public String sqlExp = null;
  public Vector vOutput = new Vector(5);
  public Vector vInput = new Vector(5);
  public String iCollName ;

  public String succCond=null;
  public boolean isAppend=false;

  public String name=null;

 /**
  * succCond has the form "operator|number", e.g. ">=|1": the untrimmed text before the first '|'
  * is the operator and the trimmed rest is parsed as an int, so isSucc(3) gives 3 >= 1, true. A
  * null condition always passes and an unknown operator raises CTEException, while a missing '|'
  * or a non-numeric number throws a runtime exception.
  */
 public boolean isSucc(int iResult) throws CTEException {
    // succCond 格式为 "操作符|数值"
    if (succCond == null)
      return true;
    int idx = succCond.indexOf("|");
    String op = succCond.substring(0, idx);
    int result = Integer.parseInt(succCond.substring(idx + 1).trim());
    if (op.equals("==")) {
      if (result == iResult)
        return true;
        else return false;
    }
    else if (op.equals(">")) {
      if (iResult > result)
        return true;
      else
        return false;
    }
    else if (op.equals("<")) {
      if (iResult < result)
        return true;
      else
        return false;
    }
    else if (op.equals(">=")) {
      if (iResult >= result)
        return true;
        else return false;
    }
    else if (op.equals("<=")) {
      if (iResult <= result)
        return true;
        else return false;
    }
    else if (op.equals("!=")) {
      if (iResult != result)
        return true;
        else return false;
    }
    else
      throw new CTEException(
          "SQL定义可疑：参数[succCond=" + this.succCond + "]的值不能被系统解析,当前系统能解析的值为[==,>,<,>=,<=，!=]");
  }

}
