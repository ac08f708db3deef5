/*
 * Exception subtype signalling that creating a session failed; its constructors pass an optional
 * message, or a title, location and description, straight to CTEException.
 */
package com.obmerex.cte.base.session;

import com.obmerex.cte.base.CTEException;

/**
 * 说明：
 * 这个类的实例用来向调用者表示session创建进程失败
 */
public class CTECreateSessionException extends CTEException{
	public CTECreateSessionException(){
	}

	public CTECreateSessionException(String text){
		super(text);
	}
	public CTECreateSessionException(String title, String errLocal,
		String errMsgDesc1) {
		super(title,errLocal,errMsgDesc1);
	}
}
