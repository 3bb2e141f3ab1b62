/*
 * Downloads a single hosts file from a given URL into the app cache on a background thread, with a
 * spinner that shows bytes received and offers a cancel button. On success the file goes to
 * HostsWriter when host names were given, or to HostsInstaller when hostNames is null. A user
 * cancel or any exception sets the shared cancelled flag, and onPostExecute then clears the cached
 * file instead.
 */
package com.belnono.hosts_l.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.CheckBox;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.h.CacheCleaner;
import com.belnono.hosts_l.g.HostsWriter;
import com.belnono.hosts_l.install.HostsInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlDownloader {

    private Context context = null;
    private ProgressDialog progressDialog = null;
    private CheckBox checkBox = null;
    private String[] hostNames = null;
    private boolean[] selectedFlags = null;
    /**
     * Written by the cancel button on the UI thread and by the catch block on the background
     * thread. It is read by the download loop and by onPostExecute.
     */
    private boolean cancelled = false;

    private String url = null;

    public void download(Context context, String url, String[] hostNames, boolean[] selectedFlags, CheckBox checkBox) {
        this.context = context;
        this.hostNames = hostNames;
        this.selectedFlags = selectedFlags;
        this.checkBox = checkBox;
        this.url = url;

        CacheCleaner cacheCleaner = new CacheCleaner();
        cacheCleaner.clearHostsFile(context);

        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setMessage(this.context.getString(R.string.connecting));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.setProgress(ProgressDialog.BUTTON_NEGATIVE);
                cancelled = true;
            }
        });
        this.progressDialog.show();

        UrlDownloadTask task = new UrlDownloadTask();
        task.execute();

    }

    private class UrlDownloadTask extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... objects) {

            String dir = context.getCacheDir().getAbsolutePath();
            try {

                // UrlDownloader.this.url picks the field, because the local variable url hides it
                // here.
                URL url = new URL(UrlDownloader.this.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                File file = new File(dir + "/hosts");
                // The stream is opened only after the request properties are set. The output file
                // is opened without append, so each run replaces the cached hosts file.
                try (InputStream inputStream = connection.getInputStream(); FileOutputStream outputStream = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead = 0;
                    int bytesTotal = 0;

                    publishProgress(-1); // Switch the dialog to the downloading message
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        // Checked before writing each buffer, so a cancel drops the chunk just
                        // read. The partial file is cleared in onPostExecute.
                        if (cancelled) {
                            connection.disconnect();
                            break;
                        }
                        outputStream.write(buffer, 0, bytesRead);
                        bytesTotal += bytesRead;
                        publishProgress(bytesTotal);
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                cancelled = true;
                // Closes the dialog here, because onPostExecute does not close it on the cancelled
                // path.
                publishProgress(-2);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!cancelled) {
                // A null hostNames selects direct installation through HostsInstaller. Otherwise
                // the names and flags go to HostsWriter.
                if (hostNames != null){
                    HostsWriter hostsWriter = new HostsWriter();
                    hostsWriter.writeHosts(context, hostNames, selectedFlags, checkBox);
                }
                else {
                    HostsInstaller hostsInstaller = new HostsInstaller();
                    hostsInstaller.install(context, checkBox);
                }
                progressDialog.cancel();
            } else {
                CacheCleaner cacheCleaner = new CacheCleaner();
                cacheCleaner.clearHostsFile(context);
            }
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values[0] == -1) {
                progressDialog.setMessage(context.getString(R.string.downloading));
            } else if (values[0] == -2) {
                progressDialog.cancel();
            } else {
                // Values after -1 are only non-negative byte totals. For example, the total is
                // 8192 after two reads that each filled the 4096-byte buffer.
                progressDialog.setMessage(context.getString(R.string.downloading_progress, values[0]));
            }
        }
    }
}
