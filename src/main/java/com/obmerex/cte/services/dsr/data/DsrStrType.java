package com.obmerex.cte.services.dsr.data;

/**
 * 可变长度字符型
 */

public class DsrStrType extends DsrDataElementType {

}
