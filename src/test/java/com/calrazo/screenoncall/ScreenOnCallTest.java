/*
 * Robolectric tests that drive the app the way the phone would: they launch the settings activity,
 * set fake call states on the shadow TelephonyManager, and build MainService from the intent that
 * a ringing call started. The helpers share the application, its default preferences and the
 * current service controller. Assertions find the floating button among the views added to the
 * shadow window manager and read the notification posted with id 1. setUp resets the static fields
 * the app keeps, so that one test's static state does not carry into the next.
 */
package com.calrazo.screenoncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.calrazo.screenoncall.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ScreenOnCallTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Controller for the service that startCall built last; a test that calls startCall again
     * destroys this one first.
     */
    private ServiceController<MainService> service;

    @Before
    public void setUp() throws Exception {
        // Clears Prefs._this and, by reflection, IncomingCall's private static _phoneListener, and
        // marks the screen as on, because static fields outlive a single test.
        Prefs._this = null;
        Field listener = IncomingCall.class.getDeclaredField("_phoneListener");
        listener.setAccessible(true);
        listener.set(null, null);
        ScreenReceiver.IsScreenOn = true;
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both permissions are granted by default; a test that needs a denial overrides them
        // before it opens the app.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Launches through the package's launcher intent, then runs the main looper so that work
     * posted during launch is done before any assertion.
     */
    private PreferenceActivity openApp() throws Exception {
        PreferenceActivity activity = StartApp.launch();
        idle();
        return activity;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Setting the shadow call state notifies the registered listener; idling lets the work that
     * the listener posts run.
     */
    private void call(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        idle();
    }

    /** Opens the app, rings and runs the service from the intent that the call started. */
    private void startCall() throws Exception {
        openApp();
        // Drops services recorded during launch, so the next started service is the one the ring
        // caused.
        shadowOf(app).clearStartedServices();
        call(TelephonyManager.CALL_STATE_RINGING);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startService, so the test builds the service from that intent
        // and runs onCreate, then onStartCommand with flags 0 and startId 1.
        service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        idle();
    }

    /** The floating button, from the windows that were added; null when none shows it. */
    private ImageView button() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Returns the first added window whose tree contains R.id._img.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            ImageView img = window.findViewById(R.id._img);
            if (img != null) {
                return img;
            }
        }
        return null;
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * Checks that four signs agree: the view's keep-screen-on flag, the button background, and the
     * notification's text and icon.
     */
    private void assertKeptOn(boolean on) {
        ImageView img = button();
        assertEquals(on, img.getKeepScreenOn());
        int bg = on ? R.drawable.button_green_shadow_96 : R.drawable.button_red_shadow_96;
        // Each getDrawable call makes a new drawable, so the comparison uses the shared constant
        // state.
        assertEquals(app.getDrawable(bg).getConstantState(), img.getBackground().getConstantState());
        Notification n = notification();
        assertEquals(app.getText(on ? R.string.str_screen_is_on_enabled : R.string.str_screen_is_on_disabled).toString(),
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(on ? R.drawable.ic_flare_green_36dp : R.drawable.ic_flare_red_36dp, n.icon);
    }

    private void touch(int action, float x, float y) {
        // The event has down and event times of 0 and meta state 0; it reaches the button's touch
        // handling as a real touch would.
        button().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private WindowManager.LayoutParams place() {
        // The layout params of the button's root view are the window's params, so x and y give the
        // window's place on screen.
        return (WindowManager.LayoutParams) button().getRootView().getLayoutParams();
    }

    // Job 1
    @Test
    public void settingsScreenShowsPreferencesAndAsksPermissions() throws Exception {
        // Denies both permissions so the test can check that the screen asks for each one.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        PreferenceActivity activity = openApp();

        assertEquals("Screen On Call Settings", activity.getTitle().toString());
        // A fresh install has all four switches on.
        for (String key : new String[] {"AppEnabled", "ShowButton", "AutoOn", "ShowToast"}) {
            assertTrue(key, ((TwoStatePreference) activity.findPreference(key)).isChecked());
        }
        assertTrue(activity.findPreference("ShowButton") instanceof SwitchPreference);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("Version: " + info.versionName, activity.findPreference("Version").getSummary().toString());
        assertEquals("calrazo.screenoncall.STARTED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request, started last
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.intent.getDataString());
        assertTrue("a negative code gets no result", overlay.requestCode >= 0);
    }

    // Job 2
    @Test
    public void phoneStateBroadcastStartsWatchingCalls() {
        // The broadcast alone, without opening the app, has to set up call watching; OFFHOOK then
        // starts the service in foreground mode.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        shadowOf(app).clearStartedServices();
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        assertEquals(MainService.ACTION_FOREGROUND, started.getAction());
    }

    @Test
    public void disabledAppStartsNothing() throws Exception {
        prefs.edit().putBoolean("AppEnabled", false).commit();
        openApp();
        // With AppEnabled false at launch, no listener is registered with telephony.
        assertNull(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener());

        prefs.edit().putBoolean("AppEnabled", true).commit();
        openApp();
        // The listener was registered while enabled; turning the preference off afterwards must
        // still stop a ring from starting the service.
        prefs.edit().putBoolean("AppEnabled", false).commit();
        shadowOf(app).clearStartedServices();
        call(TelephonyManager.CALL_STATE_RINGING);
        assertNull(shadowOf(app).getNextStartedService());
    }

    // Job 3
    @Test
    public void ringingStartsServiceWithNotificationAndButton() throws Exception {
        startCall();
        assertKeptOn(true);
        assertEquals(app.getText(R.string.local_service_label).toString(),
                String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE)));
        ImageView img = button();
        assertEquals(View.VISIBLE, img.getVisibility());
        assertTrue(img.getWidth() > 0 && img.getHeight() > 0);
        float density = app.getResources().getDisplayMetrics().density;
        // The default place is 250 by 32 dp, cast to whole pixels; at density 2 that is x 500, y
        // 64.
        assertEquals((int) (250 * density), place().x);
        assertEquals((int) (32 * density), place().y);
    }

    @Test
    public void autoOnAndShowButtonOffAtStartAndNoToasts() throws Exception {
        prefs.edit().putBoolean("AutoOn", false).putBoolean("ShowButton", false).putBoolean("ShowToast", false).commit();
        startCall();
        assertKeptOn(false);
        assertEquals(View.GONE, button().getVisibility());

        // performClick works even on a GONE view, so this checks that the toggle still works while
        // no toast is shown.
        button().performClick();
        assertKeptOn(true);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void noOverlayPermissionShowsToastAndNoButton() throws Exception {
        // Without overlay permission no window is added, yet a toast and the notification still
        // appear.
        ShadowSettings.setCanDrawOverlays(false);
        startCall();
        assertEquals("Access is denied for ScreenOnCall", ShadowToast.getTextOfLatestToast());
        assertNull(button());
        assertNotNull(notification());
    }

    // Job 4
    @Test
    public void callEndStopsServiceAndCleansUp() throws Exception {
        startCall();
        call(TelephonyManager.CALL_STATE_IDLE);
        // Robolectric records the stop but does not destroy the service, so the test calls destroy
        // itself before it checks the cleanup.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MainService.class.getName(), stopped.getComponent().getClassName());

        service.destroy();
        assertNull(button());
        // Destroying removes the button window, cancels notification 1 and unregisters both
        // receivers.
        assertNull(notification());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(MainService.ACTION_ON)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    // Job 5
    @Test
    public void tapTogglesKeepScreenOn() throws Exception {
        startCall();
        // Down at (10,10) and up at (12,11) moves only 2 and 1 pixels, so it counts as a tap and
        // switches keep-on off; idle runs the work that the tap posted.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 12, 11);
        idle();
        assertKeptOn(false);
        assertEquals("ScreenOnCall turned OFF", ShadowToast.getTextOfLatestToast());

        button().performClick();
        assertKeptOn(true);
        assertEquals("ScreenOnCall is ON", ShadowToast.getTextOfLatestToast());
    }

    // Job 6
    @Test
    public void dragMovesButtonAndKeepsPlacePerOrientation() throws Exception {
        startCall();
        int x = place().x;
        int y = place().y;
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A move from (10,10) to (40,70) shifts the window by the same delta, 30 and 60.
        touch(MotionEvent.ACTION_MOVE, 40, 70);
        assertEquals(x + 30, place().x);
        assertEquals(y + 60, place().y);
        touch(MotionEvent.ACTION_UP, 40, 70);
        idle();
        assertKeptOn(true); // a drag is no tap
        service.destroy();

        // The landscape start goes back to the default x, so the dragged place is stored per
        // orientation; turning back to portrait restores x+30 and y+60.
        RuntimeEnvironment.setQualifiers("+land");
        startCall();
        assertEquals(x, place().x);
        service.destroy();

        RuntimeEnvironment.setQualifiers("+port");
        startCall();
        assertEquals(x + 30, place().x);
        assertEquals(y + 60, place().y);
    }

    // Job 7
    @Test
    public void notificationTapSwitchesOffAndOn() throws Exception {
        startCall();
        // Each send of the content intent flips keep-on; idle lets the broadcast that it sends be
        // handled.
        notification().contentIntent.send();
        idle();
        assertKeptOn(false);

        notification().contentIntent.send();
        idle();
        assertKeptOn(true);
    }

    // Job 8
    @Test
    public void showButtonSwitchHidesAndShowsButton() throws Exception {
        startCall();
        PreferenceActivity activity = openApp();
        SwitchPreference showButton = (SwitchPreference) activity.findPreference("ShowButton");

        // Clicking the switch flips and saves ShowButton; the running service must react to the
        // change by hiding, then showing, the button.
        showButton.performClick(activity.getPreferenceScreen());
        idle();
        assertEquals(View.GONE, button().getVisibility());
        assertFalse(prefs.getBoolean("ShowButton", true));

        showButton.performClick(activity.getPreferenceScreen());
        idle();
        assertEquals(View.VISIBLE, button().getVisibility());
    }

    // Job 9
    @Test
    public void screenOffHoldsWakeLockAndScreenOnIsNoted() throws Exception {
        startCall();
        // Screen off sets IsScreenOn to false and makes the service hold a wake lock; screen on
        // sets the flag back, and destroying the service releases the lock.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(ScreenReceiver.IsScreenOn);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(ScreenReceiver.IsScreenOn);

        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
