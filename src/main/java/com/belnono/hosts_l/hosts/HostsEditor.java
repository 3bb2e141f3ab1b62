/*
 * Lets the user replace, throughout the system hosts file, the address that clients1.google.com
 * currently resolves to. startLookup shows a spinner while DetectIpTask resolves that name, but
 * only when the hosts file's first line qualifies. showChangeIpDialog then either explains the
 * premise or offers an edit box prefilled with that address. A valid new address starts
 * ReplaceHostsTask, which rewrites the file in the cache directory, copies it over
 * /system/etc/hosts through a root shell using the extracted busybox, and reports by toast. The
 * shared fields currentIp, newIp, results and the dialogs carry data between these steps.
 */
package com.belnono.hosts_l.hosts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.h.CacheCleaner;
import com.belnono.hosts_l.i.FileCopier;
import com.belnono.hosts_l.protect.ProtectDialog;
import com.belnono.hosts_l.shell.RootShell;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostsEditor
{
    private Context context = null;
    private ProgressDialog loadingDialog = null;
    private ProgressDialog replacingDialog = null;
    private AlertDialog.Builder dialogBuilder = null;
    private List<String> results = null;
    private String currentIp = null;
    private String newIp = null;

    public void startLookup(Context From)
    {
        context = From;
        //启动检测对话框
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(context.getString(R.string.getting_mark_info));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        new DetectIpTask().execute();
    }

    private class DetectIpTask extends AsyncTask<Object, Object, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... params)
        {
            // fixPermissions runs before the hosts file is read and applyProtect runs after it, on
            // both the normal path and the exception path.
            ProtectDialog protectDialog = new ProtectDialog();
            protectDialog.fixPermissions(context);
            new CacheCleaner().clearTempHosts(context);
            // The builder is created here but is only filled and shown later, in
            // showChangeIpDialog on the UI thread.
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setCancelable(false);
            try (BufferedReader br = new BufferedReader(new FileReader("/system/etc/hosts")))
            {
                String line;
                // Only the first line is read. The name is resolved only when that line contains
                // "AR" or "RE"; otherwise currentIp stays null and the premise message is shown.
                if ((line = br.readLine()) != null && (line.contains("AR") || line.contains("RE")))
                {
                    // A failed lookup throws UnknownHostException, which is an IOException, so it
                    // is caught below and currentIp likewise stays null.
                    InetAddress inetAddress = InetAddress.getByName("clients1.google.com");
                    currentIp = inetAddress.getHostAddress();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            protectDialog.applyProtect(context);
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            showChangeIpDialog(result);
        }

        //显示IP修改对话框
        protected void showChangeIpDialog(Boolean result)
        {
            loadingDialog.cancel();
            // With no address to change, only an explanation is shown, and its button just closes
            // the dialog.
            if (currentIp == null)
            {
                dialogBuilder.setMessage(R.string.change_ip_premise);
                dialogBuilder.setNegativeButton(R.string.next_step, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
                dialogBuilder.show();
            } else
            {
                View ipView = LayoutInflater.from(context).inflate(R.layout.change_ip_dialog_layout, null);
                final TextInputLayout ipLayout = ipView.findViewById(R.id.ip_edt_layout);
                final EditText ipEdit = ipView.findViewById(R.id.ip_edt);
                ipEdit.setText(currentIp);
                ipEdit.setSelection(ipEdit.getText().length());
                dialogBuilder.setView(ipView);
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Do nothing
                    }
                });
                // The positive button gets a null listener here and its real handler is attached
                // after show, because getButton returns null before then. A View listener set this
                // way replaces the default handler that closes the dialog, so the dialog stays
                // open while an error is shown.
                dialogBuilder.setPositiveButton(R.string.do_change, null);
                final AlertDialog changeIpDialog = dialogBuilder.create();
                changeIpDialog.show();
                if (changeIpDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                {
                    changeIpDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            newIp = ipEdit.getText().toString();
                            if (!currentIp.equals(newIp))
                            {
                                if ("127.0.0.1".equals(newIp))
                                {
                                    ipLayout.setError(context.getString(R.string.no_zuo_no_die));
                                } else
                                {
                                    String ipRangePattern = "^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$";
                                    Pattern r = Pattern.compile(ipRangePattern);
                                    Matcher m = r.matcher(newIp);
                                    if (m.find())
                                    {
                                        // The edit dialog closes only once the address is
                                        // accepted; the spinner then covers the background
                                        // replace.
                                        changeIpDialog.cancel();
                                        //启动IP替换对话框
                                        replacingDialog = new ProgressDialog(context);
                                        replacingDialog.setMessage(context.getString(R.string.ip_replacing));
                                        replacingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        replacingDialog.setIndeterminate(true);
                                        replacingDialog.setCancelable(false);
                                        replacingDialog.show();
                                        new ReplaceHostsTask().execute();
                                    } else
                                    {
                                        ipLayout.setError(context.getString(R.string.ip_input_error));
                                    }
                                }
                            } else
                            {
                                ipLayout.setError(context.getString(R.string.ip_input_same));
                            }
                        }
                    });
                }
            }
        }
    }

    //替换host文件中IP段
    private class ReplaceHostsTask extends AsyncTask<Object, Object, Boolean>
    {
        protected Boolean doInBackground(Object... params)
        {
            // As in DetectIpTask, fixPermissions comes first and applyProtect is called on every
            // return path.
            ProtectDialog protectDialog = new ProtectDialog();
            protectDialog.fixPermissions(context);
            String cacheDir = context.getCacheDir().getAbsolutePath();
            //生成新的hosts文件
            // The new file is built in the cache directory first, because /system is only
            // writable inside the root shell below.
            try (BufferedReader br = new BufferedReader(new FileReader("/system/etc/hosts"));
                 PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(cacheDir + "/" + "tempHosts"))))
            {
                String line;
                while ((line = br.readLine()) != null)
                {
                    // Only a whole whitespace-separated field equal to currentIp is replaced, on
                    // every line; other lines, and longer addresses that contain it, stay as is.
                    String replace = line.replaceAll("(?<!\\S)" + Pattern.quote(currentIp) + "(?!\\S)", Matcher.quoteReplacement(newIp));
                    out.println(replace);
                }
                // PrintWriter keeps write errors to itself: a file not fully written must not
                // replace the hosts file.
                if (out.checkError())
                {
                    throw new IOException("tempHosts not fully written");
                }
            } catch (IOException e)
            {
                e.printStackTrace();
                // Without a complete new file the hosts file is left as it is.
                protectDialog.applyProtect(context);
                return false;
            }
            RootShell rootShell = new RootShell();
            // The order matters. PATH gains the cache directory so that busybox resolves to the
            // extracted binary, which is made executable first. /system is remounted writable only
            // for the delete, copy and chmod 644, then made read-only again, and the binary's mode
            // is set back to 600.
            results = rootShell.exec(new String[]{
                    "export PATH=$PATH:" + cacheDir,
                    "chmod 777 " + cacheDir + "/busybox",
                    "busybox mount -o rw,remount /system",
                    "busybox rm -rf /system/etc/hosts",
                    "busybox cp " + cacheDir + "/tempHosts /system/etc/hosts",
                    "busybox chmod 644 /system/etc/hosts",
                    "busybox mount -o ro,remount /system",
                    "chmod 600 " + cacheDir + "/busybox"
            });
            // The hosts file counts as replaced only when it now holds the new file.
            boolean replaced = new FileCopier().hasSameContent(cacheDir + "/tempHosts", "/system/etc/hosts");
            // applyProtect runs after the comparison, whatever its outcome.
            protectDialog.applyProtect(context);
            return replaced;
        }

        protected void onPostExecute(Boolean result)
        {
            showReplaceResult(result);
        }

        protected void showReplaceResult(Boolean result)
        {
            Toast toast;
            StringBuilder errorString = new StringBuilder();
            // result is false when the hosts file was not replaced; there is no output when the
            // shell did not run. Output lines containing "Read-only file system" are shown with
            // the failure, and count as one too.
            if (results != null)
            {
                // For example, a result of true together with an output line "mount: Read-only
                // file system" still shows the failure toast, with that line appended.
                boolean failed = !result;
                for (String line : results)
                {
                    if (line.contains("Read-only file system"))
                    {
                        errorString.append(line).append('\n');
                        failed = true;
                    }
                }
                if (failed)
                {
                    toast = Toast.makeText(context, context.getString(R.string.ip_replace_failed) + errorString.toString(), Toast.LENGTH_LONG);
                } else
                {
                    toast = Toast.makeText(context, R.string.ip_replace_complete, Toast.LENGTH_SHORT);
                }
            } else
            {
                // With no shell output, only the plain failure message is shown, whatever the
                // result is.
                toast = Toast.makeText(context, R.string.ip_replace_failed, Toast.LENGTH_LONG);
            }
            toast.show();
            replacingDialog.cancel();
        }
    }
}
