package com.galmebex.dp.books.android.global.download;

/** A book download task, known by the URL of the book's file. */
public abstract class RunnableTaskBook implements Runnable {
	private final String url;

	public RunnableTaskBook(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	@Override
	public abstract void run();
}
