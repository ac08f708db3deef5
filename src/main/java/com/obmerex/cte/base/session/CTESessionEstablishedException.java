/*
 * Exception subtype telling a caller the session is already established; every constructor just
 * forwards its arguments to CTEException.
 */
package com.obmerex.cte.base.session;

import com.obmerex.cte.base.CTEException;

/**
* 说明：
* 这个类的实例用来向调用者表示会话已经建立
*/
public class CTESessionEstablishedException extends CTEException{
	public CTESessionEstablishedException(){
	}
	public CTESessionEstablishedException(String text){
		super(text);
	}
	public CTESessionEstablishedException(String title, String errLocal,
		String errMsgDesc1) {
		super(title,errLocal,errMsgDesc1);
	}
}
