/*
 * Moves a view by the finger's movement and reports the drag to a listener. Each MOVE event adds
 * the raw change since the previous event to the view's layout x and y. The view's layout params
 * must be MyAbsoluteLayout.LayoutParams.
 */
package com.galmebex.dp.books.android.view.drag;

import android.view.MotionEvent;
import android.view.View;

/**
 * Drags a view inside a MyAbsoluteLayout with the finger, and tells its DragListener when the drag
 * starts, moves and ends.
 */
public class DragController implements View.OnTouchListener {
	private final DragListener listener;
	/**
	 * Screen position of the previous event, updated after every event.
	 */
	private float lastX, lastY;

	public DragController(DragListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams) view.getLayoutParams();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Passes the touched view as the info argument, with a null source and action 0.
				listener.onDragStart(null, view, 0);
				break;
			case MotionEvent.ACTION_MOVE:
				// Raw screen coordinates keep the change correct while the view moves under the
				// finger. Example: a down at rawX 100 and a move at rawX 112 add 12 to x. The int
				// cast drops any fraction below a pixel at each event.
				lp.x += (int) (event.getRawX() - lastX);
				lp.y += (int) (event.getRawY() - lastY);
				// Setting the params again triggers a layout pass, which places the view at the
				// new x and y.
				view.setLayoutParams(lp);
				listener.onDragging(lp.x, lp.y);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				listener.onDragEnd();
				break;
		}
		// Also set on ACTION_DOWN, so the first move is measured from the press point.
		lastX = event.getRawX();
		lastY = event.getRawY();
		// Every event is consumed, so the view keeps getting MOVE and UP for the whole gesture.
		return true;
	}
}
