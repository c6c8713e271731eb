/*
 * Extends BTWebView for the e-book reader: it turns selection reports from page JavaScript into
 * view rectangles, places two drag handles and shows a QuickAction menu whose choices go to a
 * UdnWebViewListener. tsjiSelectionChanged parses the JSON rectangles, scales them by a factor
 * chosen by API level, stores the selection, enters selection mode if needed, draws handles and
 * opens the menu. When a handle drag ends, onDragEnd maps the handle position back and sends it to
 * the page through a javascript: URL. showContextMenuForRemoving reuses the same menu with a
 * single remove item by setting isMark around the call.
 */
package com.galmebex.dp.books.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import com.galmebex.dp.books.android.reader.epub.EpubActivity;
import com.galmebex.dp.books.android.reader.epub.ReaderManager;
import com.galmebex.dp.books.android.view.drag.MyAbsoluteLayout;
import com.galmebex.dp.books.android.view.quick.ActionItem;
import com.galmebex.dp.books.android.view.quick.QuickAction;

import org.json.JSONException;
import org.json.JSONObject;

public class UdnWebView extends BTWebView {
	private static final String LOG_TAG = "UDN-S-" + UdnWebView.class.getSimpleName();

	/**
	 * onItemClick calls this directly, so it must be set before any menu item can be clicked.
	 */
	private UdnWebViewListener udnWebViewListener = null;

	public String cachedHtml;

	/**
	 * Scale for selection rectangles on API levels above 18; it stays 0 until setDensity is
	 * called, which would collapse every rectangle to a point.
	 */
	private float density;

	// true while the context menu is built for removing an existing mark
	private boolean isMark;

	public float getDensity() {
		return density;
	}

	public void setDensity(float density) {
		this.density = density;
	}

	public UdnWebView(Context context) {
		super(context);
	}

	public UdnWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UdnWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setUdnWebViewListener(UdnWebViewListener udnWebViewListener) {
		this.udnWebViewListener = udnWebViewListener;
	}


	/**
	 * The selection menu offers underline, highlight and note (ids 1 to 3); the removal menu
	 * offers only onMarkSelectionAsNone (id 4).
	 */
	public interface UdnWebViewListener {
		void onMarkSelectionAsUnderlined();

		void onMarkSelectionAsHighlighted();

		void onMarkSelectionWithNote(String selectedText);

		void onMarkSelectionAsNone();

		void onMarkSelectionAsTTS();

		void onMarkSelectionAsWiki();
	}


	/**
	 * Makes the handle drag layer as large as the document size ReaderManager calculates,
	 * replacing its previous height and width.
	 */
	protected void setSizeOfDragLayer() {
		ViewGroup.LayoutParams vLayoutParams = mSelectionDragLayer.getLayoutParams();
		vLayoutParams.height = ReaderManager.getInstance().calculateHeightDocument();
		vLayoutParams.width = ReaderManager.getInstance().calculateWidthDocument();
		mSelectionDragLayer.setLayoutParams(vLayoutParams);
	}

	@Override
	protected void setup(Context context) {
		// Registers this view as its own long-click and touch listener and enables JavaScript,
		// which both the selection bridge and the javascript: URLs in onDragEnd rely on.
		this.setOnLongClickListener(this);
		this.setOnTouchListener(this);
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.textSelectionJSInterface = new TextSelectionJavascriptInterface(context, this);

		// Exposes the bridge to page scripts under the name the bridge itself reports.
		this.addJavascriptInterface(this.textSelectionJSInterface,
				this.textSelectionJSInterface.getInterfaceName());



		this.createSelectionLayer(context);

		// An empty region keeps lastSelectedRegion non-null from the start.
		Region reg = new Region();
		reg.setEmpty();
		this.lastSelectedRegion = reg;
	}

