/*
 * Foreground service that, during a call, floats a draggable button over other apps; the button's
 * keep-screen-on flag holds the display awake. IncomingCall starts and stops it through start and
 * stop. onCreate adds the window and registers receivers before handleCommand runs, which derives
 * the notification from the button's flag. Tapping the button or the notification flips the flag:
 * the notification broadcasts ACTION_ON or ACTION_OFF back to notificationReceiver, which also
 * handles show and hide broadcasts from the settings screen. A ScreenReceiver registered here
 * takes a wake lock on screen off, and onDestroy releases it along with the window and receivers.
 */
package com.calrazo.screenoncall;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.calrazo.screenoncall.free.R;
import com.calrazo.screenoncall23.Permissions23;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainService extends Service {
    private static final String TAG = "ScreenOnCall";

	/**
	 * One id for every post, so notify calls from the button and the receivers replace the
	 * foreground notification instead of adding new ones.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Parameter types used in onCreate to look up startForeground(int, Notification) and
	 * stopForeground(boolean) by reflection.
	 */
	private static final Class[] mStartForegroundSignature = new Class[]
			{ int.class, Notification.class };
    
    private static final Class[] mStopForegroundSignature = new Class[]
            { boolean.class };
    
    static final String ACTION_ON = "com.calrazo.screenoncall.ON";
    static final String ACTION_OFF= "com.calrazo.screenoncall.OFF";
    static final String ACTION_SHOW= "com.calrazo.screenoncall.SHOW";
    static final String ACTION_HIDE= "com.calrazo.screenoncall.HIDE";

    static final String ACTION_FOREGROUND = "com.calrazo.screenoncall.FOREGROUND";
    static final String ACTION_BACKGROUND = "com.calrazo.screenoncall.BACKGROUND";

	private NotificationManager mNM;
	private Method mStartForeground;
    private Method mStopForeground;

	/**
	 * Argument arrays reused by every reflective call and filled just before invoke.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    
	/**
	 * Each call delivers an ACTION_FOREGROUND intent to onStartCommand, which posts or refreshes
	 * the foreground notification.
	 */
	public static void start(Context ctx) {
        Intent intent = new Intent(ACTION_FOREGROUND);
        intent.setClass(ctx, MainService.class);
        ctx.startService(intent);
    }
    
    public static void stop(Context ctx) {
        Intent intent = new Intent(ACTION_FOREGROUND);
        intent.setClass(ctx, MainService.class);
        // stopService ends the service however many start calls came before it, and that runs
        // onDestroy.
        ctx.stopService(intent);
    }

	@Override
	public void onCreate() {
		GA.openBase(this, "UA-00000000-0");

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// getMethod searches public methods, inherited ones included, so it finds Service's own
		// startForeground and stopForeground when the platform has them. Otherwise both stay null
		// and the compat helpers take their fallback branch.
		try {
            mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
			        mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.

            mStartForeground = mStopForeground = null;

		}

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Without overlay permission the window and receivers are skipped. myview and both
                // receivers stay null, so handleCommand falls back to the AutoOn preference and
                // onDestroy has none of them to remove.
                if (!Permissions23.hasDrawOverlayPermission(this)) {
                    Toast.makeText(this, "Access is denied for ScreenOnCall", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

		showWindow();
		registerNotificationReceiver();

	}

	@Override
	public void onStart(Intent intent, int startid) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
        handleCommand(intent);
        return START_STICKY;
    }

    void handleCommand(Intent intent) {
        if (intent != null) {
            try {
                if (ACTION_FOREGROUND.equals(intent.getAction())) {
                    // The notification reflects the button's keep-screen-on state, which showWindow
                    // sets from AutoOn; without a button, AutoOn itself.
                    Notification notification = buildNotification(myview != null ? myview.getKeepScreenOn() : Prefs.Current(this).AutoOn());
                    startForegroundCompat(NOTIFICATION_ID, notification);
                } else if (ACTION_BACKGROUND.equals(intent.getAction())) {
                    stopForegroundCompat(NOTIFICATION_ID);

                }
            } catch (Throwable ex) {
                // Reflection failures rethrown by startForegroundCompat land here and are reported
                // to the user with a toast.
                ex.printStackTrace();
                try {
                    Toast.makeText(getApplicationContext(), "ScreenOnCall failed", Toast.LENGTH_SHORT).show();
                } catch (Throwable ex1) {}
            }

        }
    }

	private Notification buildNotification(boolean keepScreenOn) {
        CharSequence text;
        int ico;
        Intent clickIntent = new Intent();

        // Button on gives the green icon and a click action of ACTION_OFF, so tapping the
        // notification always asks for the opposite of the state it shows.
        if (keepScreenOn) {
            text = getText(R.string.str_screen_is_on_enabled);
            ico = R.drawable.ic_flare_green_36dp;
            clickIntent.setAction(ACTION_OFF);
        } else {
            text = getText(R.string.str_screen_is_on_disabled);
            ico = R.drawable.ic_flare_red_36dp;
            clickIntent.setAction(ACTION_ON);
        }
		Notification notification = new Notification(ico, text,
				System.currentTimeMillis());
		// Request code 0 is shared, but the ON and OFF intents differ in action, so they map to
		// separate pending intents.
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, clickIntent, 0);
        notification.setLatestEventInfo(this, getText(R.string.local_service_label),	text, contentIntent);
		return notification;
	}
	
    @SuppressLint("NewApi")
	void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			// The id is boxed for Method.invoke; for example, startForegroundCompat(1, n) ends up
			// calling startForeground(1, n).
			mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
			try {
                mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				// handleCommand reports the failure.
				throw new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
                // Should not happen.
			}
			return;
		}

		// Fall back on the old API.
		startForeground(id, notification);
        mNM.notify(id, notification);
	}

	@SuppressLint("NewApi")
    void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        // TRUE asks stopForeground to remove the notification as well.
	        mStopForegroundArgs[0] = Boolean.TRUE;

            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
            } catch (IllegalAccessException e) {
                // Should not happen.
            }
            return;
        }

        // Fall back on the old API.
        mNM.cancel(id);
        stopForeground(true);
	}

	@Override
	public void onDestroy() {
		// Each teardown step checks for null because onCreate may have returned before it created
		// the window and receivers.
		if (notificationReceiver != null) {
			unregisterReceiver(notificationReceiver);
			notificationReceiver = null;
		}

		stopForegroundCompat(NOTIFICATION_ID);

		if (myview != null) {
			// A window added through the window manager stays on screen until it is removed.
			windowManager.removeView(myview);
		}
		if (_screenReceiver != null) {
			unregisterReceiver(_screenReceiver);
			// The wake lock taken on screen off is held until the call ends.
			if (_screenReceiver.wakeLock != null && _screenReceiver.wakeLock.isHeld()) {
				_screenReceiver.wakeLock.release();
			}
			_screenReceiver = null;
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private View myview;

	private float _density;
	private ImageView chatHead;
	private WindowManager windowManager;
	/**
	 * _xDelta and _yDelta hold the finger-to-window offset, and _xDown and _yDown hold where a
	 * touch began. X and Y first hold the start position, then the latest raw touch point.
	 */
	private int _xDelta;
	private int _yDelta;
	private int _xDown;
	private int _yDown;
	private int X;
	private int Y;
	private ScreenReceiver _screenReceiver;

	@SuppressLint("InflateParams")
	private void showWindow() {
		windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);
		_density = displaymetrics.density;

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

		myview = inflater.inflate(R.layout.head, null);

		// The saved position belongs to the current orientation and is stored in pixels as "x,y".
		String xy = Prefs.Current(this).XY();
		if (TextUtils.isEmpty(xy)) {
			// The default position is 250 by 32 density-independent pixels; at density 2.0 that
			// gives X=500, Y=64.
			X = (int) (250 * _density);
			Y = (int) (32 * _density);
		} else {
			// For example, "120,340" gives X=120, Y=340.
			String[] vals = xy.split(",");
			X = Integer.parseInt(vals[0]);
			Y = Integer.parseInt(vals[1]);
		}

		// TYPE_PHONE lets the view float over other apps; FLAG_NOT_FOCUSABLE keeps key input going
		// to the app underneath.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		// With top-left gravity, params.x and params.y are pixel offsets from the screen's
		// top-left corner, matching the saved values.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = X;
		params.y = Y;

		windowManager.addView(myview, params);

		chatHead = myview.findViewById(R.id._img);
		// Visibility starts from the ShowButton preference; later changes arrive as show and hide
		// broadcasts.
		chatHead.setVisibility(Prefs.Current(this).ShowButton() ? View.VISIBLE : View.GONE);

		chatHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView img = (ImageView) v;

				// The flag on the overlay view is what keeps the display awake while the window is
				// shown; the button colour and the notification are updated to match it.
				if (myview.getKeepScreenOn()) {
					myview.setKeepScreenOn(false);
					img.setBackgroundResource(R.drawable.button_red_shadow_96);
                    mNM.notify(NOTIFICATION_ID, buildNotification(false));
					if (Prefs.Current(v.getContext()).ShowToast()) {
						Toast.makeText(v.getContext(), "ScreenOnCall turned OFF", Toast.LENGTH_SHORT).show();
					}
				} else {
					myview.setKeepScreenOn(true);
					img.setBackgroundResource(R.drawable.button_green_shadow_96);
                    mNM.notify(NOTIFICATION_ID, buildNotification(true));
					if (Prefs.Current(v.getContext()).ShowToast()) {
						Toast.makeText(v.getContext(), "ScreenOnCall is ON", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		chatHead.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// Raw coordinates are relative to the screen, so they are not affected by the
					// window moving under the finger.
					X = (int) event.getRawX();
					Y = (int) event.getRawY();

					WindowManager.LayoutParams lParams = (WindowManager.LayoutParams) myview
							.getLayoutParams();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// This is the finger's offset inside the window: a finger at (300,100)
						// over a window at (250,64) gives (50,36).
						_xDelta = X - lParams.x;
						_yDelta = Y - lParams.y;
						_xDown = X;
						_yDown = Y;
						break;

					case MotionEvent.ACTION_MOVE:

						// Keeping that offset, a finger at (400,200) moves the window to
						// (350,164).
						lParams.x = X - _xDelta;
						lParams.y = Y - _yDelta;

						windowManager.updateViewLayout(myview, lParams);
						// Every move writes the position under the current orientation's key, so
						// the next window opens where this one was left.
						Prefs.Current(MainService.this).XY(lParams.x, lParams.y);

						break;

					case MotionEvent.ACTION_UP:
						// A touch that ends beyond the touch slop from where it went down was a drag;
						// consuming it keeps the click listener from toggling.
						int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
						return Math.abs(X - _xDown) > slop || Math.abs(Y - _yDown) > slop;
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}

				// Returning false lets the click listener fire after a tap.
				return false;
			}
		});

		// The initial flag and colour come from AutoOn, so a newly created service starts in that
		// state, not in whatever state the button last had.
		try {
			if (Prefs.Current(this).AutoOn()) {
				if (myview != null) {
					myview.setKeepScreenOn(true);
					chatHead.setBackgroundResource(R.drawable.button_green_shadow_96);
				} else {
					Log.e(TAG, "View not found");
				}
			} else {
				if (myview != null) {
					myview.setKeepScreenOn(false);
					chatHead.setBackgroundResource(R.drawable.button_red_shadow_96);
				} else {
					Log.e(TAG, "View not found");
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private BroadcastReceiver notificationReceiver = null;

	private void registerNotificationReceiver() {
		// Handles the notification's ON and OFF taps and the settings screen's SHOW and HIDE
		// actions; any other action is ignored.
		notificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (intent == null || intent.getAction() == null) {
					return;
				}

				if (intent.getAction().equals(ACTION_OFF)) {
					if (myview != null) {
						myview.setKeepScreenOn(false);
						chatHead.setBackgroundResource(R.drawable.button_red_shadow_96);
					}
					if (mNM != null) {
                        mNM.notify(NOTIFICATION_ID, buildNotification(false));
					}
				} else if (intent.getAction().equals(ACTION_ON)) {
					if (myview != null) {
						myview.setKeepScreenOn(true);
						chatHead.setBackgroundResource(R.drawable.button_green_shadow_96);
					}
					if (mNM != null) {
                        mNM.notify(NOTIFICATION_ID, buildNotification(true));
					}
				} else if (intent.getAction().equals(ACTION_HIDE)) {
					if (chatHead != null) {
						chatHead.setVisibility(View.GONE);
					}
				} else if (intent.getAction().equals(ACTION_SHOW)) {
					if (chatHead != null) {
						chatHead.setVisibility(View.VISIBLE);
					}
				}

			}
		};
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(ACTION_OFF);
		iFilter.addAction(ACTION_ON);
		iFilter.addAction(ACTION_SHOW);
		iFilter.addAction(ACTION_HIDE);

		registerReceiver(notificationReceiver, iFilter);

		// Screen on and off broadcasts reach only receivers registered at runtime, so
		// ScreenReceiver is registered here with its own filter.
		_screenReceiver = new ScreenReceiver();
		IntentFilter sFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		sFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(_screenReceiver, sFilter);

	}

}
