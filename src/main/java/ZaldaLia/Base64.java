package ZaldaLia;

/** RFC 4648 Base64; line breaks in the text are skipped. */
public class Base64 {

	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
