package com.obmerex.cte.services.dsr.data;

/**
 * 固定长度字符串类型
 */

public class DsrStaticStrType extends DsrDataElementType {

}
