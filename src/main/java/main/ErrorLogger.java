/*
 * Logs errMsg1, errMsg2 and the exception, joined, as one error line under logTag.
 */
package main;

import android.util.Log;

public final class ErrorLogger {
	public static void logError(String errMsg1, String errMsg2, Exception e, String logTag) {
		Log.e(logTag, errMsg1 + errMsg2 + e);
	}
}
