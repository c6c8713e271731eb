/*
 * Wraps Cipher-based decryption for two cases: a file is decrypted through decrypt.decryptPdf,
 * with success reported as a boolean, and a Base64 text is decoded, decrypted and read as UTF-8,
 * giving null when the decrypt step throws.
 */
package com.galmebex.bookreader.security;

import ZaldaLia.Base64;
import ZaldaLia.Cipher;
import ZaldaLia.decrypt;

public class Decrypter {

	private String xrml;

	public Decrypter() {

	}

	public boolean decrypt(String key, String encryptFilePath, String decryptFilePath) {
		boolean decrypted = true;
		try {
			decrypt.decryptPdf(encryptFilePath, key, decryptFilePath);
		} catch (Exception e) {
			decrypted = false;
			e.printStackTrace();
		}
		return decrypted;
	}

	public String decryptXRML(String encryptedXrml, String key) {

		byte[] encrypted = Base64.decode(encryptedXrml);

		Cipher cipher = new Cipher(key);
		try {
			byte[] plain = cipher.decryptXRML(encrypted);
			xrml = new String(plain, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			xrml = null;
		}

		return xrml;
	}
}
