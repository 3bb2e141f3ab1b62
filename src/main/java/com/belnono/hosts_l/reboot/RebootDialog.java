/*
 * Shows a reboot dialog whose neutral button ends system_server through the root shell; the
 * negative button only closes the dialog.
 */
package com.belnono.hosts_l.reboot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.shell.RootShell;

public class RebootDialog {
    private boolean hotRebootPending=false;

    /**
     * killall matches by process name; ending system_server makes Android restart its framework
     * without a full kernel reboot.
     */
    private void killSystemServer() {
        RootShell shell=new RootShell();
        shell.exec(new String[]{
                "killall system_server"
        });
    }

    public void show(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.reboot_title);
        builder.setMessage(R.string.reboot_msg);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNeutralButton(R.string.hot_reboot, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hotRebootPending = true;
                // The kill runs inside the click handler, on the main thread.
                killSystemServer();
            }
        });
        builder.create().show();
    }
}
