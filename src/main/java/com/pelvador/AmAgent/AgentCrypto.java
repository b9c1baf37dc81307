/*
 * Encrypts byte ranges with one DES/CBC/PKCS5Padding cipher per instance, keyed by an MD5 digest
 * of the given key bytes. Built-in defaults replace a null key or IV, and encrypt initialises with
 * them if init was never called.
 */
package com.pelvador.AmAgent;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AgentCrypto {
	
	private static final byte [] s_defSecretKey = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final byte [] s_defSecretIv = { 0, 0, 0, 0, 0, 0, 0, 0 };
	
	private Cipher mEnCipher;
	
	public AgentCrypto() {
		
	}
	
	public void init(byte [] secKey, byte [] secIv) throws GeneralSecurityException {
		
		// Only the first init builds the cipher; later calls keep it whatever key they pass.
		if (mEnCipher == null) {
			
			if (secKey == null)
				secKey = s_defSecretKey;
			
			if (secIv == null)
				secIv = s_defSecretIv;
			
			// Calculate secret key; DESKeySpec uses the first 8 bytes of the digest
			byte [] digest = calcDigest(secKey, "MD5");
			
			DESKeySpec desKeySpec = new DESKeySpec(digest);
			SecretKeyFactory sf = SecretKeyFactory.getInstance("DES");
			SecretKey sk = sf.generateSecret(desKeySpec);
			// DES in CBC mode requires an 8-byte IV.
			IvParameterSpec ivSpec = new IvParameterSpec(secIv);
			
			mEnCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			mEnCipher.init(Cipher.ENCRYPT_MODE, sk, ivSpec);
		}
	}
	
	public byte[] encrypt(byte[] data, int srcOffset, int length) {
		
		byte[] encData = null;
		
		try {
			if (mEnCipher == null)
				init(null, null);
			
			// Padding rounds the output up to a multiple of 8, so 20 input bytes give 24; any
			// GeneralSecurityException yields null.
			encData = mEnCipher.doFinal(data, srcOffset, length);
		}
		catch (GeneralSecurityException ex) {
		}
		
		return encData;
	}
	
	public static byte[] calcDigest(byte[] data, String algorithm) {
		
		byte[] digest = null;
		
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.reset();
			// Returns null when the algorithm is unavailable.
			digest = md.digest(data);
		}
		catch (Exception ex) {
		}
		
		return digest;
	}

}
