package com.parse;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import bolts.Task;

/** Clears Parse's static state between tests (the members it needs are package-private). */
public class ParseTestReset {
	public static void reset() {
		Parse.destroy();
		Parse.disableLocalDatastore();
	}

	/** True while Parse still runs requests or background tasks. */
	public static boolean busy() {
		return busy(ParseRequest.NETWORK_EXECUTOR) || busy(Task.BACKGROUND_EXECUTOR);
	}

	public static boolean busy(Executor executor) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
		return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
	}
}
