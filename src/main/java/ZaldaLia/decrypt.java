/*
 * Decrypts a file into an output path with a password through Cipher, rethrowing any failure as
 * IOException.
 */
package ZaldaLia;

import java.io.IOException;

public class decrypt {

	public static void decryptPdf(String filePath,String pw,String outputPath)throws IOException{
		try {
			Cipher cipher = new Cipher(pw);

			cipher.decrypt(filePath, outputPath);

		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		
	}

}
