/*
 * Checked exception that carries a message for BytesConcat's failure cases; getMessage returns the
 * superclass message unchanged.
 */
package com.branolor.woxiao.util;

public class BytesConcatException extends Exception{
	private static final long serialVersionUID = 1L;
	public BytesConcatException(String message){
		super(message);
	}
	@Override
	public String getMessage()
	{
		return super.getMessage();
	}

}