	/**
	 * Start handle goes at the selection's top-left, moved 26*density left and 20*density down. End handle
	 * goes at its bottom-right, moved 12*density left and 20*density down. Both are clamped to 0 to stay
	 * inside the layer, e.g. left 10 with density 2 gives 10-52 = -42, then 0.
	 */
	protected void setPositionOfSelectionHandles() {
		// Nothing moves until a selection has been reported through tsjiSelectionChanged.
		if (mSelectionBounds != null) {
			Log.d("FOOBAR selection t,r,b,l ", String.format("%d,%d,%d,%d", mSelectionBounds.top, mSelectionBounds.right, mSelectionBounds.bottom, mSelectionBounds.left));
			Log.d("FOOBAR handle size w,h ", String.format("%d,%d", mStartSelectionHandle.getWidth(), mStartSelectionHandle.getHeight()));

			MyAbsoluteLayout.LayoutParams startParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
			startParams.x = mSelectionBounds.left;
			startParams.y = mSelectionBounds.top;
			startParams.x -= 26 * EpubActivity.density;
			startParams.y += 20 * EpubActivity.density;
			startParams.x = startParams.x < 0 ? 0 : startParams.x;
			startParams.y = startParams.y < 0 ? 0 : startParams.y;
			Log.d("FOOBAR start bar ", startParams.x + "," + startParams.y);
			mStartSelectionHandle.setLayoutParams(startParams);

			MyAbsoluteLayout.LayoutParams endParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();
			endParams.x = mSelectionBounds.right;
			endParams.y = mSelectionBounds.bottom;
			endParams.x -= 12 * EpubActivity.density;
			endParams.y += 20 * EpubActivity.density;
			endParams.x = endParams.x < 0 ? 0 : endParams.x;
			endParams.y = endParams.y < 0 ? 0 : endParams.y;
			Log.d("FOOBAR end bar ", endParams.x + "," + endParams.y);
			mEndSelectionHandle.setLayoutParams(endParams);
		}
	}

