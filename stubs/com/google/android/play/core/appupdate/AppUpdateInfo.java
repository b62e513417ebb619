/*
 * Stand-in for com.google.android.play.core.appupdate.AppUpdateInfo (Play Core), which no registry
 * serves. The stand-in's info always says that no update is available.
 */
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
    private final int availableVersionCode;
    private final int updateAvailability;
    private final int installStatus;

    AppUpdateInfo(int availableVersionCode, int updateAvailability, int installStatus) {
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    /** An UpdateAvailability value: 1 = UPDATE_NOT_AVAILABLE, 2 = UPDATE_AVAILABLE. */
    public int updateAvailability() {
        return updateAvailability;
    }

    /** An InstallStatus value: 0 = UNKNOWN, 11 = DOWNLOADED. */
    public int installStatus() {
        return installStatus;
    }

    /** No update type is allowed while no update is available. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability == 2;
    }
}
