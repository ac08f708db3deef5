package com.obmerex.util.pool;

/**
 * 按键存放对象的池(CTEConstance.ctxPool的类型,尚无使用者)
 */
public class KeyedObjectPool {
}
