/*
 * Shows a popup window holding a row of text buttons. Entries are added one at a time, and each
 * remembers its position. A click reports the position and action ID to the item listener and then
 * closes the popup. Every dismissal, whether from a click or from elsewhere, reaches the dismiss
 * listener through onDismiss.
 */
package com.galmebex.dp.books.android.view.quick;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A popup row of text buttons shown above a rectangle of a view. */
public class QuickAction implements PopupWindow.OnDismissListener {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context context;
	private final LinearLayout row;
	private final PopupWindow window;
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		row = new LinearLayout(context);
		// 0 gives a horizontal row, and any other value gives a vertical one.
		row.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		row.setBackgroundColor(Color.DKGRAY);
		window = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setOutsideTouchable(true);
		window.setOnDismissListener(this);
	}

	public void addActionItem(final ActionItem item) {
		// Taken before the button is added, so the first entry is position 0.
		final int pos = row.getChildCount();
		TextView button = new TextView(context);
		button.setText(item.getTitle());
		button.setTextColor(Color.WHITE);
		button.setPadding(24, 16, 24, 16);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) itemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
				// Dismissing here also triggers onDismiss, and so the dismiss listener.
				window.dismiss();
			}
		});
		row.addView(button);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	/** Shows the row above rect (in the anchor's coordinates), or below it where there is no room. */
	public void show(View anchor, Rect rect) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// The row is measured first, because its height decides whether it fits above the
		// rectangle.
		row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int y = location[1] + rect.top - row.getMeasuredHeight();
		// Example: with the anchor at screen y 200, rect.top 50 and a row height of 80, y would be
		// 170. That is above the anchor, so the row goes at 200 plus rect.bottom.
		if (y < location[1]) y = location[1] + rect.bottom;
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + rect.left, y);
	}

	public void dismiss() {
		window.dismiss();
	}

	@Override
	public void onDismiss() {
		// Runs for every dismissal, including item clicks and calls to dismiss().
		if (dismissListener != null) dismissListener.onDismiss();
	}
}