	@Override
	public void tsjiSelectionChanged (String selectedRange, String selectedText, String selectionBoundingRect, String menuItemsBoundingRect) {
		try {
			JSONObject jsonBounds = new JSONObject(selectionBoundingRect);

			float densityForViewController;
	        // At API 18 and lower the factor comes from getScale passed through
	        // getDensityIndependentValue, and each coordinate also goes through
	        // getDensityDependentValue first; above 18 the raw coordinate is just multiplied by
	        // the stored density, e.g. left 40 with density 2 gives 80.
	        if (Build.VERSION.SDK_INT <= 18) {
	        	densityForViewController = getDensityIndependentValue(getScale(), ctx);
	        } else {
	        	densityForViewController = getDensity();
	        }

			// 將JSon的資訊轉換為Rect格式。
			Rect intSelectionBounds = new Rect();
			if (Build.VERSION.SDK_INT <= 18) {
				intSelectionBounds.left   = (int)(getDensityDependentValue(jsonBounds.getInt("left"), getContext()) * (densityForViewController));
				intSelectionBounds.top    = (int)(getDensityDependentValue(jsonBounds.getInt("top"), getContext()) * (densityForViewController));
				intSelectionBounds.right  = (int)(getDensityDependentValue(jsonBounds.getInt("right"), getContext()) * (densityForViewController));
				intSelectionBounds.bottom = (int)(getDensityDependentValue(jsonBounds.getInt("bottom"), getContext()) * (densityForViewController));
			} else {
				intSelectionBounds.left   = (int)(jsonBounds.getInt("left") * (densityForViewController));
				intSelectionBounds.top    = (int)(jsonBounds.getInt("top") * (densityForViewController));
				intSelectionBounds.right  = (int)(jsonBounds.getInt("right") * (densityForViewController));
				intSelectionBounds.bottom = (int)(jsonBounds.getInt("bottom") * (densityForViewController));
			}

			// Stored for setPositionOfSelectionHandles, which does nothing while these bounds are
			// null.
			mSelectionBounds = intSelectionBounds;

			this.selectedRange = selectedRange;
			this.selectedText = selectedText;

			// 取得QuickAction的顯示位置。
			jsonBounds = new JSONObject(menuItemsBoundingRect);
			Rect rct = new Rect();
			if (Build.VERSION.SDK_INT <= 18) {
				rct.left = (int)(getDensityDependentValue(jsonBounds.getInt("left"), getContext()) * densityForViewController);
				// The menu box gets 25 extra units above and below before scaling, e.g. top 100
				// and bottom 120 become 75 and 145.
				rct.top = (int)(getDensityDependentValue(jsonBounds.getInt("top")-25, getContext()) * densityForViewController);
				rct.right = (int)(getDensityDependentValue(jsonBounds.getInt("right"), getContext()) * densityForViewController);
				rct.bottom = (int)(getDensityDependentValue(jsonBounds.getInt("bottom")+25, getContext()) * densityForViewController);
			} else {
				rct.left =  (int) (jsonBounds.getInt("left") * densityForViewController);
				rct.top =  (int) ((jsonBounds.getInt("top")-25) * densityForViewController);
				rct.right =  (int)(jsonBounds.getInt("right") * densityForViewController);
				rct.bottom =  (int)((jsonBounds.getInt("bottom")+25) * densityForViewController);
			}

			// 如果為非選取模式，則進入選取模式。
			if (!this.isInSelectionMode()) {
				this.startSelectionMode();
			}

			// 畫選取把手，並顯示QuickAction。
			this.drawSelectionHandles();
			showContextMenu(rct);
		} catch (JSONException e) {
			// If the first string fails to parse nothing changes; if only the second fails, the
			// new bounds and selection are already stored but no handles or menu are shown.
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing; only the end of a drag updates the page selection.
	 */
	public void onDragging(int newX, int newY) {}

	public void onDragEnd() {

		MyAbsoluteLayout.LayoutParams startParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
		MyAbsoluteLayout.LayoutParams endParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();

		// Unlike tsjiSelectionChanged, this always uses the getScale-based factor, whatever the
		// API level.
		float densityForViewController = getDensityIndependentValue(getScale(), ctx);

		Log.d("FOOBAR handle 1 ", String.format("\nstart x,y %d,%d\nebd x,y %d,%d",
				startParams.x, startParams.y, endParams.x, endParams.y));
		Log.d("FOOBAR scroll ", String.format("x,y %d,%d", getScrollX(), getScrollY()));

		// Subtracting the current scroll offset, then converting and dividing by the scale factor,
		// maps each handle back toward page coordinates; e.g. x 300 with scrollX 100 leaves 200
		// before conversion.
		float x1 = startParams.x - getScrollX();
		float y1 = startParams.y - getScrollY();
		float x2 = endParams.x - getScrollX();
		float y2 = endParams.y - getScrollY();

		x1 = getDensityIndependentValue(x1, ctx) / densityForViewController;
		y1 = getDensityIndependentValue(y1, ctx) / densityForViewController;
		x2 = getDensityIndependentValue(x2, ctx) / densityForViewController;
		y2 = getDensityIndependentValue(y2, ctx) / densityForViewController;


		Log.d("FOOBAR handle 2 ", String.format("\nstart x,y %f,%f\nebd x,y %f,%f",
				x1, y1, x2, y2));

		// A value of 0 sends the start handle and 1 the end handle; only the dragged handle is
		// sent, and only when both its coordinates are positive, so a handle at the top or left
		// edge sends nothing.
		if (mLastTouchedSelectionHandle == 0 && x1 > 0 && y1 > 0) {
			String saveStartString = String.format("javascript: android.selection.setStartPos(%f, %f);", x1, y1);
			this.loadUrl(saveStartString);
		}
		
		if (mLastTouchedSelectionHandle == 1 && x2 > 0 && y2 > 0) {
			String saveEndString = String.format("javascript: android.selection.setEndPos(%f, %f);", x2, y2);
			this.loadUrl(saveEndString);
		}
	}

	protected void showContextMenu(final Rect displayRect) {
		// Ignores the call while a menu is open; the flag is set when a menu is shown and cleared
		// after an item click.
		if (!contextMenuVisible) {
			// if right is not greater than left, swap them
			if (displayRect.right <= displayRect.left) {
				int tempRight = displayRect.right;
				displayRect.right = displayRect.left;
				displayRect.left = tempRight;
			}
			
			// display popup context menu relative to bounding rectangle
			mContextMenu = new QuickAction(this.getContext(), 0);
			mContextMenu.setOnDismissListener(this);            

			// isMark chooses between the three marking actions and the single remove action.
			if (!isMark) { 
				ActionItem underlineAction = new ActionItem();
				underlineAction.setTitle("劃線");
				underlineAction.setActionId(1);

				ActionItem highlightAction = new ActionItem();
				highlightAction.setTitle("螢光筆");
				highlightAction.setActionId(2);

				ActionItem noteAction = new ActionItem();
				noteAction.setTitle("筆記");
				noteAction.setActionId(3);

				mContextMenu.addActionItem(underlineAction);
				mContextMenu.addActionItem(highlightAction);

				mContextMenu.addActionItem(noteAction);

			} else {
				ActionItem noAction = new ActionItem();
				noAction.setTitle("移除劃記");
				noAction.setActionId(4);
				mContextMenu.addActionItem(noAction);
			}
			// Each click dispatches by action id, then clears the visible flag and ends selection
			// mode whatever the id was.
			mContextMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
				public void onItemClick(QuickAction source, int pos, int actionId) {
					// Do according to item ID
					if (actionId == 1) {
						Log.i("ALANALAN", "onMarkSelectionAsUnderlined");
						udnWebViewListener.onMarkSelectionAsUnderlined();
					} else if (actionId == 2) {
						udnWebViewListener.onMarkSelectionAsHighlighted();
					} else if (actionId == 3) {
						udnWebViewListener.onMarkSelectionWithNote(selectedText);
					} else if (actionId == 4) {
						udnWebViewListener.onMarkSelectionAsNone();
					} else if (actionId == 5) {
						udnWebViewListener.onMarkSelectionAsTTS();
					} else if (actionId == 6) {
						udnWebViewListener.onMarkSelectionAsWiki();
					}
					contextMenuVisible = false; 
					endSelectionMode();
				}
			});
			// Set before show so a repeated call while the menu is up is ignored.
			contextMenuVisible = true;
			mContextMenu.show(this,displayRect);
		}
	}

