package com.melvonix.exchange.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESUtil {
	/**
	 * DES/CBC/PKCS5Padding of Base64 text; the first 8 UTF-8 bytes of key are both the key and
	 * the IV. Returns null on any failure.
	 */
	public static String decrypt(String key, String data) {
		try {
			byte[] k = new byte[8];
			System.arraycopy(key.getBytes("UTF-8"), 0, k, 0, 8);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
			return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
