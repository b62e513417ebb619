/*
 * Stand-in for com.google.android.play.core.appupdate.AppUpdateManagerFactory (Play Core in-app
 * updates), which no registry serves. Its manager reports no update: getAppUpdateInfo completes
 * with an info whose availability is UPDATE_NOT_AVAILABLE, no update flow starts, and no install
 * state is ever reported.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.play.core.common.IntentSenderForResultStarter;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public final class AppUpdateManagerFactory {
    private static final String TAG = "AppUpdate";
    private static final int UPDATE_NOT_AVAILABLE = 1;
    private static final int INSTALL_STATUS_UNKNOWN = 0;

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new NoUpdateManager();
    }

    private static final class NoUpdateManager implements AppUpdateManager {
        private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

        @Override
        public Task<AppUpdateInfo> getAppUpdateInfo() {
            Log.d(TAG, "no update available");
            return new DoneTask<>(true, new AppUpdateInfo(0, UPDATE_NOT_AVAILABLE, INSTALL_STATUS_UNKNOWN));
        }

        @Override
        public synchronized void registerListener(InstallStateUpdatedListener listener) {
            listeners.add(listener);
        }

        @Override
        public synchronized void unregisterListener(InstallStateUpdatedListener listener) {
            listeners.remove(listener);
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType,
                IntentSenderForResultStarter starter, int requestCode) {
            // There is never an update to install, so no flow starts.
            Log.d(TAG, "no update flow: no update available");
            return false;
        }

        @Override
        public Task<Void> completeUpdate() {
            // No update was downloaded, so there is nothing to complete: the task never succeeds.
            return new DoneTask<>(false, null);
        }
    }

    /** A task that is already done; a successful one tells its listeners on the main thread. */
    private static final class DoneTask<ResultT> extends Task<ResultT> {
        private final boolean successful;
        private final ResultT result;

        DoneTask(boolean successful, ResultT result) {
            this.successful = successful;
            this.result = result;
        }

        @Override
        public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
            if (successful && listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
            }
            return this;
        }
    }
}