	/**
	 * Builds a 100-unit square around the tap, e.g. (200, 300) gives left 150, top 250, right 250,
	 * bottom 350, then scales each side as the API 18 and lower path in tsjiSelectionChanged does.
	 */
	public void showContextMenuForRemoving(float x, float y) {
		int left = (int)(x-50);
		int top = (int)(y-50);
		int right = (int)(x+50);
		int bottom = (int)(y+50);

		float densityForViewController = getDensityIndependentValue(getScale(), ctx);
		Rect displayRect = new Rect();
		displayRect.left   = (int)(getDensityDependentValue(left, getContext()) * densityForViewController);
		displayRect.top    = (int)(getDensityDependentValue(top, getContext()) * densityForViewController);
		displayRect.right  = (int)(getDensityDependentValue(right, getContext()) * densityForViewController);
		displayRect.bottom = (int)(getDensityDependentValue(bottom, getContext()) * densityForViewController);

		Log.d(LOG_TAG, displayRect.toString());

		// isMark is true only during this call, because showContextMenu reads it while building
		// items; if a menu is already visible the call does nothing and the flag is reset anyway.
		isMark = true;
		showContextMenu(displayRect);
		isMark = false;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Passes the new scroll position, not a change, to the registered callback, if any,
		// despite the callback's parameter names.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedCallback != null) {
			mOnScrollChangedCallback.onScroll(l, t);
		}
	}

	public interface OnScrollChangedCallback {
		void onScroll(int dx, int dy);

	}

	private OnScrollChangedCallback mOnScrollChangedCallback;

	public OnScrollChangedCallback getOnScrollChangedCallback() {
		return mOnScrollChangedCallback;
	}

	public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
		mOnScrollChangedCallback = onScrollChangedCallback;
	}
}
