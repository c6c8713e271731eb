/*
 * Places each child at the x and y given by its own LayoutParams, measured from the layout's
 * top-left corner. onMeasure sizes the layout to the furthest right and bottom edge of any child,
 * and onLayout puts each child at its x and y with its measured size. Only the Context constructor
 * is defined, so the layout is created in code.
 */
package com.galmebex.dp.books.android.view.drag;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** A layout that places each child at the x, y of its LayoutParams. */
public class MyAbsoluteLayout extends ViewGroup {

	public MyAbsoluteLayout(Context context) {
		super(context);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int x, y;

		public LayoutParams(int width, int height, int x, int y) {
			super(width, height);
			this.x = x;
			this.y = y;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured against the layout's own specs before their sizes are read.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int width = 0, height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Example: a child at x 40 with a measured width of 48 needs a width of 88.
			width = Math.max(width, lp.x + child.getMeasuredWidth());
			height = Math.max(height, lp.y + child.getMeasuredHeight());
		}
		// resolveSize keeps the wanted size within what the parent's spec allows.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// The l and t arguments are ignored, because child positions are relative to this
			// layout.
			child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Used when a child is added without params, which places it at 0, 0 with its natural
		// size.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
}
