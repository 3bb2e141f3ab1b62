package com.belnono.hosts_l.check;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class DefaultServerSetter
{
    /**
     * True when the phone has an active network that is connected.
     */
    static boolean checkNetwork(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
