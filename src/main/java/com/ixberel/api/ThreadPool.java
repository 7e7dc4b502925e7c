package com.ixberel.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one pool that runs the SDK's requests off the caller's thread.
 */
class ThreadPool {
	private static final ExecutorService _executor = Executors.newCachedThreadPool();

	public static void execute(Runnable runnable) {
		_executor.execute(runnable);
	}
}
