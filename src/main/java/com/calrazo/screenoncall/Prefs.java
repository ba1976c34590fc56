/*
 * Process-wide wrapper over the default shared preferences, created once with the application
 * context. Current refreshes the orientation on every call, so XY reads and writes use separate
 * keys for portrait and landscape.
 */
package com.calrazo.screenoncall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

public class Prefs {
	public static Prefs _this;
	private SharedPreferences _prefs;

	private Prefs(Context context) {
		_prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void load(Context context) {
		if (_this == null) {
			// Using the application context keeps the singleton from holding on to the first
			// caller, such as an activity or the service.
			_this = new Prefs(context.getApplicationContext());
		}
	}

	private boolean _isLandscape;

	public static Prefs Current(Context ctx) {
		if (_this == null) {
			load(ctx);
		}
		// Any orientation other than landscape selects the portrait key.
		_this._isLandscape = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		return _this;
	}

	public String XY() {
		// For example, landscape reads the "XY_LAND" key; until a drag saves a value there, no
		// position is stored.
		return _prefs.getString("XY_" + (_isLandscape ? "LAND" : "PORT"), "");
	}

	public void XY(int x, int y) {
		// commit writes synchronously, and the service calls this once per drag move.
		_prefs.edit().putString("XY_" + (_isLandscape ? "LAND" : "PORT"), String.format("%d,%d", x, y)).commit();
	}

	public boolean Enabled() {
		return _prefs.getBoolean("AppEnabled", true);
	}

	public void Enabled(boolean v) {
		_prefs.edit().putBoolean("AppEnabled", v).commit();
	}

	public boolean ShowButton() {
		return _prefs.getBoolean("ShowButton", true);
	}

	public boolean AutoOn() {
		return _prefs.getBoolean("AutoOn", true);
	}

	public boolean ShowToast() {
		return _prefs.getBoolean("ShowToast", true);
	}

}
