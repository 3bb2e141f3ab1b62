/*
 * Builds a merged hosts file in the app cache from two downloads and hands it to HostsWriter.
 * DownloadTask first saves the ad list to hosts, then saves the list from customUrl to re, then
 * appends to hosts each custom line that matches no ad host. The background thread talks to the UI
 * thread only through publishProgress codes: -1 for downloading, a byte total, -2 and -4 for
 * failures, -3 for merging, and -5 with a line count. The shared cancelled flag is set by the
 * cancel button or by a failure; it stops later steps and makes onPostExecute clear the hosts file
 * instead of writing it.
 */
package com.belnono.hosts_l.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.h.CacheCleaner;
import com.belnono.hosts_l.g.HostsWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HostsDownloader {

    private Context context = null;
    private ProgressDialog progressDialog = null;
    private ProgressDialog mixDialog = null;
    private CheckBox checkBox = null;
    private String[] hostNames = null;
    private boolean[] selectedFlags = null;
    /**
     * Set from the UI thread by the cancel button and from the background thread on failure. Once
     * it is true, no later step runs and the cached hosts file is cleared at the end.
     */
    private boolean cancelled = false;
    private boolean customStarted = false; // For error toast
    /**
     * Copied from the caller. When true, the screen is kept on only during the merge step, and the
     * flag is released in onPostExecute.
     */
    private boolean keepScreenOn = false;
    private boolean screenFlagSet = false; // Whether the keep screen on flag was actually added

    private String customUrl = null;

    public void download(Context context, String customUrl, String[] hostNames, boolean[] selectedFlags, CheckBox checkBox, boolean keepScreenOn) {
        this.context = context;
        this.hostNames = hostNames;
        this.selectedFlags = selectedFlags;
        this.checkBox = checkBox;
        this.customUrl = customUrl;
        this.keepScreenOn = keepScreenOn;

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

        DownloadTask task = new DownloadTask();
        task.execute();

    }

    private class DownloadTask extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... objects) {

            String dir = context.getCacheDir().getAbsolutePath();
            try {
                // Download the ad hosts first
                URL url = new URL(context.getString(R.string.ad_url));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // A connect or read that takes more than 3000 ms throws, lands in the catch below
                // and aborts both downloads.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.setRequestProperty("Accept-Encoding", "identity"); // Disable GZIP
                File file = new File(dir + "/hosts");

                byte[] buffer = new byte[4096];
                int bytesRead = 0;
                // Counts bytes across both downloads, so the progress message keeps rising for the
                // custom list instead of restarting at zero.
                int bytesTotal = 0;
                // getInputStream MUST COME AFTER connection.setRequestProperty()
                try (InputStream inputStream = connection.getInputStream(); FileOutputStream outputStream = new FileOutputStream(file)) {
                    publishProgress(-1); // Switch the dialog to the downloading message
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        // Checked before each write, so the chunk just read is dropped once the
                        // user taps cancel. The partial file is cleared later.
                        if (cancelled) {
                            connection.disconnect();
                            break;
                        }
                        outputStream.write(buffer, 0, bytesRead);
                        bytesTotal += bytesRead;
                        publishProgress(bytesTotal);
                    }
                }

                // Entering this block sets customStarted, so a failure from here on reports -4
                // with its toast instead of -2.
                if (!cancelled) {
                    // Download custom host file next
                    customStarted = true;
                    url = new URL(customUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    // The custom list goes to a separate file so that mergeHosts can filter it
                    // against the ad list before appending.
                    file = new File(dir + "/re");
                    try (InputStream inputStream = connection.getInputStream(); FileOutputStream outputStream = new FileOutputStream(file)) {
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            if (cancelled) {
                                connection.disconnect();
                                break;
                            }
                            outputStream.write(buffer, 0, bytesRead);
                            bytesTotal += bytesRead;
                            publishProgress(bytesTotal);
                        }
                    }
                }
                if (!cancelled) {
                    // Download done, start mixing
                    publishProgress(-3);
                    // Runs on the background thread right after -3 is published, while the UI
                    // switches to the merge spinner.
                    this.mergeHosts();
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                cancelled = true;
                // Both codes pass the cancelled filter in onProgressUpdate, so the download dialog
                // still gets closed.
                publishProgress(customStarted ? -4 : -2); // -4 once the custom download has started, -2 before

            }
            return null;
        }

        void mergeHosts() {
            String dir = context.getCacheDir().getAbsolutePath();
            List<String> knownHosts = new ArrayList<String>();
            int count = 0;
            try {
                String line = ""; // Cache line content
                String currentHost = ""; // Cache current host url
                try (BufferedReader fileIn = new BufferedReader(new FileReader(dir + "/hosts"))) {
                    while ((line = fileIn.readLine()) != null) {
                        if (!line.contains("#") && !line.equals("")) {
                            currentHost = line.replace("127.0.0.1 ", "");
                            knownHosts.add(currentHost);
                        }
                    }
                }

                // Reset after each skipped line, so the flag describes only the current custom
                // line.
                boolean customHostExists = false; // Whether a custom host already exists in the downloaded hosts
                // Opening hosts in append mode keeps the ad lines already there and adds the
                // custom lines after them.
                try (BufferedReader fileIn = new BufferedReader(new FileReader(dir + "/re"));
                     FileOutputStream fileOut = new FileOutputStream(dir + "/hosts", true)) { // Append = true
                    while ((line = fileIn.readLine()) != null) {
                        for (String knownHost : knownHosts) {
                            if (line.contains(knownHost)) {
                                // Cancel writing if host pre-exists
                                customHostExists = true;
                                break;
                            }
                        }
                        if (customHostExists == false) {
                            line = line + "\n";
                            fileOut.write(line.getBytes());
                            count++;
                            // Passes the number of appended lines as the second value, which only
                            // code -5 reads.
                            publishProgress(-5, count);
                        }
                        else{
                            customHostExists = false;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                cancelled = true; // A partly merged file must not be installed
            }
        }

        /**
         * Removes the keep-screen-on flag only if -3 actually added it, so a failure before
         * merging leaves the window untouched.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Remove the keep screen on flag
            if (screenFlagSet){
                ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Toast.makeText(context, context.getString(R.string.keep_screen_on_hint_off), Toast.LENGTH_SHORT).show();
                keepScreenOn = false;
                screenFlagSet = false;
            }
            // On success the merge spinner exists, because -3 is published before mergeHosts and
            // its update runs before this method.
            if (!cancelled) {
                mixDialog.cancel();
                HostsWriter hostsWriter = new HostsWriter();
                hostsWriter.writeHosts(context, hostNames, selectedFlags, checkBox);
            } else {
                if (mixDialog != null) {
                    mixDialog.cancel(); // Merging failed
                }
                // Any cancel or failure, including a merge error, clears the partly built hosts
                // file, so it is not passed to the writer.
                CacheCleaner cacheCleaner = new CacheCleaner();
                cacheCleaner.clearHostsFile(context);
            }
        }

        /**
         * Once cancelled is set, late byte counts and merge updates are dropped. The two failure
         * codes still get through because they are published after the flag is set.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Error codes are published after cancelled has been set
            if (cancelled == false || values[0] == -2 || values[0] == -4) {
                if (values[0] == -1) {
                    progressDialog.setMessage(context.getString(R.string.downloading));
                } else if (values[0] == -2) {
                    // -2 covers any failure before the custom download started. It closes the
                    // dialog without a toast.
                    progressDialog.cancel();
                } else if (values[0] == -3){
                    // Set the keep screen on flag, if the user wants to; and then show a toast
                    if (keepScreenOn){
                        ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        Toast.makeText(context, context.getString(R.string.keep_screen_on_hint_on), Toast.LENGTH_SHORT).show();
                        screenFlagSet = true;
                    }
                    progressDialog.cancel();
                    mixDialog = new ProgressDialog(context);
                    mixDialog.setMessage(context.getString(R.string.mix_hosts));
                    mixDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mixDialog.setIndeterminate(true);
                    mixDialog.setCancelable(false);
                    mixDialog.show();
                } else if (values[0] == -4){
                    Toast.makeText(context, context.getString(R.string.custom_error), Toast.LENGTH_SHORT).show();
                    progressDialog.cancel();
                } else if (values[0] == -5){
                    // Shows how many custom lines have been appended so far, taken from the second
                    // progress value.
                    mixDialog.setMessage(context.getString(R.string.mix_hosts_count, values[1]));
                } else{
                    // Any non-negative value is the running byte total across both downloads.
                    progressDialog.setMessage(context.getString(R.string.downloading_progress, values[0]));
                }
            }
        }
    }
}
