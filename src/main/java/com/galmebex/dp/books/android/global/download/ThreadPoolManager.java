package com.galmebex.dp.books.android.global.download;

import com.galmebex.dp.books.android.variable.BookData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs book downloads on a small pool and tells which books are queued or running. */
public class ThreadPoolManager {
	private final int coreThreads, maxThreads;
	private ExecutorService pool;
	private final Map<String, RunnableTaskBook> tasks = new ConcurrentHashMap<String, RunnableTaskBook>();

	public ThreadPoolManager(int coreThreads, int maxThreads) {
		this.coreThreads = coreThreads;
		this.maxThreads = maxThreads;
	}

	public synchronized void start() {
		if (pool == null || pool.isShutdown()) {
			pool = new ThreadPoolExecutor(coreThreads, maxThreads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		}
	}

	public void addAsyncTask(final RunnableTaskBook task) {
		tasks.put(task.getURL(), task);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} finally {
					// A task that ends without a saved book (refused licence, failed download) is
					// no longer downloading.
					tasks.remove(task.getURL(), task);
				}
			}
		});
	}

	public boolean hasTask(BookData bookData) {
		return tasks.containsKey(bookData.getUrlFile());
	}

	public void removeTask(BookData bookData) {
		tasks.remove(bookData.getUrlFile());
	}
}
