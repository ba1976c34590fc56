package com.calrazo.screenoncall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part as Android would (the launcher intent, the activity's
 * lifecycle) and prints what the settings screen shows. Not part of the test run; the README
 * runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** Starts the activity that the package's launcher intent names, through its lifecycle. */
    static PreferenceActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The activity is found through the launcher intent, so no activity class is named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and makes the activity visible.
        return (PreferenceActivity) Robolectric.buildActivity(cls, launch).setup().get();
    }

    @Test
    public void start() throws Exception {
        PreferenceActivity activity = launch();
        System.out.println("== " + activity.getTitle() + " ==");
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            // Two-state preferences print on or off. Others print their summary, and a null
            // summary prints as "null".
            String state = p instanceof TwoStatePreference
                    ? (((TwoStatePreference) p).isChecked() ? "on" : "off") : String.valueOf(p.getSummary());
            System.out.println(p.getTitle() + " = " + state);
        }
    }
}
