/*
 * Drives Google Fit recording of activity segments and the start and stop of workout sessions
 * through GoogleApiClient objects held in static fields, one for the start flow and one for the
 * stop flow. startSession builds and connects a client. Once connected, the client checks that a
 * session identifier is still stored and the client is ready, subscribes to activity segments,
 * then posts the insertion of a session with a display name, a mapped activity type and a start
 * time. stopSession mirrors this: it connects, stops the session by its identifier, then
 * unsubscribes. Every failure path draws on one shared retryCount and restarts the whole start or
 * stop flow until the count reaches 3, then logs an all-retries-failed event; the start flow also
 * clears the stored identifier.
 */
package com.lordaria.tabatatimer.util;

import android.os.Bundle;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.fragment.GoogleFitSettingsFragment;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so the synchronized methods all lock on FitSessionManager.class, and
 * nested calls from one synchronized method into another re-enter that same lock.
 */
public class FitSessionManager {
	/**
	 * Client of the current start flow. The connection callbacks read this field when they run,
	 * not the client they were built with, so they act on whichever client was stored last.
	 */
	private static GoogleApiClient startClient;
	/**
	 * Client of the current stop flow, replaced on each stopSession call; its callbacks read the
	 * field the same way as startClient.
	 */
	private static GoogleApiClient stopClient;
	/**
	 * Retry counter shared by the start, stop and subscribe paths, kept in 0..3. Each retry
	 * increments it before calling again, and any success or the give-up branch sets it back to 0.
	 * A stop retry and a start retry draw on the same count.
	 */
	private static int retryCount;

	/**
	 * Returns true when Google Fit is enabled and more than one hour has passed since the stored
	 * timestamp. For example, with a stored value of 1,000,000 ms the result turns true once the
	 * clock passes 4,600,000 ms.
	 */
	public static boolean isSyncDue() {
		// The timestamp is refreshed on each subscribe result, successful or not, in
		// subscribeWithRetry, so a sync attempt postpones the next due time by an hour.
		return AppPreferences.isGoogleFit() && System.currentTimeMillis()
				> AppPreferences.getGoogleFitLatestApiCallToGetTokenTimestamp() + 60L * 60L * 1000L;
	}

	/**
	 * Subscribes with an already connected caller-owned client and then, on success, drops the
	 * subscription again unless a session identifier is stored.
	 */
	public static synchronized void subscribe(final GoogleApiClient subscribeClient) {
		// Readiness failure disconnects the passed client inside isReadyForSession, and nothing is
		// retried here.
		if (!isReadyForSession(subscribeClient, "1")) return;

		// retryIfFailed is false, so a failed subscribe only disconnects and reports through
		// handleStatusError; the empty name and zero time are never used on this path.
		subscribeWithRetry(subscribeClient, new Runnable() {
			@Override
			public void run() {
				unsubscribeIfConnected(subscribeClient);
			}
		}, false, "", 0, null);
	}

	/**
	 * Unsubscribes only when no session identifier is stored and isConnected() on the client
	 * returns true.
	 */
	private static void unsubscribeIfConnected(GoogleApiClient subscribeClient) {
		// Runs from the posted success callback, so the identifier is read after the subscribe
		// result arrives; if a session was started meanwhile, the subscription is kept.
		if (!AppPreferences.hasGoogleFitSessionIdentifier()
				&& subscribeClient != null && subscribeClient.isConnected()) {
			unsubscribe(subscribeClient);
		}
	}

