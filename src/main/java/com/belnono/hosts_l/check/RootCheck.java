/*
 * First step of the startup checks: looks for root access on a background task behind a
 * non-cancellable spinner, then starts NetCheck, which in turn leads to the busybox install and
 * the status check. The context, snackbar, layouts and check-box map are only stored here and
 * handed along that chain unchanged. Without root, a dialog offers just an exit button, which
 * finishes the activity.
 */
package com.belnono.hosts_l.check;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.widget.CheckBox;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.h.CacheCleaner;

import java.util.Map;

public class RootCheck
{
    private Context context = null;
    private Snackbar snackbar = null;
    private CoordinatorLayout coordinatorLayout = null;
    private DrawerLayout drawerLayout = null;
    private Map<String, CheckBox> checkBoxes = null;
    private ProgressDialog progressDialog = null;

    public void startRootCheck(Context From, Snackbar snackbar, CoordinatorLayout coordinatorLayout, Map<String, CheckBox> checkBoxes, DrawerLayout drawerLayout)
    {
        context = From;
        this.snackbar = snackbar;
        this.coordinatorLayout = coordinatorLayout;
        this.checkBoxes = checkBoxes;
        this.drawerLayout = drawerLayout;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.check_root_doing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new RootCheckTask().execute();
    }

    private class RootCheckTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Written in doInBackground and read in onRootChecked on the UI thread after the task
         * finishes. The Boolean passed between them is always null.
         */
        private boolean rooted = false;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            if (root.shell.core.check.RootAccess.isRootAvailable())
            {
                rooted = true;
                // CacheCleaner.clearCache runs only when root is found, on the background thread,
                // and before NetCheck starts.
                new CacheCleaner().clearCache(context);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            onRootChecked(result);
        }

        protected void onRootChecked(Boolean result)
        {
            if (!rooted)
            {
                // The exit button's cast requires context to be an Activity. The chain stops here
                // and NetCheck is not started.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.no_root_title)
                        .setMessage(R.string.no_root)
                        .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ((Activity) context).finish();
                            }
                        })
                        .show();
            } else
            {
                // Closing this spinner first keeps only NetCheck's spinner on screen.
                progressDialog.cancel();
                new NetCheck().startNetCheck(context, snackbar, coordinatorLayout, checkBoxes, drawerLayout);
            }
        }
    }
}
