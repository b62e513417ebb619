/*
 * Stand-in for com.google.android.play.core.install.InstallStateUpdatedListener (Play Core), which
 * no registry serves.
 */
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