	/**
	 * Entry point of the start flow. It returns at once after building and connecting a client,
	 * and the remaining work happens in the connection callbacks.
	 */
	public static synchronized void startSession(final String sessionName,
			final long startTimeMillis, final String activity) {
		try {
			// With Fit disabled or Play services missing, the identifier is cleared so that later
			// checks in startSessionIfReady and startSessionChecked end the flow.
			if (!isPrefsReady("8")) {
				AppPreferences.setGoogleFitSessionIdentifier(null, null);
				return;
			}

			// Sign-in options request the activity write scope, which the recording and sessions
			// calls below need on this client.
			GoogleSignInOptions googleOptions = new GoogleSignInOptions.Builder()
					.requestScopes(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
					.build();

			// The previous start client is disconnected before the field is overwritten, so at
			// most one start client stays connected through this field.
			if (startClient != null) disconnectClient(startClient);

			startClient = new GoogleApiClient.Builder(AppUtils.getContext())
					.addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, googleOptions)
					.addApi(Fitness.RECORDING_API)
					.addApi(Fitness.SESSIONS_API)
					.addApi(Fitness.CONFIG_API)
					.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
						// connected
						@Override
						public void onConnected(Bundle bundle) {
							// The connected callback hands over to the readiness and subscribe
							// steps, passing the field rather than a captured local.
							startSessionIfReady(startClient, sessionName,
									startTimeMillis, activity);
						}

						// connection suspended
						@Override
						public void onConnectionSuspended(int cause) {
							// After a suspension the client reconnects, and connectIfNeeded skips
							// the call when a connection is already in progress.
							connectIfNeeded(startClient);
						}
					})
					.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
							Logger.d("onConnectionFailed: " + result);
							// A failed connection abandons the session by clearing its identifier,
							// and it does not retry; the "2" tags this listener in the logged
							// event.
							AppPreferences.setGoogleFitSessionIdentifier(null, null);
							Analytics.logViewItem("c_google_api_client_connection_error",
									ResourceUtils.getString(R.string.event_google_api_error,
											result.getErrorCode(), result.hasResolution(), result.getErrorMessage(), "2"));
							Notifications.showGoogleFitErrorNotification(result.getErrorCode(), result.getResolution());
						}
					})
					.build();
			connectIfNeeded(startClient);
		} catch (Throwable t) {
			// Any throwable while building or connecting disconnects the start client and restarts
			// this method. With retryCount at 0, 1 and 2 the method calls itself again; the fourth
			// failure sees 3, clears the identifier and resets the count.
			handleError(t, startClient);

			if (retryCount < 3) {
				++retryCount;
				startSession(sessionName, startTimeMillis, activity);
			} else {
				AppPreferences.setGoogleFitSessionIdentifier(null, null);
				Analytics.logItemView("c_google_fit_start_session_error_all_retries_failed");
				retryCount = 0;
			}
		}
	}

	/**
	 * Receives the connected start client and checks, in order, that the identifier is still
	 * stored and that the client is ready, before it subscribes.
	 */
	private static synchronized void startSessionIfReady(final GoogleApiClient startClient,
			final String sessionName, final long startTimeMillis, final String activity) {
		// An identifier that is already gone means the start was abandoned before the connection
		// finished, for example by the failure listener or a give-up branch; the client is
		// released and only an informational exception is logged.
		if (!AppPreferences.hasGoogleFitSessionIdentifier()) {
			disconnectClient(startClient);
			Logger.d("Not an error if happens rarely. Google Fit session identifier is empty 1");
			Analytics.logException("463",
					new Exception("Not an error if happens rarely. Google Fit session identifier is empty 1"));
			return;
		}

		// isReadyForSession has already disconnected the client here, so a retry goes back to
		// startSession and builds a fresh client.
		if (!isReadyForSession(startClient, "2")) {
			if (retryCount < 3) {
				++retryCount;
				startSession(sessionName, startTimeMillis, activity);
			} else {
				AppPreferences.setGoogleFitSessionIdentifier(null, null);
				Analytics.logItemView("c_google_fit_start_session_error_all_retries_failed");
				retryCount = 0;
			}
			return;
		}

		// retryIfFailed is true, so a subscribe failure with code 5000, or a thrown error,
		// restarts the start flow.
		subscribeWithRetry(startClient, new Runnable() {
			@Override
			public void run() {
				startSessionChecked(startClient, sessionName, startTimeMillis, activity);
			}
		}, true, sessionName, startTimeMillis, activity);
	}

	private static void startSessionChecked(GoogleApiClient startClient,
			String sessionName, long startTimeMillis, String activity) {
		// Checked again because this runs from a posted runnable, after the subscribe result; the
		// identifier may have been cleared in between.
		if (AppPreferences.hasGoogleFitSessionIdentifier()) {
			insertSession(startClient, sessionName, startTimeMillis, activity);
		} else {
			disconnectClient(startClient);
			Logger.d("Not an error if happens rarely. Google Fit session identifier is empty 2");
			Analytics.logException("464",
					new Exception("Not an error if happens rarely. Google Fit session identifier is empty 2"));
		}
	}

	/**
	 * Entry point of the stop flow; it builds its own client because insertSession disconnects the
	 * start client once the session has started.
	 */
	public static synchronized void stopSession(final String sessionName) {
		try {
			// Unlike the start flow, a failed prefs check here returns without touching the stored
			// identifier.
			if (!isPrefsReady("4")) return;

			if (stopClient != null) disconnectClient(stopClient);

			GoogleSignInOptions googleOptions = new GoogleSignInOptions.Builder()
					.requestScopes(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
					.build();

			stopClient = new GoogleApiClient.Builder(AppUtils.getContext())
					.addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, googleOptions)
					.addApi(Fitness.RECORDING_API)
					.addApi(Fitness.SESSIONS_API)
					.addApi(Fitness.CONFIG_API)
					.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
						// connected
						@Override
						public void onConnected(Bundle bundle) {
							// Stops the session by the identifier given here, which must match the
							// identifier used when the session was inserted.
							stopSessionWithClient(stopClient, sessionName);
						}

						// connection suspended
						@Override
						public void onConnectionSuspended(int cause) {
							connectIfNeeded(stopClient);
						}
					})
					.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
							// The stop listener reports the failure with tag "3" but, unlike the
							// start listener, keeps the stored identifier and does not retry.
							logConnectionFailure(result);
						}
					})
					.build();
			connectIfNeeded(stopClient);
		} catch (Throwable t) {
			// Same retry rule as startSession: up to three further calls of stopSession, then a
			// give-up event and a reset of the shared count.
			handleError(t, stopClient);

			if (retryCount < 3) {
				++retryCount;
				stopSession(sessionName);
			} else {
				Analytics.logItemView("c_google_fit_stop_session_error_all_retries_failed");
				retryCount = 0;
			}
		}
	}

	/**
	 * Logs the connection result, sends an analytics event built from its code, resolution flag
	 * and message, and shows an error notification carrying the resolution.
	 */
	private static void logConnectionFailure(com.google.android.gms.common.ConnectionResult result) {
		Logger.d("onConnectionFailed: " + result);
		Analytics.logViewItem("c_google_api_client_connection_error",
				ResourceUtils.getString(R.string.event_google_api_error,
						result.getErrorCode(), result.hasResolution(), result.getErrorMessage(), "3"));
		Notifications.showGoogleFitErrorNotification(result.getErrorCode(), result.getResolution());
	}

	/**
	 * Calls connect(2) only when isConnected() and isConnecting() both return false, so an
	 * active or pending client is left alone. A null client is ignored.
	 */
	private static void connectIfNeeded(GoogleApiClient client) {
		if (client != null && !client.isConnected() && !client.isConnecting()) client.connect(2);
	}

	/**
	 * Subscribes to DataType.TYPE_ACTIVITY_SEGMENT. onSuccess is posted, not run inline.
	 * retryIfFailed decides whether failures restart the whole start flow and whether the
	 * subscribe error event is logged.
	 */
	private static synchronized void subscribeWithRetry(final GoogleApiClient subscribeWithRetryClient,
			final Runnable onSuccess, final boolean retryIfFailed, final String sessionName,
			final long startTimeMillis, final String activity) {
		// Failures reach two places: a failed status in the result callback, or a throwable from
		// the call itself in the catch below.
		try {
			Fitness.RecordingApi
					.subscribe(subscribeWithRetryClient, DataType.TYPE_ACTIVITY_SEGMENT)
					.setResultCallback(new ResultCallback() {
						@Override
						public void onResult(Result result) {
							// The raw callback type needs a cast; the subscribe call yields a
							// Status.
							handleSubscribeResult((Status) result);
						}

						public void handleSubscribeResult(Status status) {
							Logger.info("subscribe status.isSuccess() = " + status.isSuccess());
							Logger.verbose("subscribe status = " + status);

							// Updated before the success check, so isSyncDue measures from the
							// latest attempt and not only from the latest success.
							AppPreferences.updateGoogleFitLatestApiCallToGetTokenTimestamp();

							if (status.isSuccess()) {
								// A successful subscribe resets the shared counter and clears any
								// earlier error notification.
								retryCount = 0;
								Notifications.cancelGoogleFitErrorNotification();
								Analytics.logItemView("c_google_fit_subscribe_ok");

								// Posted rather than run inline, so the next step runs after this
								// callback and lock have returned.
								if (onSuccess != null) AppUtils.post(onSuccess);
							} else {
								// The subscribe error event is sent only for the start flow; the
								// subscribe and unsubscribe path logs solely through
								// handleStatusError.
								if (retryIfFailed) {
									Analytics.logViewItem("c_google_fit_subscribe_error",
											ResourceUtils.getString(R.string.event_google_fit_error_code,
													status.getStatusCode()));
								}

								// handleStatusError disconnects the client and runs this runnable
								// only for status code 5000; any other code ends the flow after
								// logging.
								handleStatusError(status, subscribeWithRetryClient, "1", new Runnable() {
									@Override
									public void run() {
										if (retryIfFailed) {
											if (retryCount < 3) {
												++retryCount;
												startSession(sessionName, startTimeMillis, activity);
											} else {
												// Giving up clears the identifier; 5000 is logged as
												// the event code because only that code reaches this
												// runnable.
												AppPreferences.setGoogleFitSessionIdentifier(null, null);
												Analytics.logViewItem(
														"c_google_fit_start_session_error_all_retries_failed",
														ResourceUtils.getString(R.string.event_google_fit_error_code,
																5000));
												Notifications.showGoogleFitErrorNotification(status.getStatusCode(),
														status.getResolution());
												retryCount = 0;
											}
										}
									}
								});
							}
						}
					});
		} catch (Throwable t) {
			handleError(t, subscribeWithRetryClient);

			// Thrown errors restart the start flow only when retryIfFailed is set; the subscribe
			// path just logs and disconnects.
			if (retryIfFailed) {
				if (retryCount < 3) {
					++retryCount;
					startSession(sessionName, startTimeMillis, activity);
				} else {
					AppPreferences.setGoogleFitSessionIdentifier(null, null);
					Analytics.logItemView("c_google_fit_start_session_error_all_retries_failed");
					retryCount = 0;
				}
			}
		}
	}

	/**
	 * Last step of the start flow: it creates the session on the connected client and then
	 * releases that client.
	 */
	private static synchronized void insertSession(final GoogleApiClient insertSessionClient,
			final String sessionName, final long startTimeMillis, final String activity) {
		try {
			// The client may have dropped while the posted runnable waited, so readiness is
			// checked again with tag "5".
			if (!isReadyForSession(insertSessionClient, "5")) {
				if (retryCount < 3) {
					++retryCount;
					startSession(sessionName, startTimeMillis, activity);
				} else {
					AppPreferences.setGoogleFitSessionIdentifier(null, null);
					Analytics.logItemView("c_google_fit_start_session_error_all_retries_failed");
					retryCount = 0;
				}

				return;
			}

			// The parameter sessionName becomes the identifier, while the visible name comes from
			// getSessionName and the activity from toFitActivityType.
			com.google.android.gms.fitness.data.Session session = new com.google.android.gms.fitness.data.Session.Builder()
					.setName(getSessionName())
					.setActivity(toFitActivityType(activity))
					.setIdentifier(sessionName)
					.setStartTime(startTimeMillis, TimeUnit.MILLISECONDS)
					.build();

			Fitness.SessionsApi
					.startSession(insertSessionClient, session)
					.setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(Status status) {
							Logger.info("startSession status.isSuccess() = " + status.isSuccess());
							Logger.verbose("startSession status = " + status);

							if (status.isSuccess()) {
								retryCount = 0;
								Notifications.cancelGoogleFitErrorNotification();
								// On success the start client is disconnected; the stop flow later
								// connects its own client.
								disconnectClient(insertSessionClient);
								Analytics.logItemView("c_google_fit_start_session_ok");
							} else {
								Analytics.logViewItem("c_google_fit_start_session_error",
										ResourceUtils.getString(R.string.event_google_fit_error_code,
												status.getStatusCode()));

								// Only status code 5000 runs this retry; other failure codes end
								// the flow with the identifier still stored.
								handleStatusError(status, insertSessionClient, "2", new Runnable() {
									@Override
									public void run() {
										if (retryCount < 3) {
											++retryCount;
											startSession(sessionName, startTimeMillis, activity);
										} else {
											AppPreferences.setGoogleFitSessionIdentifier(null, null);
											Analytics.logViewItem(
													"c_google_fit_start_session_error_all_retries_failed",
													ResourceUtils.getString(R.string.event_google_fit_error_code,
															5000));
											Notifications.showGoogleFitErrorNotification(status.getStatusCode(),
													status.getResolution());
											retryCount = 0;
										}
									}
								});
							}
						}
					});
		} catch (Throwable t) {
			handleError(t, insertSessionClient);

			if (retryCount < 3) {
				++retryCount;
				startSession(sessionName, startTimeMillis, activity);
			} else {
				AppPreferences.setGoogleFitSessionIdentifier(null, null);
				Analytics.logItemView("c_google_fit_start_session_error_all_retries_failed");
				retryCount = 0;
			}
		}
	}

	/**
	 * Stops the session through the connected stop client, then chains into unsubscribe on
	 * success.
	 */
	private static synchronized void stopSessionWithClient(final GoogleApiClient stopSessionWithClient,
			final String sessionName) {
		// A client that is not ready is already disconnected here, so the retry rebuilds it
		// through stopSession.
		if (!isReadyForSession(stopSessionWithClient, "3")) {
			if (retryCount < 3) {
				++retryCount;
				stopSession(sessionName);
			} else {
				Analytics.logItemView("c_google_fit_stop_session_error_all_retries_failed");
				retryCount = 0;
			}

			return;
		}

		try {
			Fitness.SessionsApi
					.stopSession(stopSessionWithClient, sessionName)
					.setResultCallback(new ResultCallback() {
						@Override
						public void onResult(Result result) {
							// The raw callback type needs a cast; stopSession yields a
							// SessionStopResult whose Status is read below.
							handleStopResult((com.google.android.gms.fitness.result.SessionStopResult) result);
						}

						public void handleStopResult(com.google.android.gms.fitness.result.SessionStopResult result) {
							Status status = result.getStatus();

							Logger.info("stopSession status.isSuccess() = " + status.isSuccess());
							Logger.verbose("stopSession status = " + status);

							if (status.isSuccess()) {
								retryCount = 0;
								Notifications.cancelGoogleFitErrorNotification();
								// unsubscribe reuses this still connected client and disconnects
								// it once its own result arrives.
								unsubscribe(stopSessionWithClient);
								Analytics.logItemView("c_google_fit_stop_session_ok");
							} else {
								Analytics.logViewItem("c_google_fit_stop_session_error",
										ResourceUtils.getString(R.string.event_google_fit_error_code,
												status.getStatusCode()));

								// Same rule as the start side: only code 5000 retries, and the
								// stop flow never clears the stored identifier.
								handleStatusError(status, stopSessionWithClient, "3", new Runnable() {
									@Override
									public void run() {
										if (retryCount < 3) {
											++retryCount;
											stopSession(sessionName);
										} else {
											Analytics.logViewItem(
													"c_google_fit_stop_session_error_all_retries_failed",
													ResourceUtils.getString(R.string.event_google_fit_error_code,
															5000));
											Notifications.showGoogleFitErrorNotification(status.getStatusCode(),
													status.getResolution());
											retryCount = 0;
										}
									}
								});
							}
						}
					});
		} catch (Throwable t) {
			// A throwable from the stop call disconnects the client and retries the stop flow
			// under the shared count.
			handleError(t, stopSessionWithClient);

			if (retryCount < 3) {
				++retryCount;
				stopSession(sessionName);
			} else {
				Analytics.logItemView("c_google_fit_stop_session_error_all_retries_failed");
				retryCount = 0;
			}
		}
	}

	/**
	 * Removes the DataType.TYPE_ACTIVITY_SEGMENT subscription. The client is disconnected on
	 * success, by handleStatusError on failure, or by isReadyForSession when it is not ready.
	 */
	private static synchronized void unsubscribe(final GoogleApiClient unsubscribeClient) {
		try {
			// A client that is not ready is disconnected by isReadyForSession and the subscription
			// stays in place.
			if (!isReadyForSession(unsubscribeClient, "6")) return;

			Fitness.RecordingApi
					.unsubscribe(unsubscribeClient, DataType.TYPE_ACTIVITY_SEGMENT)
					.setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(Status status) {
							Logger.info("unsubscribe status.isSuccess() = " + status.isSuccess());
							Logger.verbose("unsubscribe status = " + status);

							if (status.isSuccess()) {
								retryCount = 0;
								Notifications.cancelGoogleFitErrorNotification();
								// Success releases the client here, the end of both the stop chain
								// and the subscribe chain.
								disconnectClient(unsubscribeClient);
								Analytics.logItemView("c_google_fit_unsubscribe_ok");
							} else {
								Analytics.logViewItem("c_google_fit_unsubscribe_error",
										ResourceUtils.getString(R.string.event_google_fit_error_code,
												status.getStatusCode()));
								// No runnable is passed, so even code 5000 leads to no retry; the
								// failure is only disconnected and reported.
								handleStatusError(status, unsubscribeClient, "4", null);
							}
						}
					});
		} catch (Throwable t) {
			handleError(t, unsubscribeClient);
		}
	}

	/**
	 * Combines three checks, each logging its own exception tag when it fails, and disconnects the
	 * client when any fails.
	 */
	private static boolean isReadyForSession(GoogleApiClient client, String operation) {
		// The checks short-circuit, so only the first failing one is logged; the suffix marks
		// which one, for example "5.3" for a client that is not connected in insertSession.
		boolean result = isGoogleFitEnabled(operation + ".1")
				&& isPlayServicesAvailable(operation + ".2")
				&& isClientConnected(client, operation + ".3");

		if (!result) disconnectClient(client);

		return result;
	}

	/**
	 * Used before a client exists, so it checks only Fit being enabled and Play services, and
	 * disconnects nothing.
	 */
	private static boolean isPrefsReady(String operation) {
		return isGoogleFitEnabled(operation + ".1")
				&& isPlayServicesAvailable(operation + ".2");
	}

	/**
	 * Handles a failed Status in every result callback, releasing the client and either scheduling
	 * the caller's retry or reporting the failure.
	 */
	private static void handleStatusError(Status status,
			GoogleApiClient statusErrorClient, String operation, Runnable onResolutionRequired) {
		// Disconnects first, so a retry always starts from a disconnected client.
		disconnectClient(statusErrorClient);

		// Code 5000 only posts the caller's runnable and skips both the notification and the
		// exception log.
		if (status.getStatusCode() == 5000) {
			if (onResolutionRequired != null) AppUtils.post(onResolutionRequired);
		} else {
			// Codes 5009 and 5020 are logged without a notification; for example, 5009 in
			// operation "2" only logs the text ending "in method 2" under tag "465".
			if (status.getStatusCode() != 5009
					&& status.getStatusCode() != 5020) {
				Notifications.showGoogleFitErrorNotification(status.getStatusCode(), status.getResolution());
			}

			String errorText = "!status.isSuccess(), status.getStatusCode() = "
					+ status.getStatusCode() + ", status.hasResolution() = "
					+ status.hasResolution() + ", in method " + operation;
			Logger.d(errorText);
			Analytics.logException("465", new Exception(errorText));
		}
	}

	/**
	 * Logs the throwable under tag "294" and releases the client; the caller chooses whether to
	 * retry.
	 */
	private static void handleError(Throwable t, GoogleApiClient errorClient) {
		Analytics.logException("294", t);
		disconnectClient(errorClient);
	}

	/**
	 * Reads the Fit preference and logs tag "295" when it is off; it returns the preference value
	 * unchanged.
	 */
	private static boolean isGoogleFitEnabled(String operation) {
		boolean isGoogleFitEnabled = AppPreferences.isGoogleFit();

		if (!isGoogleFitEnabled) {
			String errorText = "!Prefs.isGoogleFitEnabled() in method " + operation;
			Logger.d(errorText);
			Analytics.logException("295", new Exception(errorText));
		}

		return isGoogleFitEnabled;
	}

	private static boolean isPlayServicesAvailable(String operation) {
		boolean isAvailable = GoogleFitActivity.isPlayServicesAvailable();

		if (!isAvailable) {
			String errorText = "!isGooglePlayServicesAvailable in method " + operation;
			Logger.d(errorText);
			Analytics.logException("296", new Exception(errorText));
		}

		return isAvailable;
	}

	/**
	 * A null client counts as not connected and is logged under tag "297", so callers need no
	 * separate null check.
	 */
	private static boolean isClientConnected(GoogleApiClient client, String operation) {
		boolean isClientConnected = client != null && client.isConnected();

		if (!isClientConnected) {
			String errorText = "client == null || !client.isConnected() in method " + operation;
			Logger.d(errorText);
			Analytics.logException("297", new Exception(errorText));
		}

		return isClientConnected;
	}

	/**
	 * Calls disconnect() only when isConnected() or isConnecting() returns true. A null client
	 * is ignored.
	 */
	private static synchronized void disconnectClient(GoogleApiClient client) {
		if (client != null && (client.isConnected() || client.isConnecting())) client.disconnect();
	}

	/**
	 * Builds the session's visible name rather than its identifier.
	 */
	private static String getSessionName() {
		String title = AppPreferences.getTitle();

		// The workout title is used only when an id is stored and the title is not empty;
		// otherwise the configured Fit name is used.
		if (AppPreferences.hasId() && !AppUtils.isEmpty(title)) {
			return title;
		} else {
			String name = AppPreferences.getGoogleFitName();
			// The stored Fit name goes through checkName with true, and its result is returned as
			// the name.
			return GoogleFitSettingsFragment.checkName(name, true);
		}
	}

	/**
	 * Maps the app's activity value to the Fit activity string by comparing it with each
	 * preference entry value from resources, in order, and returns the first match.
	 */
	private static String toFitActivityType(String activity) {
		// An empty value falls back to the activity stored in preferences, so callers may pass ""
		// to use the configured choice.
		if (AppUtils.isEmpty(activity)) activity = AppPreferences.getGoogleFitActivity();

		// The comparison uses equals against the resource strings, so it is exact and
		// case-sensitive.
		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_aerobics))) {
			return "aerobics";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_biking))) {
			return "biking";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_boxing))) {
			return "boxing";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_calisthenics))) {
			return "calisthenics";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_circuit_training))) {
			return "circuit_training";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_crossfit))) {
			return "crossfit";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_dancing))) {
			return "dancing";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_elliptical))) {
			return "elliptical";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_ergometer))) {
			return "ergometer";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_walking_fitness))) {
			return "walking.fitness";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_gymnastics))) {
			return "gymnastics";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_biking_hand))) {
			return "biking.hand";
		}

		// The high-intensity entry maps to the same string that the unmatched fallback at the end
		// returns.
		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_high_intensity_interval_training))) {
			return "interval_training.high_intensity";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_hiking))) {
			return "hiking";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_interval_training))) {
			// The plain interval training entry has its own Fit string, separate from the
			// high-intensity one above.
			return "interval_training";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_running_jogging))) {
			return "running.jogging";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_jump_rope))) {
			return "jump_rope";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_kettlebell_training))) {
			return "kettlebell_training";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_kickboxing))) {
			return "kickboxing";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_martial_arts))) {
			return "martial_arts";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_meditation))) {
			return "meditation";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_mixed_martial_arts))) {
			return "martial_arts.mixed";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_biking_mountain))) {
			return "biking.mountain";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_walking_nordic))) {
			return "walking.nordic";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_swimming_open_water))) {
			return "swimming.open_water";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_other))) {
			return "other";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_p90x))) {
			return "p90x";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_pilates))) {
			return "pilates";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_swimming_pool))) {
			return "swimming.pool";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_biking_road))) {
			return "biking.road";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_rowing))) {
			return "rowing";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_rowing_machine))) {
			return "rowing.machine";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_running))) {
			return "running";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_running_sand))) {
			return "running.sand";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_biking_spinning))) {
			return "biking.spinning";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_stair_climbing))) {
			return "stair_climbing";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_stair_climbing_machine))) {
			return "stair_climbing.machine";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_biking_stationary))) {
			return "biking.stationary";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_strength_training))) {
			return "strength_training";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_swimming))) {
			return "swimming";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_running_treadmill))) {
			return "running.treadmill";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_walking_treadmill))) {
			return "walking.treadmill";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_walking))) {
			return "walking";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_weightlifting))) {
			return "weightlifting";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_wheelchair))) {
			return "wheelchair";
		}

		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_yoga))) {
			return "yoga";
		}

		// The last listed entry; any value that none of the comparisons matched falls through to
		// the default below.
		if (activity.equals(ResourceUtils
				.getString(R.string.entry_value_google_fit_activity_zumba))) {
			return "zumba";
		}

		// default value

		String errorText = "activity for value " + activity + " is not defined";
		// An unmatched value is logged with its text under tag "298" rather than thrown, so a
		// session can still be created.
		Logger.d(errorText);
		Analytics.logException("298", new Exception(errorText));

		// Unmatched values are recorded as high-intensity interval training.
		return "interval_training.high_intensity";
	}

}
