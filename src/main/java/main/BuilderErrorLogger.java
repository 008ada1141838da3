package main;

import android.util.Log;

public final class BuilderErrorLogger {
	/**
	 * This appends to the caller's builder, which is changed. The parts are joined without
	 * separators.
	 */
	public static void appendAndLogError(StringBuilder builder, String logProduct, String errMsg, Exception e,
			String logTag) {
		builder.append(logProduct).append(errMsg).append(e);
		Log.e(logTag, builder.toString());
	}

	/**
	 * The form without an exception: the parts are appended to the caller's builder and logged.
	 */
	public static void appendAndLogError(StringBuilder builder, String logProduct, String errMsg, String logTag) {
		builder.append(logProduct).append(errMsg);
		Log.e(logTag, builder.toString());
	}
}
