/*
 * Second step of the startup checks: tests for network access on a background task while a
 * non-cancellable spinner shows, and on success moves on to the busybox install. startNetCheck
 * stores the context, snackbar, layouts and check-box map, and they are passed unchanged to
 * BusyboxInstaller. Without a network the user gets only an exit choice, which finishes the
 * activity.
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
import com.belnono.hosts_l.busybox.BusyboxInstaller;

import java.util.Map;

class NetCheck
{
    private Context context = null;
    private Snackbar snackbar = null;
    private CoordinatorLayout coordinatorLayout = null;
    private DrawerLayout drawerLayout = null;
    private Map<String, CheckBox> checkBoxes = null;
    private ProgressDialog progressDialog = null;

    void startNetCheck(Context From, Snackbar snackbar, CoordinatorLayout coordinatorLayout, Map<String, CheckBox> checkBoxes, DrawerLayout drawerLayout)
    {
        context = From;
        this.snackbar = snackbar;
        this.coordinatorLayout = coordinatorLayout;
        this.drawerLayout = drawerLayout;
        this.checkBoxes = checkBoxes;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.check_net_doing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new NetCheckTask().execute();
    }

    private class NetCheckTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Set on the background thread and read in onNetChecked, which AsyncTask runs on the UI
         * thread after doInBackground has returned. The Boolean result handed between them is
         * always null and is not used.
         */
        private boolean connected = false;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            if (DefaultServerSetter.checkNetwork(context))
            {
                connected = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            onNetChecked(result);
        }

        protected void onNetChecked(Boolean result)
        {
            if (!connected)
            {
                // On failure the chain stops here. The dialog's single button finishes the
                // activity, which requires context to be an Activity.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.no_net)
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
                // The spinner is closed before the next step opens its own.
                progressDialog.cancel();
                new BusyboxInstaller().startBusyboxInstall(context, snackbar, coordinatorLayout, checkBoxes, drawerLayout);
            }
        }
    }
}
