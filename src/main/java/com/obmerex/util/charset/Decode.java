/*
 * Returns the value unchanged, so null passes through as null.
 */
package com.obmerex.util.charset;

/**
 * 请求参数解码:容器已按请求的编码解码参数,值原样返回
 */
public class Decode {

	public static String decode(String value) {
		return value;
	}
}
