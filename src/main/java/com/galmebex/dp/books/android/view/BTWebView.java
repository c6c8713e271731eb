/*
 * Selects text in a WebView through a page script. A touch records its position in page pixels,
 * and a long press asks the script to select at that position. The script then calls back through
 * TextSelectionJavascriptInterface on the UI thread to start or end selection mode and to report
 * the range and text. The two handles sit in a MyAbsoluteLayout drag layer. Each handle has its
 * own DragController, which reports back through the DragListener methods. Ending selection mode
 * hides the layer, dismisses the menu, clears the stored text and clears the page's selection.
 */
package com.galmebex.dp.books.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.galmebex.dp.books.android.view.drag.DragController;
import com.galmebex.dp.books.android.view.drag.DragListener;
import com.galmebex.dp.books.android.view.drag.DragSource;
import com.galmebex.dp.books.android.view.drag.MyAbsoluteLayout;
import com.galmebex.dp.books.android.view.quick.QuickAction;

/**
 * A WebView whose text can be selected: a long press starts selection mode in the page script
 * (android.selection.js), two handles in a drag layer adjust the selection, and a QuickAction menu
 * is shown at it. Subclasses place the handles and build the menu through the hooks below.
 */
public class BTWebView extends WebView implements TextSelectionJavascriptInterfaceListener, View.OnTouchListener,
		View.OnLongClickListener, QuickAction.OnDismissListener, DragListener {
	private static final String TAG = "BTWebView";

	protected Context ctx;
	/**
	 * Registered under its interface name in setup, so the page script can reach it as a global.
	 */
	protected TextSelectionJavascriptInterface textSelectionJSInterface;
	/**
	 * Starts as an empty Region.
	 */
	protected Region lastSelectedRegion;
	protected Rect mSelectionBounds;
	protected ImageView mStartSelectionHandle, mEndSelectionHandle;
	protected MyAbsoluteLayout mSelectionDragLayer;
	/** 0 = start handle, 1 = end handle. */
	protected int mLastTouchedSelectionHandle = -1;
	protected String selectedRange = "", selectedText = "";
	/**
	 * Reset to false by onDismiss whenever the menu closes.
	 */
	protected boolean contextMenuVisible = false;
	protected QuickAction mContextMenu;
	/** The last touch, in the page's CSS pixels. */
	public float mLastTouchX, mLastTouchY;

	private boolean inSelectionMode = false;

	public BTWebView(Context context) {
		super(context);
		ctx = context;
		setup(context);
	}

	public BTWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		setup(context);
	}

	public BTWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
		setup(context);
	}

	protected void setup(Context context) {
		setOnLongClickListener(this);
		setOnTouchListener(this);
		getSettings().setJavaScriptEnabled(true);
		textSelectionJSInterface = new TextSelectionJavascriptInterface(context, this);
		// The interface must be added before a page loads, or that page's script cannot see it.
		addJavascriptInterface(textSelectionJSInterface, textSelectionJSInterface.getInterfaceName());
		createSelectionLayer(context);
		lastSelectedRegion = new Region();
	}

	protected void createSelectionLayer(Context context) {
		mSelectionDragLayer = new MyAbsoluteLayout(context);
		mSelectionDragLayer.setLayoutParams(new MyAbsoluteLayout.LayoutParams(0, 0, 0, 0));
		mSelectionDragLayer.setVisibility(View.GONE);
		// 24 dp in pixels, so the handles measure 48 by 48 on a density of 2.0.
		int size = (int) getDensityDependentValue(24, context);
		// The start handle is added first, so it is child 0 of the layer and the end handle is
		// child 1.
		mStartSelectionHandle = createHandle(context, size, 0);
		mEndSelectionHandle = createHandle(context, size, 1);
		addView(mSelectionDragLayer);
	}

	private ImageView createHandle(Context context, int size, final int which) {
		ImageView handle = new ImageView(context);
		handle.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
		// A separate controller per handle, because each controller keeps the last touch position
		// of its own drag.
		final DragController dragger = new DragController(this);
		handle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Recorded before the touch is forwarded, so drag callbacks can tell which handle
				// moved.
				mLastTouchedSelectionHandle = which;
				return dragger.onTouch(v, event);
			}
		});
		mSelectionDragLayer.addView(handle, new MyAbsoluteLayout.LayoutParams(size, size, 0, 0));
		return handle;
	}

	public boolean isInSelectionMode() {
		return inSelectionMode;
	}

	protected void startSelectionMode() {
		inSelectionMode = true;
		// The layer is sized through the hook before it is shown.
		setSizeOfDragLayer();
		mSelectionDragLayer.setVisibility(View.VISIBLE);
	}

	protected void endSelectionMode() {
		inSelectionMode = false;
		mSelectionDragLayer.setVisibility(View.GONE);
		if (mContextMenu != null) mContextMenu.dismiss();
		selectedRange = "";
		selectedText = "";
		// Clears the page's own selection as well as the state kept here.
		loadUrl("javascript: android.selection.clearSelection();");
	}

	protected void drawSelectionHandles() {
		setPositionOfSelectionHandles();
		// requestLayout makes MyAbsoluteLayout read the x and y the hook has just written.
		mSelectionDragLayer.requestLayout();
	}

	/** Hook: size the drag layer. */
	protected void setSizeOfDragLayer() {
	}

	/** Hook: place the handles at mSelectionBounds. */
	protected void setPositionOfSelectionHandles() {
	}

	/** Hook: show the menu at a rectangle of this view. */
	protected void showContextMenu(Rect displayRect) {
	}

	public float getDensityIndependentValue(float val, Context ctx) {
		// Pixels to dp: 300 px at a density of 2.0 gives 150.
		return val / ctx.getResources().getDisplayMetrics().density;
	}

	public float getDensityDependentValue(float val, Context ctx) {
		return val * ctx.getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Worked example: with getScale() at 3.0 and a density of 2.0, scale is 1.5, and a touch
		// at x 600 px becomes 300 dp, then 200 page pixels.
		float scale = getDensityIndependentValue(getScale(), ctx);
		mLastTouchX = getDensityIndependentValue(event.getX(), ctx) / scale;
		mLastTouchY = getDensityIndependentValue(event.getY(), ctx) / scale;
		// Returning false lets the WebView handle the touch as usual, long-press detection
		// included.
		return false;
	}

	/** A long press selects the word under the last touch. */
	@Override
	public boolean onLongClick(View v) {
		loadUrl(String.format("javascript: android.selection.longTouch(%f, %f);", mLastTouchX, mLastTouchY));
		// Returning true consumes the long press, so the default long-click handling does not run.
		return true;
	}

	@Override
	public void onDismiss() {
		contextMenuVisible = false;
	}

	@Override
	public void tsjiStartSelectionMode() {
		startSelectionMode();
	}

	@Override
	public void tsjiEndSelectionMode() {
		endSelectionMode();
	}

	@Override
	public void tsjiSelectionChanged(String range, String text, String handleBounds, String menuBounds) {
		// Only the range and the text are kept, both of which endSelectionMode clears.
		selectedRange = range;
		selectedText = text;
	}

	@Override
	public void tsjiSetContentWidth(float contentWidth) {
	}

	@Override
	public void tsjiJSError(String msg) {
		Log.e(TAG, "JS error: " + msg);
	}

	@Override
	public void onDragStart(DragSource dragSource, Object info, int dragAction) {
	}

	@Override
	public void onDragging(int x, int y) {
	}

	@Override
	public void onDragEnd() {
	}
}
