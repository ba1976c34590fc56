/*
 * Static hooks called by the activity, the service and the call listener; each body is empty and
 * returns at once.
 */
package com.calrazo.screenoncall;

import android.app.Activity;
import android.content.Context;

public class GA {
	static void openBase(Context context, String id) {
	}

	protected static void sendViewBase(String viewName) {
	}

	public static void onActivityStart(Activity activity) {
	}

	public static void onActivityStop(Activity activity) {
	}
}
