/*
 * Hands out 1 up to 65536 in order, then 0, then starts again at 1.
 */
package com.branolor.woxiao.protocol;

public class Sequence {
	private static int _sequenceID = 0;
	public static int getOne(){
		//简化Sequence来源
		if(_sequenceID>65535)
			_sequenceID=0;
		else {
			_sequenceID ++;
		}
		return _sequenceID;
	}
}
