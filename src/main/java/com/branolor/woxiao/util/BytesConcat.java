/*
 * Builds a fixed-size byte buffer by appending fields one after another, each padded with zeros to
 * a given width. _position marks the next free index. getBytes returns the whole backing array,
 * including any unfilled trailing zeros.
 */
package com.branolor.woxiao.util;

public class BytesConcat  {
	public enum StringAlign {left,right};
	protected byte[] dataBytes;
	private int _maxLenth = 0;
	protected int _position = 0;

	public BytesConcat(int Lengh){

		this._maxLenth=Lengh;
		dataBytes = new byte[_maxLenth];
	}
	public void Concat(byte[] bytes, int lenght){
		this.Concat(bytes,lenght,StringAlign.left);
	}
	/**
	 * Copies bytes into a zero-filled array of the field width. Left align writes from index 0 and
	 * right align from the end, so {1, 2} at width 4 becomes {1, 2, 0, 0} or {0, 0, 1, 2}. If
	 * bytes is longer than lenght, this copy throws before any space check runs.
	 */
	public void Concat(byte[] bytes, int lenght,StringAlign align){

		byte[] srcBytes = new byte[lenght];
		if (align == StringAlign.left)
		{
			System.arraycopy(bytes, 0, srcBytes, 0, bytes.length);
		}
		else
		{
			System.arraycopy(bytes, 0, srcBytes, lenght - bytes.length, bytes.length);
		}
		// throwBytesConcatException only prints a stack trace, so the copy below still runs after
		// a failed check. When space is short, System.arraycopy throws IndexOutOfBoundsException,
		// which is not caught here.
		if (_position >= _maxLenth) this.throwBytesConcatException("Space is full !");
		if (_maxLenth - _position < srcBytes.length) this.throwBytesConcatException("The space is not enough !");
		try {
			System.arraycopy(srcBytes, 0, dataBytes, _position, srcBytes.length);
			_position+=srcBytes.length;
		} catch (ArrayStoreException ase){
			this.throwBytesConcatException("ArrayStoreException: " + ase.getMessage());
		} catch (NullPointerException npe){
			this.throwBytesConcatException("NullPointerException: " + npe.getMessage());
		}
	}

	public byte[] getBytes(){
		return dataBytes;
	}
	public int getPosition(){
		return _position;
	}
	public int getRemainig()
	{
		return _maxLenth-_position;
	}
	private void throwBytesConcatException(String msg) {
		try {
			throw new BytesConcatException(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
