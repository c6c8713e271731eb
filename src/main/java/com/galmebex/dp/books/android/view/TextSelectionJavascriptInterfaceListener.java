/*
 * Callbacks a text-selection bridge calls on its host: selection mode starting and ending,
 * selection updates with rectangles as JSON text, content width, and script errors.
 */
package com.galmebex.dp.books.android.view;

public interface TextSelectionJavascriptInterfaceListener {
	void tsjiStartSelectionMode();
	
	void tsjiEndSelectionMode();
	
	void tsjiSelectionChanged (String selectedRange, String selectedText, String selectionBoundingRect, String menuItemsBoundingRect);

	void tsjiSetContentWidth(float contentWidth);
	
	void tsjiJSError (String msg);	
}
