/*
 * Copies a bundled busybox binary from a raw resource into the app's cache directory on a
 * background task, behind a spinner that cannot be cancelled, then hands off to the status check.
 * The views, snackbar and check-box map are only stored here and passed on unchanged to
 * StatusChecker. startBusyboxInstall must therefore run before the task, which reads those fields.
 */
package com.belnono.hosts_l.busybox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.widget.CheckBox;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.check.StatusChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

public class BusyboxInstaller
{
    private Context context = null;
    private Snackbar snackbar = null;
    private CoordinatorLayout coordinatorLayout = null;
    private DrawerLayout drawerLayout = null;
    private Map<String, CheckBox> checkBoxes = null;
    private ProgressDialog progressDialog = null;

    public void startBusyboxInstall(Context From, Snackbar snackbar, CoordinatorLayout coordinatorLayout, Map<String, CheckBox> checkBoxes, DrawerLayout drawerLayout)
    {
        context = From;
        this.snackbar = snackbar;
        this.coordinatorLayout = coordinatorLayout;
        this.drawerLayout = drawerLayout;
        this.checkBoxes = checkBoxes;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.express_busybox_doing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new ExtractBusyboxTask().execute();
    }

    private class ExtractBusyboxTask extends AsyncTask<Object, Object, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... params)
        {
            // 释放Busybox
            try (InputStream is = context.getResources().openRawResource(R.raw.lack006))
            {
                String cacheDir = context.getCacheDir().getAbsolutePath();
                String output = cacheDir + "/busybox";
                File cache = new File(cacheDir);
                // mkdir is needed because FileOutputStream does not create missing directories.
                if (!cache.exists()) cache.mkdir();
                File temp = new File(output);
                // An existing file with this name is kept untouched. The resource is copied only
                // when the file is absent, for example on first start or after the cache has been
                // cleared.
                if (!temp.exists())
                {
                    try (FileOutputStream fos = new FileOutputStream(output))
                    {
                        byte[] buffer = new byte[8192];
                        int count;
                        // read returns -1 at the end of the stream, which ends the loop. Each
                        // chunk writes only the count of bytes actually read, up to 8192.
                        while ((count = is.read(buffer)) > 0)
                        {
                            fos.write(buffer, 0, count);
                        }
                    }
                }
            } catch (Exception e)
            {
                // A partly copied binary is removed, so the status shows busybox missing and the
                // next start copies it again.
                new File(context.getCacheDir(), "busybox").delete();
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            onExtracted(result);
        }

        protected void onExtracted(Boolean result)
        {
            // The result is not inspected here. Whether or not the copy worked, the dialog closes
            // and StatusChecker runs with the same views and check boxes.
            progressDialog.cancel();
            new StatusChecker().startCheck(context, snackbar, coordinatorLayout, checkBoxes, drawerLayout);
        }
    }
}
