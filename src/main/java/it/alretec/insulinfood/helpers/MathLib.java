/*
 * Rounding and MD5 hashing helpers.
 */
package it.alretec.insulinfood.helpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 
 * Libreria con alcune funzioni matematiche utilizzate dall'applicazione 
 */
public class MathLib {

	public static float roundFloat(float f,int c){
	 
		// The factor is 10^(c-1). For example, c=3 and f=1.2345 give pow 100, then
		// round(123.45)=123, which divides back to 1.23.
		float pow=Math.round(Math.pow(10, c-1));
		float rounded=Math.round(f*pow);
		rounded=rounded/pow;
					
		return rounded;
	}
	
	public static String getMd5Hash(String input){
		MessageDigest m;
		String hashtext = null;
		try {
			m = MessageDigest.getInstance("MD5");
			m.update(input.getBytes(),0,input.length());
			BigInteger i = new BigInteger(1,m.digest());
			// %032x pads the digest to 32 hex digits with leading zeros. The method returns null
			// if MD5 is unavailable.
			hashtext=String.format("%1$032x", i);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hashtext;
	}
	
}
