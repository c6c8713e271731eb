/*
 * Holds the title and ID of one menu entry: the title is null and actionId is 0 until their
 * setters are called.
 */
package com.galmebex.dp.books.android.view.quick;

/** One entry of a QuickAction menu. */
public class ActionItem {
	private String title;
	private int actionId;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}
}
