/*
 * Lets the user change the captive portal check server through root settings commands. start shows
 * a spinner and runs LoadSettingsTask, which reads six global settings into the settings list. Its
 * onPostExecute then picks one of four dialogs by SDK level. Each editable dialog checks the typed
 * server on its positive button and hands it, with the checkbox, to an applier class, and the two
 * older dialogs offer MarkResetter on the neutral button. State passes between the task and the
 * dialogs through fields, so start must run before any show method.
 */
package com.belnono.hosts_l.portal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.shell.RootShell;

import java.util.List;

public class RemoveMarkDialog {
    private Context context=null;
    private AlertDialog.Builder dialogBuilder=null;
    private ProgressDialog progressDialog=null;

    private CheckBox checkBox=null;

    /**
     * Output lines of LoadSettingsTask, read by position in the order of its commands: 0 detection
     * enabled, 1 server, 2 use_https, 4 https url.
     */
    private List<String> settings=null;
    private String server="";

    /**
     * Set from use_https and the switch in the Android 7.0 dialog; the 7.1 to 9 dialog passes it
     * on unchanged.
     */
    private boolean httpsEnabled=false;
    /**
     * Read from the check switch in the older dialogs; the 7.1 to 9 dialog passes it on without
     * reading that switch.
     */
    private boolean checkEnabled=false;
    private boolean isBusy=false;
    //LOAD SETTING TASK
    @SuppressLint("StaticFieldLeak")
    private class LoadSettingsTask extends AsyncTask{
        @Override
        protected Boolean doInBackground(Object... params) {
            RootShell rootShell=new RootShell();
            //检测是否开启检测门户强制
            //服务器地址
            //是否采取https
            //http地址
            //https地址
            //门户检测模式
            settings=rootShell.exec(new String[]{
                    "settings get global captive_portal_detection_enabled",
                    "settings get global captive_portal_server",
                    "settings get global captive_portal_use_https",
                    "settings get global captive_portal_http_url",
                    "settings get global captive_portal_https_url",
                    "settings get global captive_portal_mode",
            });
            // The result is ignored; onPostExecute depends on the settings field set above, which
            // AsyncTask makes visible on the main thread.
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The spinner closes first, and a fresh builder is made here because start only
            // creates one below Lollipop.
            progressDialog.cancel();
            dialogBuilder=new AlertDialog.Builder(context);
            // SDK below 24 gets the legacy dialog, 24 the 7.0 dialog, 25 to 28 the 7.1 to 9
            // dialog, and anything newer the unsupported message; for example SDK 26 lands in
            // showSdk25Dialog.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                showLegacyDialog();
            }else{
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N){
                    showSdk24Dialog();
                }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
                    showSdk25Dialog();
                }else{
                    showUnsupportedDialog();
                }
            }
        }
    }
    //SHOW LEGACY DIALOG
    private void showLegacyDialog() {
        final View view=LayoutInflater.from(context).inflate(R.layout.remove_mark_dialog_layout,null);
        final TextInputLayout textInputLayout=view.findViewById(R.id.server_edt_layout);
        final TextInputEditText inputText=view.findViewById(R.id.remove_edt);
        TextView captivePortalServer=view.findViewById(R.id.captive_portal_server_txv);
        final Switch httpsSwitch=view.findViewById(R.id.https_switch);
        final Switch checkSwitch=view.findViewById(R.id.check_switch);

        // settings get prints the text "null" for an unset key, which is shown as the default
        // server label.
        if(this.settings.get(1).equals("null")){
            captivePortalServer.setText(R.string.default_server);
        }else {
            captivePortalServer.setText(this.settings.get(1));
        }
        inputText.setText("www.google.cn");
        inputText.setSelection(inputText.getText().length());

        // On this branch HTTPS cannot be chosen: the switch stays off and ignores taps.
        httpsSwitch.setChecked(false);
        httpsSwitch.setClickable(false);
        httpsSwitch.setText(R.string.https_disable);

        // Only an exact "1" checks the switch; it is set before the listener below is attached, so
        // this first state does not relabel it.
        checkSwitch.setChecked("1".equals(this.settings.get(0)));
        checkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    checkSwitch.setText(context.getString(R.string.check_on));
                }else{
                    checkSwitch.setText(context.getString(R.string.check_off));
                }
            }
        });

        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialogBuilder.setNeutralButton(R.string.set_default_server, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {//恢复设置
                MarkResetter markResetter=new MarkResetter();
                markResetter.reset(context,checkBox);
            }
        });
        // A null listener here, replaced after show, keeps the dialog open when validation fails,
        // because builder button handlers dismiss the dialog; getButton only returns the button
        // once the dialog is shown.
        dialogBuilder.setPositiveButton(R.string.do_change,null);

        final AlertDialog dialog=dialogBuilder.create();
        dialog.show();
        if(dialog.getButton(DialogInterface.BUTTON_POSITIVE)!=null){
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    server=inputText.getText().toString();
                    checkEnabled=checkSwitch.isChecked();
                    if(checkEnabled){
                        //默认服务器不支持https
                        if("www.google.cn".equals(server) && httpsSwitch.isChecked()){
                            textInputLayout.setError(context.getString(R.string.default_no_support_https));
                            return;
                        }
                        // An empty server is rejected only while checking is on; with checking off
                        // it passes through to the applier.
                        if(server.equals("")){
                            textInputLayout.setError(context.getString(R.string.no_customer_server));
                            return;
                        }
                    }
                    new ServerMarkApplier().apply(context,checkBox,checkEnabled,server);

                    // The dialog closes only after the applier has been started, so an error
                    // return above leaves it open for another try.
                    dialog.cancel();
                }
            });
        }
    }

    //SHOW ANDROID 7.0 DIALOG
    private void showSdk24Dialog() {
        final View view=LayoutInflater.from(this.context).inflate(R.layout.remove_mark_dialog_layout,null);
        final TextInputLayout textInputLayout=view.findViewById(R.id.server_edt_layout);
        final TextInputEditText inputText=view.findViewById(R.id.remove_edt);
        TextView captivePortalServer=view.findViewById(R.id.captive_portal_server_txv);
        final Switch httpsSwitch=view.findViewById(R.id.https_switch);
        final Switch checkSwitch=view.findViewById(R.id.check_switch);

        // The label follows the switch only while it is clickable; setClickable(true) comes before
        // the setChecked calls below, so the loaded state updates the label.
        httpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(httpsSwitch.isClickable()){
                    if(isChecked){
                        httpsSwitch.setText(context.getString(R.string.use_https));
                    }else{
                        httpsSwitch.setText(context.getString(R.string.use_http));
                    }
                }
            }
        });
        checkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    checkSwitch.setText(context.getString(R.string.check_on));
                }else{
                    checkSwitch.setText(context.getString(R.string.check_off));
                }
            }
        });

        // Unlike the legacy dialog, the listener is already attached, so this call sets the check
        // label from the loaded value.
        checkSwitch.setChecked("1".equals(this.settings.get(0)));
        if(this.settings.get(1).equals("null")){
            captivePortalServer.setText(R.string.default_server);
        }else {
            captivePortalServer.setText(this.settings.get(1));
        }

        //captive_portal_use_https为0时使用http
        httpsEnabled=!this.settings.get(2).equals("0");
        httpsSwitch.setClickable(true);

        if(httpsEnabled){
            httpsSwitch.setChecked(true);
        }else{
            httpsSwitch.setChecked(false);
        }

        inputText.setText("www.google.cn");
        inputText.setSelection(inputText.getText().length());

        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialogBuilder.setNeutralButton(R.string.set_default_server, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //脚本恢复
                MarkResetter markResetter=new MarkResetter();
                markResetter.reset(context,checkBox);
            }
        });
        dialogBuilder.setPositiveButton(R.string.do_change,null);
        final AlertDialog dialog=dialogBuilder.create();
        dialog.show();
        if(dialog.getButton(DialogInterface.BUTTON_POSITIVE)!=null){
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    server=inputText.getText().toString();
                    checkEnabled=checkSwitch.isChecked();
                    // The user's switch choice replaces the value loaded from use_https.
                    httpsEnabled=httpsSwitch.isChecked();
                    if(checkEnabled){
                        if(server.equals("")){
                            textInputLayout.setError(context.getString(R.string.no_customer_server));
                            return;
                        }
                    }
                    new HttpsMarkApplier().apply(context,checkBox,checkEnabled,server,httpsEnabled);
                    dialog.cancel();
                }
            });
        }
    }

    //SHOW UNSUPPORTED DIALOG
    private void showUnsupportedDialog() {

        // Shows only a message, with no input view, since this branch has no settings to edit.
        dialogBuilder.setMessage(R.string.no_support_remove_mark);
        dialogBuilder.setNegativeButton(R.string.next_step, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialogBuilder.show();
    }
    //SHOW ANDROID 7.1-9.0 DIALOG
    private void showSdk25Dialog() {
        //Support Sdk:25-28
        final View view=LayoutInflater.from(this.context).inflate(R.layout.remove_mark_dialog_layout,null);
        final TextInputLayout textInputLayout=view.findViewById(R.id.server_edt_layout);
        final TextInputEditText inputText=view.findViewById(R.id.remove_edt);
        final TextView captivePortalServer=view.findViewById(R.id.captive_portal_server_txv);
        final Switch httpsSwitch=view.findViewById(R.id.https_switch);
        final Switch checkSwitch=view.findViewById(R.id.check_switch);

        // Both switches are shown but locked; the positive handler passes the checkEnabled and
        // httpsEnabled fields as they stand, false on a fresh instance.
        httpsSwitch.setEnabled(false);
        checkSwitch.setEnabled(false);

        // This branch shows the HTTPS URL (index 4) rather than the server name.
        if("null".equals(this.settings.get(4))){
            captivePortalServer.setText(R.string.default_server);
        }else{
            captivePortalServer.setText(this.settings.get(4));
        }


        // A full URL is prefilled because this branch writes it as captive_portal_https_url.
        inputText.setText("https://www.google.cn/create_204.php");
        inputText.setSelection(inputText.getText().length());

        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialogBuilder.setPositiveButton(R.string.do_change,null);
        final AlertDialog dialog=dialogBuilder.create();
        dialog.show();
        if(dialog.getButton(DialogInterface.BUTTON_POSITIVE)!=null){
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    server=inputText.getText().toString();
                    // Here an empty server is always rejected, whatever the switches show.
                    if(server.equals("")){
                        textInputLayout.setError(context.getString(R.string.no_customer_server));
                    }else{
                        new MarkApplier().apply(context,checkBox,checkEnabled,server,httpsEnabled);
                        dialog.cancel();
                    }
                }
            });
        }

    }

    //入口
    public void start(Context context,CheckBox marked) {
        // Below Lollipop, context and checkbox are not stored and no settings are read; only an
        // informational dialog is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dialogBuilder=new AlertDialog.Builder(context);
            showNoMarkDialog();
        } else {
            this.context = context;
            this.checkBox=marked;
            // The spinner stays until LoadSettingsTask's onPostExecute cancels it.
            progressDialog=new ProgressDialog(this.context);
            progressDialog.setMessage(this.context.getString(R.string.getting_mark_info));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            LoadSettingsTask loadSettingsTask=new LoadSettingsTask();
            loadSettingsTask.execute();
        }
    }

    private void showNoMarkDialog() {
        dialogBuilder.setMessage(R.string.no_need_remove_mark);
        dialogBuilder.setNegativeButton(R.string.next_step, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialogBuilder.show();
    }

}
