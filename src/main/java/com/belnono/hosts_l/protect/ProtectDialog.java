/*
 * Lets the user switch a "protect" preference and changes the mode of /system/etc/hosts with root
 * shell commands. showProtectDialog saves the choice under "protect" in the "hosts-l" preferences,
 * shows a spinner and runs ProtectTask, which calls HostsVersionReader.readVersionInfo in the
 * background and then syncs the checkbox to the saved value. applyProtect sets hosts to mode 600
 * when the preference is true, and fixPermissions sets it back to 644 when ls shows owner-only
 * read and write. Both remount /system read-write with a busybox binary from the cache directory,
 * then remount it read-only. ProtectTask reads the spinner and checkbox fields that
 * showProtectDialog sets, so it must run after it.
 */
package com.belnono.hosts_l.protect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.check.HostsVersionReader;
import com.belnono.hosts_l.shell.RootShell;

import java.util.List;

//保护模式
public class ProtectDialog {
    private Context context=null;
    private ProgressDialog progressDialog=null;
    private CheckBox checkBox=null;

    //hosts权限为600时,借助busybox重新挂载/system,将hosts恢复为644,再还原/system
    public void fixPermissions(Context context){
        // busybox is expected in the cache directory; adding that directory to PATH lets the bare
        // name busybox resolve.
        String busyboxpath=context.getCacheDir().getAbsolutePath();
        RootShell rootShell=new RootShell();
        List<String> hostspermissions=rootShell.exec(new String[]{"ls -l /system/etc/hosts"});
        // No output skips the fix; only the exact mode string -rw------- matches, so for example
        // -rw-r--r-- leaves the file alone.
        if(hostspermissions.size()!=0 && hostspermissions.get(0).contains("-rw-------")){
            // The remount to read-write must come before chmod on /system, and the busybox binary
            // is made runnable only for these steps, then reset to 600.
            rootShell.exec(new String[]{
                    "export PATH=$PATH:"+busyboxpath,
                    "chmod 777 "+busyboxpath+"/busybox",
                    "busybox mount -o rw,remount /system",
                    "chmod 644 /system/etc/hosts",
                    "busybox mount -o ro,remount /system",
                    "chmod 600 "+busyboxpath+"/busybox"
            });
        }
    }
    public void showProtectDialog(final Context context,CheckBox checkBox) {
        this.checkBox=checkBox;
        this.context=context;
        final SharedPreferences prefs = context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.protect_mode);
        View view = LayoutInflater.from(context).inflate(R.layout.about_dialog_layout, null);
        TextView tv = view.findViewById(R.id.text);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(R.string.protect_mode_message);
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.protect_on, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("protect", true);
                // apply() updates the in-memory preferences at once, so ProtectTask's
                // onPostExecute already reads the new value.
                editor.apply();
                progressDialog=new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.protect_hint));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                ProtectTask protectTask=new ProtectTask();
                // The context goes in as the task's first parameter, which doInBackground reads as
                // params[0].
                protectTask.execute(context);
            }
        });
        builder.setNegativeButton(R.string.protect_off, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("protect", false);
                editor.apply();
                progressDialog=new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.protect_hint));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                ProtectTask protectTask=new ProtectTask();
                protectTask.execute(context);

            }
        });
        builder.setView(view);
        builder.show();
    }
    //应用保护作用:开启保护时将hosts权限改为600
    public void applyProtect(Context context){
        String busyboxpath=context.getCacheDir().getAbsolutePath();
        final SharedPreferences prefs = context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE);
        // When the key is unset, the default false skips every command.
        boolean isProtect=prefs.getBoolean("protect",false);
        RootShell rootShell=new RootShell();
        if(isProtect) {
            rootShell.exec(new String[]{
                    "export PATH=$PATH:" + busyboxpath,
                    "chmod 777 " + busyboxpath + "/busybox",
                    "busybox mount -o rw,remount /system",
                    "chmod 600 /system/etc/hosts",
                    "busybox mount -o ro,remount /system",
                    "chmod 600 " + busyboxpath + "/busybox"
            });

        }

    }
    @SuppressLint("StaticFieldLeak")
    private class ProtectTask extends AsyncTask {
        @Override
        protected Boolean doInBackground(Object... params) {
            HostsVersionReader hostsVersionReader=new HostsVersionReader();
            hostsVersionReader.readVersionInfo((Context)params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            progressDialog.cancel();
            Toast.makeText(context, context.getString(R.string.protect_finish),Toast.LENGTH_SHORT).show();
            SharedPreferences prefs= context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE);
            // The checkbox follows the stored preference, not the button that was pressed.
            boolean checked=prefs.getBoolean("protect",false);
            checkBox.setChecked(checked);
            if(checked){
                checkBox.setText(R.string.protect_on_checkbox);
            }else{
                checkBox.setText(R.string.protect_off_checkbox);
            }
        }
    }
}
