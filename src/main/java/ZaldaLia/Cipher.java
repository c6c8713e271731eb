/*
 * Decrypts data sealed with AES in CBC mode and PKCS5 padding, keyed by the SHA-256 digest of a
 * password. The constructor derives the key once, and every decrypt call reuses it. The byte-array
 * decrypt does the work, and the file variant and decryptXRML both go through it.
 */
package ZaldaLia;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the SHA-256 of the password as key. The 16-byte IV stands in front of
 * the ciphertext.
 */
public class Cipher {

	/**
	 * A 32-byte SHA-256 digest, so AES runs with a 256-bit key.
	 */
	private final SecretKeySpec key;

	public Cipher(String password) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
			key = new SecretKeySpec(hash, "AES");
		} catch (Exception e) {
			// Any failure, a null password included, comes out as an unchecked
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public byte[] decrypt(byte[] data) throws Exception {
		javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The data must be at least 16 bytes long, because its first 16 bytes are read as the IV.
		aes.init(javax.crypto.Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
		return aes.doFinal(data, 16, data.length - 16);
	}

	public byte[] decryptXRML(byte[] data) throws Exception {
		return decrypt(data);
	}

	/**
	 * The whole input file is held in memory, and the output file is opened only after decryption
	 * has succeeded, so a failed decrypt creates no output file.
	 */
	public void decrypt(String inPath, String outPath) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(inPath);
		try {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
		} finally {
			in.close();
		}
		byte[] plain = decrypt(buf.toByteArray());
		OutputStream out = new FileOutputStream(outPath);
		try {
			out.write(plain);
		} finally {
			out.close();
		}
	}
}
