package com.parse;

/** Clears Parse's static state between tests (the methods it needs are package-private). */
public class ParseTestReset {
	public static void reset() {
		Parse.destroy();
		Parse.disableLocalDatastore();
	}
}
