package com.galmebex.bookreader.security;

import ZaldaLia.Base64;
import ZaldaLia.Cipher;
import ZaldaLia.decrypt;

public class Decrypter {

	private String xrml;

	public Decrypter() {

	}

	public boolean decrypt(String key, String encryptFilePath, String decryptFilePath) {
		boolean msg = true;
		try {
			decrypt.decryptPdf(encryptFilePath, key, decryptFilePath);
		} catch (Exception e) {
			msg = false;
			e.printStackTrace();
		}
		return msg;
	}

	public String decryptXRML(String EnXRML, String key) {

		byte[] de64 = Base64.decode(EnXRML);

		Cipher DeXRML = new Cipher(key);
		try {
			byte[] sb = DeXRML.decryptXRML(de64);
			xrml = new String(sb, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			xrml = null;
		}

		return xrml;
	}
}
