/*
 * Static helpers that the screens call directly, with no shared state. They cover network and
 * orientation checks, Base64 and image conversion, resource lookups, asset reading, keyboard
 * hiding and mail intents. Each helper that can fail on input returns a fallback instead of
 * throwing: convertURLtoBase64 returns null, and readAssetContent returns "".
 */
package com.galmebex.dp.books.android.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galmebex.bookreader.security.Decrypter;
import com.galmebex.dp.books.android.manager.StringManager;
import com.galmebex.dp.books.android.util.UtilDate;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/** Helpers shared by the app's screens. */
public class PublicFunc {

	public static boolean checkNetwork(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the info is null, and the result is false.
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Only the type of the active network is checked, not whether it is connected.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isOrientationLand(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static Bitmap convertBase64toBitmap(String base64) {
		// Invalid Base64 throws IllegalArgumentException, and bytes that are not an image make
		// decodeByteArray return null.
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** Downloads an image and returns it as Base64, or null when it can't be had. */
	public static String convertURLtoBase64(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				// The whole response is buffered in memory before it is encoded.
				for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
				// DEFAULT breaks the output into lines of 76 characters, which decoders such as
				// ZaldaLia.Base64 skip.
				return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** The licence XML of a GetFETBookRight.do answer, encrypted for this device. */
	public static String decodeLicense(GlobalVariable global, BookData book, String raw) {
		// The device ID is passed as the second argument, so the result depends on the device it
		// is called on.
		return new Decrypter().decryptXRML(raw, global.getDeviceID());
	}

	public static List<String> getArray(Context context, int arrayResId) {
		// Arrays.asList gives a fixed-size list, so add or remove on it throws
		// UnsupportedOperationException.
		return Arrays.asList(context.getResources().getStringArray(arrayResId));
	}

	public static int getColor(Context context, int colorResId) {
		return context.getResources().getColor(colorResId);
	}

	public static int getImageID(Context context, String name) {
		// getIdentifier returns 0 when no drawable has that name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static String getNowDate() {
		return UtilDate.formatDateAs("yyyy/MM/dd HH:mm:ss");
	}

	/** An asset file as text, or "" when it can't be read. */
	public static String readAssetContent(Context context, String path) {
		try {
			return StringManager.readStringFromStream(context.getAssets().open(path));
		} catch (Exception e) {
			return "";
		}
	}

	public static void removeFocus(Activity activity, View view) {
		view.clearFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding needs the view's window token, so the view must be attached to a window.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Opens a mail composer for feedback on the app. */
	public static void sendEmail(Activity activity) {
		sendMail(activity, activity.getString(R.string.app_name), "");
	}

	public static void sendMail(Activity activity, String subject, String body) {
		// ACTION_SENDTO with a bare "mailto:" address limits the handlers to mail apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(intent, subject));
	}
}
