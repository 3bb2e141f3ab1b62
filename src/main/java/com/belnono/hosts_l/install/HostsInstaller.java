/*
 * Replaces the phone's hosts file as root during one background pass, shown behind a spinner the
 * user cannot dismiss. install stores the context and check box in fields and starts InstallTask.
 * doInBackground fixes permissions, copies a one-time backup, runs the root shell script, compares
 * the result with the downloaded file, reapplies protection and reads the version info. It leaves
 * the shell output and version map in fields that onPostExecute reads on the main thread to report
 * the outcome and set the check box.
 */
package com.belnono.hosts_l.install;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.Toast;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.check.HostsVersionReader;
import com.belnono.hosts_l.i.FileCopier;
import com.belnono.hosts_l.protect.ProtectDialog;
import com.belnono.hosts_l.shell.RootShell;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Replaces /system/etc/hosts with the downloaded hosts file in the cache directory, keeping the
 * phone's own file in files/backup the first time.
 */
public class HostsInstaller
{
    /**
     * These fields are shared by install and the task, so one installer object handles one install
     * at a time; a second call would overwrite them while the first task still reads them.
     */
    private Context context = null;
    private CheckBox checkBox = null;
    private ProgressDialog progressDialog = null;
    private List<String> results = null;
    private Map<String, String> versionValues = null;

    public void install(Context From, CheckBox checkBox)
    {
        context = From;
        this.checkBox = checkBox;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.install_doing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // The spinner can only be closed by onPostExecute, so it stays up for the whole shell
        // script.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new InstallTask().execute();
    }

    private class InstallTask extends AsyncTask<Object, Object, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... params)
        {
            ProtectDialog protectDialog = new ProtectDialog();
            // Runs before the hosts file is read for the backup and replaced, and applyProtect
            // runs after, so the protect state is applied to the new file.
            protectDialog.fixPermissions(context);
            String backupPath = context.getFilesDir().getAbsolutePath() + "/backup";
            // Only the first install keeps a backup, so it always holds the phone's own file.
            if (!new File(backupPath).exists())
            {
                new FileCopier().copyFile("/system/etc/hosts", backupPath);
            }
            String cacheDir = context.getCacheDir().getAbsolutePath();
            RootShell rootShell = new RootShell();
            // Order matters: PATH gains the cache directory so "busybox" resolves, busybox is made
            // executable, /system is remounted writable, the old file is removed and the new one
            // copied and set to 644, then /system goes back to read-only and busybox back to 600.
            // If the first remount fails, the later steps print "Read-only file system", which
            // onPostExecute collects.
            results = rootShell.exec(new String[]{
                    "export PATH=$PATH:" + cacheDir,
                    "chmod 777 " + cacheDir + "/busybox",
                    "busybox mount -o rw,remount /system",
                    "busybox rm -rf /system/etc/hosts",
                    "busybox cp " + cacheDir + "/hosts /system/etc/hosts",
                    "busybox chmod 644 /system/etc/hosts",
                    "busybox mount -o ro,remount /system",
                    "chmod 600 " + cacheDir + "/busybox"
            });
            // The hosts file counts as installed only when it now holds the downloaded file.
            boolean installed = new FileCopier().hasSameContent(cacheDir + "/hosts", "/system/etc/hosts");
            protectDialog.applyProtect(context);
            // Read after the copy, so the kind reflects whatever file is now in /system/etc/hosts.
            versionValues = new HostsVersionReader().readVersionInfo(context);
            return installed;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            progressDialog.cancel();
            StringBuilder errorString = new StringBuilder();
            // results holds the shell output lines. For example, the line "rm: /system/etc/hosts:
            // Read-only file system" is appended to the failure toast, and other lines are
            // ignored.
            for (String line : results)
            {
                if (line.contains("Read-only file system"))
                {
                    errorString.append(line).append('\n');
                }
            }
            // Either a read-only line or a content mismatch counts as failure, so a copy that
            // printed no error but left a different file still reports failure.
            if (errorString.length() != 0 || !result)
            {
                Toast.makeText(context, context.getString(R.string.install_failed) + errorString.toString(), Toast.LENGTH_LONG).show();
            } else
            {
                Toast.makeText(context, R.string.install_success, Toast.LENGTH_SHORT).show();
            }
            String localHostsKind = versionValues.get("LOCAL_HOSTS_KIND");
            // The box is set on success and on failure alike, from the kind read back: LOCAL_AD,
            // LOCAL_RE or LOCAL_AR tick it with that text, and a missing or other kind unticks it
            // and shows "hosts none".
            checkBox.setChecked(true);
            if ("LOCAL_AD".equals(localHostsKind))
            {
                checkBox.setText(R.string.AD_hosts_last_version);
            } else if ("LOCAL_RE".equals(localHostsKind))
            {
                checkBox.setText(R.string.RE_hosts_last_version);
            } else if ("LOCAL_AR".equals(localHostsKind))
            {
                checkBox.setText(R.string.AR_hosts_last_version);
            } else
            {
                checkBox.setChecked(false);
                checkBox.setText(R.string.hosts_none);
            }
        }
    }
}
