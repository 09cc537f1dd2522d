/*
 * Encrypts and decrypts strings with DES using the key text in des_key, carrying the ciphertext as
 * text through Base64Utils. decryptDES reverses encryptDES only when both run with the same key
 * and the same platform default charset, since getBytes and new String depend on that charset.
 */
package com.branolor.woxiao.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

 public class DesUtils
 {
	 private static String des_key = "CHANGEME";
	 
	 /// <summary>
	 /// 加密数据
	 /// </summary>
	 /// <param name="encryptString">待加密的明文</param>
	 public static String encryptDES(String encryptString)throws Exception
	 {
		 SecureRandom random = new SecureRandom();

		 // 从原始密匙数据创建一个SecretKeySpec对象
		 SecretKeySpec key = new SecretKeySpec(des_key.getBytes(), "DES");

		 // 加密对象
		 Cipher cipher = Cipher.getInstance("DES");
		 cipher.init(Cipher.ENCRYPT_MODE, key, random);
		 byte[] encryptedData =cipher.doFinal(encryptString.getBytes());

		 return Base64Utils.encode(encryptedData);
	 }

	 /// <summary>
	 /// 解密数据
	 /// </summary>
	 /// <param name="decryptString">待解密的密文</param>
	 public static String decryptDES(String decryptString)throws Exception
	 {
		 SecureRandom random = new SecureRandom();
		 byte[] byteMi = Base64Utils.decode(decryptString);

		 //创建一个SecretKeySpec对象 :用这个对象来创建一个解密对象
		 SecretKeySpec key = new SecretKeySpec(des_key.getBytes(), "DES");
		 //创建一个解密对象
		 Cipher cipher = Cipher.getInstance("DES");
		 cipher.init(Cipher.DECRYPT_MODE, key,random);

		 //用这个解密对象来对数据进行解密
		 byte[] decryptedData =cipher.doFinal(byteMi);

		 return new String(decryptedData);
	 }
 }
