/*
 * Settings screen built from the prefs XML resource. On creation it broadcasts a started action
 * and wires the ShowButton switch to broadcast show or hide actions, which a running MainService
 * receives. It also shows the installed version name. On Android 6.0 and later it asks
 * Permissions23 to check overlay permission once at creation and phone permissions on every
 * resume.
 */
package com.calrazo.screenoncall;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;

import com.calrazo.screenoncall.free.R;
import com.calrazo.screenoncall23.Permissions23;

public class Main1Activity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcasts the started action as soon as the screen is created, before its preferences
        // are inflated.
        Intent intent = new Intent();
        intent.setAction("calrazo.screenoncall.STARTED");
        sendBroadcast(intent);

        addPreferencesFromResource(R.xml.prefs);

        setTitle("Screen On Call Settings");

        setEvents();
        loadVersion();

        GA.openBase(this, "UA-00000000-0");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Permissions23.checkDrawOverlayPermission(this);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on each resume, so coming back from a system permission screen triggers the
            // phone-permission check again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

               Permissions23.checkPhonePermissions(this);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        GA.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GA.onActivityStop(this);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setEvents() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // The cast assumes the ShowButton key in the XML is a switch; below API 14 this
                // wiring is skipped entirely.
                SwitchPreference hideShow = (SwitchPreference) findPreference("ShowButton");
                if (hideShow != null) {
                    hideShow.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Intent intent = new Intent();
                            if ((Boolean) newValue) {
                                intent.setAction(MainService.ACTION_SHOW);
                            } else {
                                intent.setAction(MainService.ACTION_HIDE);
                            }
                            sendBroadcast(intent);
                            return true;
                        }
                    });
                }
            }
        } catch (Throwable e) {
        }
    }

    private void loadVersion() {
        Preference pVersion = findPreference("Version");
        if (pVersion != null) {
            try {
                // Flag 0 requests only the basic package info, which already includes versionName.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                pVersion.setSummary("Version: " + packageInfo.versionName);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
}
