// Stand-in for the RadaeePDF library's Global (a native library not available here): there is no
// native part to load, so Init only reports success.
package com.radaee.pdf;

import android.content.Context;

public class Global {
	public static boolean Init(Context context) {
		return true;
	}
}
