// Stand-in for the RadaeePDF library's PDFVPage (a native library not available here): the type
// that reader callbacks name.
package com.radaee.view;

public class PDFVPage {
}
