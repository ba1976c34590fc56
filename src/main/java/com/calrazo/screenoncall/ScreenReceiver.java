/*
 * Tracks whether the screen is on in a static flag. On screen off it holds a partial wake lock, so
 * the CPU keeps running while the display is dark. MainService registers this receiver and
 * releases the lock in onDestroy.
 */
package com.calrazo.screenoncall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class ScreenReceiver extends BroadcastReceiver {
    public static boolean IsScreenOn = true;
    
    public static boolean PauseOnScreenOff = false;
    
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null || intent.getAction() == null) return;

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                IsScreenOn = false;

                // The power manager and the wake lock are created once per receiver instance and
                // reused on later screen-off events.
                if (powerManager == null){
                    powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                }
                if (wakeLock == null){
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
                 }
                // Checking isHeld avoids taking the counted lock again on repeated screen-off
                // events. MainService releases it when it stops at the end of the call.
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Screen on only updates the flag; the lock stays held until the service is
                // destroyed.
                IsScreenOn = true;
            }
        } catch (Throwable ex){
        }
    }

}
