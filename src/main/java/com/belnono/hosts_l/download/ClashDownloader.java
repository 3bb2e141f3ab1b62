/*
 * Downloads a clash list into the app cache on a background thread while a non-cancelable spinner
 * blocks the screen, then builds a map from it through ClashReader. download stores the context,
 * check box and flow flag in fields that the task reads later, clears the old clash file and
 * starts the task. When the task finishes, a non-empty map opens ChooseHostsDialog with those
 * stored values, and an empty one only shows a failure toast. The spinner is closed in both cases.
 */
package com.belnono.hosts_l.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.Toast;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.h.CacheCleaner;
import com.belnono.hosts_l.k.ChooseHostsDialog;
import com.belnono.hosts_l.g.ClashReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ClashDownloader {

    private Context context = null;
    private ProgressDialog progressDialog = null;
    private CheckBox checkBox = null;
    /**
     * Keys are arrays, so the map looks them up by identity, not by contents. The map stays empty
     * unless the reader fills it.
     */
    private Map<String[], String[]> clashMap = new HashMap<String[], String[]>();
    private boolean isClashFlow = false;

    public void download(Context context, CheckBox checkBox, boolean isClashFlow) {
        this.context = context;
        this.checkBox = checkBox;
        this.isClashFlow = isClashFlow;

        CacheCleaner cacheCleaner = new CacheCleaner();
        cacheCleaner.clearClashFile(this.context);

        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setMessage(this.context.getString(R.string.download_clash));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();

        ClashDownloadTask task = new ClashDownloadTask();
        task.execute();
    }

    private class ClashDownloadTask extends AsyncTask<Object, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Object... objects) {
            String dir = context.getCacheDir().getAbsolutePath();

            try {
                URL url = new URL(context.getString(R.string.clash_url));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Connecting and each read wait at most 3000 ms. A timeout throws, is caught below
                // and leaves the map empty.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                File file = new File(dir + "/clash");
                // getInputStream MUST COME AFTER connection.setRequestProperty()
                try (InputStream inputStream = connection.getInputStream(); FileOutputStream outputStream = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead = 0;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }

                ClashReader clashReader = new ClashReader();
                // This is reached only after the whole body was written, so any earlier exception
                // skips loading and keeps the map empty.
                clashMap = clashReader.loadClashMap(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The result is always null, and onPostExecute decides by the map alone.
            return null;
        }

        /**
         * This runs on the UI thread after doInBackground returns, which is why it may show the
         * toast or the dialog and close the spinner.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // The map is empty when the list could not be downloaded or read, and the dialog has
            // nothing to offer then.
            if (clashMap.isEmpty()) {
                Toast.makeText(context, R.string.clash_download_failed, Toast.LENGTH_LONG).show();
            } else {
                ChooseHostsDialog dialog = new ChooseHostsDialog();
                dialog.showClashDialog(context, clashMap, checkBox, isClashFlow);
            }
            progressDialog.cancel();
        }
    }
}
