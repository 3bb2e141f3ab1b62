/*
 * Replaces any snackbar still showing with a new long one that has an empty confirm action, then
 * returns it for the caller to pass back next time.
 */
package com.belnono.hosts_l.shell;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.j.SnackbarDismisser;

public class SnackbarHelper {
    public static Snackbar show(Snackbar whatsnew,View view,String text) {

        // A null or hidden previous snackbar is skipped.
        if (whatsnew != null && whatsnew.isShown()) {
            whatsnew.dismiss();
        }
        final Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.confirm, new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        // The snackbar is not shown here; it is handed to SnackbarDismisser.showAfterDelay.
        SnackbarDismisser.showAfterDelay(snackbar);
        return snackbar;
    }


}
