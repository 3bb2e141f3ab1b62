/*
 * Checks and requests the app's exemption from Android battery optimization. The setting exists
 * only from API 23 (M), so on older releases both methods report the app as exempt.
 */
package com.belnono.hosts_l.battery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import com.belnono.hosts_l.R;

public class BatteryHelper
{
    public boolean isBatteryOptimizationIgnored(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(packageName);
        } else
        {
            return true;
        }
    }

    /**
     * When the app is not yet exempt, this shows a toast chosen by type and then opens the system
     * exemption prompt. A type of 0 or 1 picks a message; any other value shows no toast but still
     * opens the prompt. Context must be an Activity for the cast. The prompt starts
     * asynchronously, so the returned value is the state when this call runs, not the user's
     * answer.
     */
    public boolean requestBatteryExemption(Context context, int type)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName))
            {
                switch (type)
                {
                    case 0:
                        Toast.makeText(context, R.string.dns_ask_battery_permission, Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Toast.makeText(context, R.string.google_ask_battery_permission, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The package: URI limits the system prompt to this app.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                ((Activity) context).startActivityForResult(intent, 66);
            }
            // 再次检测是否已经加入白名单
            return pm.isIgnoringBatteryOptimizations(packageName);
        } else
        {
            return true;
        }
    }
}
