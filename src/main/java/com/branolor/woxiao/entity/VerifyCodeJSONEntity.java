/*
 * Reply of the verification code request; with no setters only Gson's reflection fills it.
 */
package com.branolor.woxiao.entity;

/**
 * 验证码接口的返回。由 Gson 填充，字段名即 JSON 键名
 */
public class VerifyCodeJSONEntity {
	private int states;
	private String verifyCode;
	private String keyID;
	public int getStates() {
		return states;
	}
	public String getVerifyCode() {
		return verifyCode;
	}
	public String getKeyID() {
		return keyID;
	}
}
