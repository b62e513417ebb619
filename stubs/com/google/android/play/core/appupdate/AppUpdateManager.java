/*
 * Stand-in for com.google.android.play.core.appupdate.AppUpdateManager (Play Core in-app updates),
 * which no registry serves.
 */
package com.google.android.play.core.appupdate;

import android.content.IntentSender;

import com.google.android.play.core.common.IntentSenderForResultStarter;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.Task;

public interface AppUpdateManager {
    Task<AppUpdateInfo> getAppUpdateInfo();

    void registerListener(InstallStateUpdatedListener listener);

    void unregisterListener(InstallStateUpdatedListener listener);

    boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, IntentSenderForResultStarter starter,
            int requestCode) throws IntentSender.SendIntentException;

    Task<Void> completeUpdate();
}
