package ZaldaLia;

import java.io.IOException;

public class decrypt {

	public static void decryptPdf(String filePath,String pw,String Output)throws IOException{
		try {
			Cipher AESdecrypt = new Cipher(pw);

			AESdecrypt.decrypt(filePath, Output);

		} catch (Exception e1) {
			e1.printStackTrace();
			throw new IOException(e1);
		}
		
	}

}
