/*
 * Wraps one notification refresh request so it can be posted as a Runnable. The constructor keeps
 * all six values, and run forwards only the ongoing and sound flags to the service's
 * refreshNotification.
 */
package com.lordaria.tabatatimer.ui.service;

public final class BackgroundServiceRunnable implements Runnable {

    private final BackgroundService service;
    private final boolean ongoing;
    private final String msg;
    private final int leftMillis;
    private final boolean soundRequired;
    private final int countDownValueSeconds;

    public BackgroundServiceRunnable(BackgroundService service, boolean ongoing, String msg, int leftMillis,
                              boolean soundRequired, int countDownValueSeconds) {
        this.service = service;
        this.ongoing = ongoing;
        this.msg = msg;
        this.leftMillis = leftMillis;
        this.soundRequired = soundRequired;
        this.countDownValueSeconds = countDownValueSeconds;
    }

    @Override
    public final void run() {
        // The service does the work on whatever thread runs this Runnable.
        service.refreshNotification(ongoing, soundRequired);
    }
}
