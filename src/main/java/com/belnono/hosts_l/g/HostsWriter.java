/*
 * Appends the hosts lines the user selected to the cached "hosts" file, then hands off to
 * HostsInstaller. writeHosts stores its arguments in fields, shows a spinner dialog that cannot be
 * dismissed, and starts a background task. The task reads those fields, and its UI-thread
 * completion closes the dialog and runs the install with the same context and check box.
 */
package com.belnono.hosts_l.g;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.CheckBox;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.install.HostsInstaller;

import java.io.FileOutputStream;
import java.io.IOException;

public class HostsWriter {


    /**
     * The fields are set by writeHosts and read by WriteHostsTask, so they must be assigned before
     * execute().
     */
    private Context context = null;
    private String[] hostLines = null;
    private boolean[] selected = null;
    private ProgressDialog progressDialog = null;
    private CheckBox checkBox = null;

    public HostsWriter() {

    }

    /**
     * hostLines and selected are parallel: entry j is written only when selected[j] is true, so
     * hostLines must be at least as long as selected.
     */
    public void writeHosts(Context context, String[] hostLines, boolean[] selected, CheckBox checkBox) {
        this.context = context;
        this.hostLines = hostLines;
        this.selected = selected;
        this.checkBox = checkBox;

        // The dialog is not cancelable, so it stays up until onPostExecute cancels it.
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage(this.context.getString(R.string.insert_clash));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        new WriteHostsTask().execute();
    }

    private class WriteHostsTask extends AsyncTask<Object, Void, Boolean> {

        // Appends every selected entry to the cached hosts file.
        @Override
        protected Boolean doInBackground(Object... params) {
            for (int j = 0; j < selected.length; j++) {
                if (selected[j]) {
                    FileOutputStream fout;
                    try {
                        String content = hostLines[j];

                        String path = context.getCacheDir().getAbsolutePath();
                        // Opened in append mode for each entry, so it adds to any earlier
                        // contents. An IOException skips only this entry, and the loop goes on.
                        fout = new FileOutputStream(path + "/hosts", true);
                        fout.write(content.getBytes());
                        fout.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The result is unused: onPostExecute ignores its argument.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            // Runs on the UI thread after every selected entry has been attempted, so the install
            // sees the full file.
            progressDialog.cancel();

            HostsInstaller hostsInstaller = new HostsInstaller();
            hostsInstaller.install(context, checkBox);
        }
    }
}
