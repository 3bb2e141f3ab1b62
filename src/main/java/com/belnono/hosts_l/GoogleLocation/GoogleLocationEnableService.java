package com.belnono.hosts_l.GoogleLocation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belnono.hosts_l.shell.RootShell;

/**
 * Enables the network location provider, each time it is started.
 */
public class GoogleLocationEnableService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The root shell blocks, so it runs off the UI thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                new RootShell().exec(new String[]{"settings put secure location_providers_allowed +network"});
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
