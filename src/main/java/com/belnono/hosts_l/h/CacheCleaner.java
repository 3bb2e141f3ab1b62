/*
 * Deletes files the app keeps in its cache directory, and its backup file, showing a short toast
 * for each deletion that fails. clearCache removes the whole cache directory recursively. Each
 * clear method for a single file first checks that the file exists, so a missing file counts as
 * success and shows no toast. clearBackup first tries an ordinary delete, then busybox in a root
 * shell.
 */
package com.belnono.hosts_l.h;

import android.content.Context;
import android.widget.Toast;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.shell.RootShell;

import java.io.File;

public class CacheCleaner {

    /**
     * Deletes children before their parent, because a directory must be empty before delete()
     * succeeds.
     */
    private static void deleteRecursively(File file, Context context) {
        // Plain files and empty directories take the else branch and are deleted directly.
        if (!file.isFile() && file.list().length != 0) {
            /* It's a directory and not empty. Deal with each child. */
            File[] children = file.listFiles();
            for (File child : children) {
                deleteRecursively(child, context);
            }
            // A failure here or at any depth falls through to the toast, so one call can show
            // several toasts.
            if (file.delete()) {
                return;
            }
        } else {
            if (file.delete()) {
                return;
            }
        }
        Toast.makeText(context, context.getString(R.string.cache_del_failed), Toast.LENGTH_SHORT).show();
    }

    public void clearCache(final Context context) {
        String path = context.getCacheDir().getAbsolutePath();
        File dir = new File(path);
        // Removes the cache directory itself, not just its contents.
        deleteRecursively(dir, context);
    }

    public void clearTempHosts(Context context) {
        String path = context.getCacheDir().getAbsolutePath() + "/tempHosts";
        File tempHostsFile = new File(path);
        // The exists() check keeps a missing file from being reported as a failed delete.
        if (tempHostsFile.exists() && !tempHostsFile.delete()) {
            Toast.makeText(context, context.getString(R.string.cache_del_failed), Toast.LENGTH_SHORT).show();
        }
    }

    public void clearVersionFile(Context context) {
        String path = context.getCacheDir().getAbsolutePath() + "/version";
        File versionFile = new File(path);
        if (versionFile.exists() && !versionFile.delete()) {
            Toast.makeText(context, context.getString(R.string.version_del_failed), Toast.LENGTH_SHORT).show();
        }
    }

    public void clearClashFile(Context context) {
        String path = context.getCacheDir().getAbsolutePath() + "/clash";
        File clashFile = new File(path);
        if (clashFile.exists() && !clashFile.delete()) {
            Toast.makeText(context, context.getString(R.string.clash_del_failed), Toast.LENGTH_SHORT).show();
        }
    }

    public void clearHostsFile(Context context) {
        String path = context.getCacheDir().getAbsolutePath() + "/hosts";
        File hostsFile = new File(path);
        if (hostsFile.exists() && !hostsFile.delete()) {
            Toast.makeText(context, context.getString(R.string.hosts_temp_del_failed), Toast.LENGTH_SHORT).show();
        }
    }

    // Falls back to busybox in a root shell when the backup cannot be deleted normally.
    public void clearBackup(Context context) {
        // busybox is expected in the cache directory; that directory is added to PATH so the bare
        // name "busybox" resolves.
        String busyboxPath = context.getCacheDir().getAbsolutePath();
        String backupPath = context.getFilesDir().getAbsolutePath() + "/backup";
        File backupFile = new File(backupPath);

        // Short-circuit order: the root shell runs only when the file exists and deleteFile fails,
        // and the toast appears only when exec then returns a non-empty list. The busybox binary
        // is made executable for the rm, then set back to 600.
        if (backupFile.exists() && !context.deleteFile("backup") && new RootShell().exec(new String[]{
                "export PATH=$PATH:" + busyboxPath,
                "chmod 777 " + busyboxPath + "/busybox",
                "busybox rm -rf " + backupPath,
                "chmod 600 " + busyboxPath + "/busybox"}).size() != 0) {
            Toast.makeText(context, context.getString(R.string.backup_del_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
