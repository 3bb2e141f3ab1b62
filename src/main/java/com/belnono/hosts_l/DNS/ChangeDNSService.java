package com.belnono.hosts_l.DNS;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.shell.RootShell;

/**
 * Points the phone's DNS at the two servers of dns_server_1 and dns_server_2, each time it is
 * started.
 */
public class ChangeDNSService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String[] commands = new String[]{
                "setprop net.dns1 " + getString(R.string.dns_server_1),
                "setprop net.dns2 " + getString(R.string.dns_server_2)
        };
        // The root shell blocks, so it runs off the UI thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                new RootShell().exec(commands);
            }
        }).start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
