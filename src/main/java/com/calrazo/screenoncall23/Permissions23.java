/*
 * Runtime permission helpers for Android 6.0 and later: overlay drawing is granted on a system
 * settings screen, phone state through the standard prompt, each started with a request code from
 * Constants23 so the calling activity can match the result.
 */
package com.calrazo.screenoncall23;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class Permissions23 {

	@TargetApi(Build.VERSION_CODES.M)
	public static void checkDrawOverlayPermission(Activity context) {
		// The settings screen opens only while overlays are still denied; its outcome returns to
		// the activity's onActivityResult under DRAW_REQUEST_CODE.
		if (!Settings.canDrawOverlays(context)) {
			/** if not construct intent to request permission */
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + context.getPackageName()));
			/** request permission via start activity for result */
			context.startActivityForResult(intent, Constants23.DRAW_REQUEST_CODE);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static boolean hasDrawOverlayPermission(Context context) {
		return Settings.canDrawOverlays(context);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	public static void checkPhonePermissions(Activity context) {
		// Check phone state permission
		if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED &&
			        !context.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
			
			// Reached only when the permission is missing and no rationale is due, so after a
			// denial that calls for a rationale no prompt appears.
			context.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE,}, Constants23.CALL_REQUEST_CODE);
		}
		
	}
	
}
