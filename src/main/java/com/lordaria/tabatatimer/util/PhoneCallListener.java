/*
 * Watches the phone's call state through TelephonyManager and turns changes into timer state
 * notifications according to the call-pause preference. startListening registers the single
 * PhoneStateListener instance for call-state events, and stopListening unregisters that same
 * instance; both catch and report any exception. The preference is read on every event, so a
 * changed setting applies from the next call-state change.
 */
package com.lordaria.tabatatimer.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;

public class PhoneCallListener {
    /**
     * Before Marshmallow or with the "never" setting, it only logs and reports an exception and
     * notifies nothing. Ringing and off-hook notify 15 only under their matching setting, while
     * idle notifies 16 under any setting.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            String callPause = AppPreferences.getCallPause();
            if (!AppUtils.hasMarshmallow()) {
                String message = "onCallStateChanged called with !Utils.hasMarshmallow()";
                Logger.log(message);
                Analytics.logException("499", new Exception(message));
            } else if (AppPreferences.callPausePrefNever.equals(callPause)) {
                String message = "onCallStateChanged called with CALL_PAUSE_NEVER";
                Logger.log(message);
                Analytics.logException("497", new Exception(message));
            } else {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (AppPreferences.valueCallPauseRinging.equals(callPause)) {
                            /* if the current phone (*or* the second call) rings */
                            TimerListenerRegistry.notifyState(15);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (AppPreferences.valueCallPauseAnswer.equals(callPause)) {
                            /* if call is answered ... */
                            TimerListenerRegistry.notifyState(15);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        /* if the call has ended OR if a ringing call has been rejected */
                        TimerListenerRegistry.notifyState(16);
                        break;
                }
            }
        }
    };

    public void startListening() {
        try {
            TelephonyManager telephony = (TelephonyManager) AppUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                // The same field instance must reach stopListening, since LISTEN_NONE removes only
                // the listener it is given.
                telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Throwable e) {
            Analytics.logException("495", e);
        }
    }

    public void stopListening() {
        try {
            TelephonyManager telephony = (TelephonyManager) AppUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Throwable e) {
            Analytics.logException("496", e);
        }
    }
}
