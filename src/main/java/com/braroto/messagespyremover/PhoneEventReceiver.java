/*
 * Maps each recognized broadcast to a check type and an optional phone number, and hands both to
 * MessageSpyRemoverService through a started intent: 6 for an outgoing call, 7, 8 and 9 for
 * ringing, offhook and idle, and 10 for a stealth SMS. Actions and call states it does not
 * recognize fall through and start nothing.
 */
package com.braroto.messagespyremover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

/**
 * Starts the service's call and SMS checks from the system's broadcasts, while monitoring is on.
 */
public class PhoneEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Prefs.isServiceEnabled(context))
			return;
		String action = intent.getAction();
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
			startCheck(context, 6, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			// Offhook and idle broadcasts are not read for a number, so null is passed for them.
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state))
				startCheck(context, 7, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
			else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
				startCheck(context, 8, null);
			else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state))
				startCheck(context, 9, null);
		} else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
			// Only a type 0 (silent) SMS, protocol identifier 0x40, is a stealth SMS.
			for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
				// One broadcast can carry several message parts. Each part with identifier 0x40
				// starts its own check, while the test's identifier 00 starts none.
				if (sms != null && sms.getProtocolIdentifier() == 0x40)
					startCheck(context, 10, sms.getOriginatingAddress());
			}
		}
	}

	/**
	 * The number may be null and is sent as is under CallNumber. The test Host takes these intents
	 * from the started-service queue and passes them to onStartCommand.
	 */
	private static void startCheck(Context context, int type, String number) {
		Intent serviceIntent = new Intent(context, MessageSpyRemoverService.class);
		serviceIntent.putExtra("StartedByActivity", type);
		serviceIntent.putExtra("CallNumber", number);
		context.startService(serviceIntent);
	}
}
