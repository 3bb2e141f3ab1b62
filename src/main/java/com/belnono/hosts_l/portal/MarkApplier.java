/*
 * Writes a captive portal HTTPS URL through root settings commands while a spinner blocks the
 * screen. apply stores its arguments in fields, shows a non-cancelable progress dialog, then
 * starts ApplyMarkTask. The task runs the commands off the main thread, and its onPostExecute,
 * back on the main thread, closes the spinner and reports the result. The fields must be set
 * before execute because the task reads them.
 */
package com.belnono.hosts_l.portal;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.Toast;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.shell.RootShell;

public class MarkApplier {

    private Context context=null;
    private ProgressDialog progressDialog =null;
    private CheckBox checkBox=null;
    private boolean isHttps=false;
    private boolean isEnable=false;
    private String server=null;

    void apply(Context context,CheckBox checkBox,boolean isEnable,String server,boolean isHttps){
        this.context=context;
        this.checkBox=checkBox;
        this.isHttps=isHttps;
        this.server=server;
        this.isEnable=isEnable;
        // The spinner cannot be dismissed with back, so only onPostExecute closes it.
        progressDialog =new ProgressDialog(this.context);
        progressDialog.setMessage(this.context.getString(R.string.Applying_Mark));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new ApplyMarkTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    private class ApplyMarkTask extends AsyncTask {
        @Override
        protected Boolean doInBackground(Object... params) {
            // The server is wrapped in single quotes and each ' inside becomes '\'' (close,
            // escaped quote, reopen), so a'b reaches the shell as 'a'\''b'.
            RootShell rootShell=new RootShell();
            //地址用单引号包裹,避免被shell解析
            // settings put prints nothing when it succeeds; any line is an error.
            return rootShell.exec(new String[]{
                    "settings put global captive_portal_use_https 1",
                    "settings put global captive_portal_https_url '"+server.replace("'","'\\''")+"'",
            }).isEmpty();
        }

        @Override
        protected void onPostExecute(Object o) {
            // Any command output means failure, which leaves the checkbox as it was.
            progressDialog.cancel();
            // doInBackground always returns a Boolean, so this cast holds.
            if(!(Boolean)o){
                Toast.makeText(context,R.string.remove_mark_failed,Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(context,R.string.remove_mark_success,Toast.LENGTH_SHORT).show();
            // Only the success path changes the checkbox.
            checkBox.setChecked(true);
            checkBox.setText(R.string.mark_server_changed);
        }
    }
}
