/*
 * Wraps a GoogleApiClient set up for Google Sign-In with a Fit activity-write scope and the Fit
 * recording, sessions and config APIs, along with the callbacks that report its outcomes. Callers
 * call buildApiClient first, then connectClient. A successful connection runs a silent sign-in in
 * onConnected. A failed one goes through onConnectionFailed, which posts a notification, starts a
 * resolution under request 1001, or shows the availability error dialog. onActivityResult closes
 * both loops: 1001 reconnects or forwards the response code, and 1002 reports the interactive
 * sign-in started by startSignIn. The three callback fields and the two flags are set by callers
 * and reset together in disconnectClient.
 */
package com.lordaria.tabatatimer.ui.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;

public class GoogleFitActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Receives the response code when a connection resolution started under request 1001 ends with
     * anything other than RESULT_OK.
     */
    public interface ActivityResultCallback {
        void onResultCode(int resultCode);
    }

    /**
     * Receives true after a successful silent or interactive sign-in. Receives false when the
     * client is missing or not connected, the device is offline, or the interactive sign-in
     * returns anything but RESULT_OK.
     */
    public interface SignInResultCallback {
        void onSignInResult(boolean isSuccess);
    }

    /**
     * Called only when a silent sign-in completes without success, so callers can tell a rejected
     * sign-in apart from the false results of onSignInResult.
     */
    public interface SignInFailureCallback {
        void onSignInFailed();
    }

    /**
     * Stays null until buildApiClient succeeds; the connect, sign-in and disconnect methods check
     * for null before using it.
     */
    private GoogleApiClient apiClient;
    private ActivityResultCallback resultCallback;
    private SignInResultCallback signInResultCallback;
    private SignInFailureCallback signInFailureCallback;
    /**
     * When true, errors 5000, 4 and 5005 are shown as a notification instead of starting a
     * resolution.
     */
    private boolean canRetryConnection;
    /**
     * When true, NETWORK_ERROR is shown as a notification; both flags are cleared in
     * disconnectClient.
     */
    private boolean showNetworkErrorDialog;

    /**
     * Builds a GoogleApiClient with the Google Sign-In and Google Fit APIs.
     */
    public synchronized void buildApiClient() {
        // If building throws, the error is logged and apiClient keeps its previous value, which is
        // null on first use.
        try {
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                    .build();

            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .addApi(Fitness.RECORDING_API)
                    .addApi(Fitness.SESSIONS_API)
                    .addApi(Fitness.CONFIG_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1008", t, R.string.message_unknown_error);
        }
    }

    /*
     * Determines if the user is already signed in.
     */
    private void trySilentSignIn() {
        try {
            // Silent sign-in needs a connected client; without one, the caller is told sign-in
            // failed rather than being left waiting.
            if (apiClient == null || !apiClient.isConnected()) {
                Logger.d("client == null || !client.isConnected()");
                notifySignInResultCallback(false);
                return;
            }

            final OptionalPendingResult pendingResult = Auth.GoogleSignInApi.silentSignIn(apiClient);
            // The pending result may already be complete and is then read here synchronously;
            // otherwise the same decision is made later in handleSignInResult.
            if (pendingResult.isDone()) {
                // There's immediate result available.
                if (((GoogleSignInResult) pendingResult.get()).isSuccess()) {
                    notifySignInResultCallback(true);
                } else {
                    notifySignInFailure();
                }
            } else {
                // There's no immediate result ready, waits for the async callback.
                pendingResult.setResultCallback((ResultCallback<GoogleSignInResult>) this::handleSignInResult);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1009", t, R.string.message_unknown_error);
        }
    }

    /**
     * Used by the asynchronous path, so both paths map success to onSignInResult(true) and failure
     * to onSignInFailed.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            notifySignInResultCallback(true);
        } else {
            notifySignInFailure();
        }
    }

    public void startSignIn() {
        try {
            if (apiClient == null || !apiClient.isConnected()) {
                notifySignInResultCallback(false);
                Logger.d("client == null || !client.isConnected()");
                return;
            }

            if (AppUtils.isOnline()) {
                // The chosen account comes back in onActivityResult under request 1002, which
                // treats RESULT_OK as success.
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), 1002);
            } else {
                notifySignInResultCallback(false);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1010", t, R.string.message_unknown_error);
        }
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public void connectClient() {
        try {
            // Skips the call while already connected or connecting, so repeated calls, such as
            // from onConnectionSuspended, start at most one connection.
            if (apiClient != null && !apiClient.isConnected() && !apiClient.isConnecting()) {
                apiClient.connect(2);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1011", t, R.string.message_unknown_error);
        }
    }

    public void disconnectClient() {
        try {
            // Nothing is reset when the client is idle, so callbacks and flags set before a
            // connect survive a redundant disconnect.
            if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
                // Clearing the callbacks first means any result delivered after disconnect hits
                // the null checks in the notify methods and is dropped.
                setResultCallback(null);
                setSignInResultCallback(null);
                setSignInFailureCallback(null);
                canRetryConnection = false;
                showNetworkErrorDialog = false;
                apiClient.disconnect();
            }
        } catch (Throwable t) {
            Analytics.logException("1012", t);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        trySilentSignIn();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        connectClient();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.d("onConnectionFailed: " + connectionResult);
        try {
            Analytics.logViewItem("c_google_api_client_connection_error",
                    ResourceUtils.getString(R.string.event_google_api_error, new Object[]{connectionResult.getErrorCode(),
                            connectionResult.hasResolution(), connectionResult.getErrorMessage(), "1"}));

            // Example: code 4 with canRetryConnection true posts a notification. The same code
            // with the flag false falls to the last branch and starts the resolution if one
            // exists.
            if (canRetryConnection && (
                    connectionResult.getErrorCode() == 5000
                            || connectionResult.getErrorCode() == 4
                            || connectionResult.getErrorCode() == 5005)) {
                Notifications.showGoogleFitErrorNotification(connectionResult.getErrorCode(), connectionResult.getResolution());
            } else if (showNetworkErrorDialog && connectionResult.getErrorCode() == ConnectionResult.NETWORK_ERROR) {
                Notifications.showGoogleFitErrorNotification(connectionResult.getErrorCode(), connectionResult.getResolution());
            } else {
                if (connectionResult.hasResolution()) {
                    try {
                        // The outcome of the resolution returns to onActivityResult under request
                        // 1001.
                        connectionResult.startResolutionForResult(this, 1001);
                    } catch (IntentSender.SendIntentException e) {
                        Logger.error(e, "Could not resolve ConnectionResult");
                        // The resolution intent could not be sent, so a plain reconnect is tried
                        // instead.
                        connectClient();
                    }
                } else {
                    // No resolution exists, so the user is shown the availability error dialog,
                    // also under 1001.
                    GoogleApiAvailability.getInstance().showErrorDialogFragment(
                            this, connectionResult.getErrorCode(), 1001);
                }
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1013", t, R.string.message_unknown_error);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        try {
            if (requestCode == 1001) {
                // A successful resolution means the client can try again; any other response goes
                // to the result callback.
                if (responseCode == RESULT_OK) {
                    connectClient();
                } else {
                    notifyResultCallback(responseCode);
                }
            } else if (requestCode == 1002) {
                notifySignInResultCallback(responseCode == RESULT_OK);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1364", t, R.string.message_unknown_error);
        }
        // Runs even when the handling above throws, because the catch logs and swallows the error.
        super.onActivityResult(requestCode, responseCode, data);
    }

    public void setResultCallback(ActivityResultCallback callback) {
        resultCallback = callback;
    }

    private void notifyResultCallback(int responseCode) {
        if (resultCallback != null) {
            resultCallback.onResultCode(responseCode);
        }
    }

    public void setSignInResultCallback(SignInResultCallback callback) {
        signInResultCallback = callback;
    }

    private void notifySignInResultCallback(boolean isSuccess) {
        if (signInResultCallback != null) {
            signInResultCallback.onSignInResult(isSuccess);
        }
    }

    public void setSignInFailureCallback(SignInFailureCallback callback) {
        signInFailureCallback = callback;
    }

    private void notifySignInFailure() {
        if (signInFailureCallback != null) {
            signInFailureCallback.onSignInFailed();
        }
    }

    public void setCanRetryConnection(boolean canRetry) {
        canRetryConnection = canRetry;
    }

    public void setShowNetworkErrorDialog(boolean shouldShow) {
        showNetworkErrorDialog = shouldShow;
    }

    /**
     * Any status other than SUCCESS for the app context returns false.
     */
    public static boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppUtils.getContext()) == ConnectionResult.SUCCESS;
    }
}
