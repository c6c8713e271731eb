// Stand-in for the RadaeePDF library's Page (a native library not available here): only the
// annotation type that reader callbacks name.
package com.radaee.pdf;

public class Page {
	public class Annotation {
	}
}
