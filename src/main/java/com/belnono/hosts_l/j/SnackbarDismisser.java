package com.belnono.hosts_l.j;

import android.support.design.widget.Snackbar;

import java.util.Timer;
import java.util.TimerTask;

public class SnackbarDismisser {

    public SnackbarDismisser() {

    }

    public static void showAfterDelay(final Snackbar snackbar) {
        // Timer runs the task on its own background thread 500 ms later, not on the UI thread,
        // and is cancelled once the task has run, which ends that thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                snackbar.show();
                timer.cancel();
            }
        }, 500);
    }
}
