/*
 * Maps the numeric character-set codes used in packets to Java charsets.
 */
package com.branolor.woxiao.protocol;

import java.nio.charset.Charset;

public class MsgFMTdeclare
{
	//字符集
	public enum MessageFormate {
		ASCII(0, "ASCII"),
		GBK(1, "GBK"),
		
		UNICODE(2, "UNICODE"),
		UTF8(3, "UTF-8");
		private int value;
		private String formateString;
		private MessageFormate(int value, String fmtStr){
			this.value = value;
			this.formateString = fmtStr;
		}
		/**
		 * Codes 0 to 3 select their constant. Any other value, including a negative one from a
		 * sign-extended byte, falls back to ASCII.
		 */
		public static MessageFormate getMessageFormate(int value){
			MessageFormate msg_FMT;
			switch (value) {
			case 0:
				msg_FMT = ASCII;
				break;
			case 1:
				msg_FMT = GBK;
				break;
			case 2:
				msg_FMT = UNICODE;
				break;
			case 3:
				msg_FMT = UTF8;
				break;
			default:
				msg_FMT = ASCII;
				break;
			}
			return msg_FMT;
		}
		public int getValue(){
			return this.value;
		}
		public String getCharsetName(){
			return this.formateString;
		}
		public Charset getCharset(){
			Charset cs;
			// If the name cannot be resolved, the JVM's default charset is returned, so callers
			// get no exception from this lookup.
			try {
				cs = Charset.forName(this.formateString);
			} catch (Exception e) {
				//返回系统默认字符集
				cs = Charset.defaultCharset();
			}
			return cs;
		}
	}

}
