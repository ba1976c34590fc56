/*
 * Starts the overlay service when a call rings or is answered, and stops it when the phone goes
 * idle. A broadcast registers one process-wide phone-state listener with the telephony service.
 * That listener forwards call-state changes to MainService, but only while the Enabled preference
 * is on.
 */
package com.calrazo.screenoncall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class IncomingCall extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent == null || Prefs.Current(context).Enabled()) {
			// The listener field is static, so later broadcasts in the same process reuse the
			// first registration instead of adding another listener.
			if (_phoneListener == null) {
				TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (_phoneListener == null) {
					_phoneListener = new MyPhoneStateListener(context);
				}
				tmgr.listen(_phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
			}
		} catch (Exception e) {
			Log.e("Phone Receive Error", " " + e);
		}
	}

	private class MyPhoneStateListener extends PhoneStateListener {
		private Context _ctx;

		public MyPhoneStateListener(Context context) {
			this._ctx = context;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			try {
				TelephonyManager tmgr = (TelephonyManager) _ctx.getSystemService(Context.TELEPHONY_SERVICE);
				// The state argument is replaced by the current call state read back from the
				// telephony service.
				state = tmgr.getCallState();

				if (_ctx != null && !Prefs.Current(_ctx).Enabled()) {
					return;
				}

				processState(_ctx, state);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		public void processState(Context ctx, int state) {
			// Ringing and off-hook both start the service; a repeated start just delivers another
			// intent to the running service's onStartCommand.
			switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK:
				GA.sendViewBase("Call_Started");
				MainService.start(ctx);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				GA.sendViewBase("Call_Started");
				MainService.start(ctx);
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				GA.sendViewBase("Call_Ended");
				MainService.stop(ctx);
				break;
			}
		}
	}

	private static MyPhoneStateListener _phoneListener;
}
