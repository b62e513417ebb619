/*
 * Stand-in for com.google.android.play.core.install.InstallState (Play Core), which no registry
 * serves. The stand-in never installs anything, so it never reports a state.
 */
package com.google.android.play.core.install;

public abstract class InstallState {
    public abstract int installStatus();
}
