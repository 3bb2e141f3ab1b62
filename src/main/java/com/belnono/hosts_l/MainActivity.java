/*
 * Builds the main screen and sends every button press to the job it belongs to. onCreate stores
 * the eight status check boxes in a map under string keys and makes this activity the click
 * listener of each id in BUTTONS. It then hands that map, the coordinator and the drawer to
 * RootCheck to start the start-up chain. onClick passes the map entry a job updates to that job's
 * helper. The DNS and location buttons share toggleService, which keeps each on/off state in the
 * "hosts-l" preferences, and the refresh button reruns the status check over the same map.
 */
package com.belnono.hosts_l;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

import com.belnono.hosts_l.DNS.ChangeDNSService;
import com.belnono.hosts_l.GoogleLocation.GoogleLocationEnableService;
import com.belnono.hosts_l.battery.BatteryHelper;
import com.belnono.hosts_l.check.RootCheck;
import com.belnono.hosts_l.check.StatusChecker;
import com.belnono.hosts_l.download.ClashDownloader;
import com.belnono.hosts_l.h.CacheCleaner;
import com.belnono.hosts_l.hosts.HostsEditor;
import com.belnono.hosts_l.k.ChooseHostsDialog;
import com.belnono.hosts_l.portal.RemoveMarkDialog;
import com.belnono.hosts_l.protect.ProtectDialog;
import com.belnono.hosts_l.reboot.RebootDialog;
import com.belnono.hosts_l.shell.RotateAnimator;

import java.util.HashMap;
import java.util.Map;

/**
 * The start: shows the eight status boxes and the drawer of jobs, and runs the start-up chain.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Each id here gets this activity as its listener, so each one needs a matching case in
     * onClick; an id with no case would be clickable but do nothing, because the switch has no
     * default.
     */
    private static final int[] BUTTONS = {R.id.ad_button, R.id.re_button, R.id.ar_button, R.id.change_ip_button,
            R.id.mark_button, R.id.protect_button, R.id.dns_button, R.id.local_button, R.id.backup_button,
            R.id.reboot_button, R.id.refresh_button};

    private CoordinatorLayout coordinatorLayout = null;
    private DrawerLayout drawerLayout = null;
    /**
     * onClick looks boxes up by these exact keys; a key that was never put returns null, and the
     * setChecked or setText call that follows would throw.
     */
    private Map<String, CheckBox> checkBoxes = new HashMap<String, CheckBox>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        checkBoxes.put("CHECKBOX_HOSTS", findViewById(R.id.hosts_checkbox));
        checkBoxes.put("CHECKBOX_VERSION", findViewById(R.id.version_checkbox));
        checkBoxes.put("CHECKBOX_BUSYBOX", findViewById(R.id.busybox_checkbox));
        checkBoxes.put("CHECKBOX_BACKUP", findViewById(R.id.backup_checkbox));
        checkBoxes.put("CHECKBOX_MARK", findViewById(R.id.mark_checkbox));
        checkBoxes.put("CHECKBOX_LOCAL", findViewById(R.id.local_checkbox));
        checkBoxes.put("CHECKBOX_DNS", findViewById(R.id.dns_checkbox));
        checkBoxes.put("CHECKBOX_PROTECT", findViewById(R.id.protect_checkbox));
        // One listener serves every button, so onClick can only tell them apart by view id.
        for (int id : BUTTONS)
        {
            findViewById(id).setOnClickListener(this);
        }
        // Runs last, after every box is in the map and every listener is set, because the check
        // receives the filled map and the drawer.
        new RootCheck().startRootCheck(this, null, coordinatorLayout, checkBoxes, drawerLayout);
    }

    @Override
    public void onClick(View view)
    {
        // Fetched once because three cases pass the same hosts box on to the installer paths.
        CheckBox hostsBox = checkBoxes.get("CHECKBOX_HOSTS");
        switch (view.getId())
        {
            case R.id.ad_button:
                new ClashDownloader().download(this, hostsBox, false);
                break;
            case R.id.re_button:
                new ChooseHostsDialog().showChooseDialog(this, hostsBox);
                break;
            case R.id.ar_button:
                new ClashDownloader().download(this, hostsBox, true);
                break;
            case R.id.change_ip_button:
                new HostsEditor().startLookup(this);
                break;
            case R.id.mark_button:
                new RemoveMarkDialog().start(this, checkBoxes.get("CHECKBOX_MARK"));
                break;
            case R.id.protect_button:
                new ProtectDialog().showProtectDialog(this, checkBoxes.get("CHECKBOX_PROTECT"));
                break;
            case R.id.dns_button:
                // "change_dns" is the preferences key that holds the on state, and 0 is the type
                // passed to BatteryHelper; the location case passes "google_local" and 1.
                toggleService("change_dns", 0, ChangeDNSService.class, checkBoxes.get("CHECKBOX_DNS"), R.string.dns_enable, R.string.dns_disable);
                break;
            case R.id.local_button:
                toggleService("google_local", 1, GoogleLocationEnableService.class, checkBoxes.get("CHECKBOX_LOCAL"), R.string.local_enable, R.string.local_disable);
                break;
            case R.id.backup_button:
                new CacheCleaner().clearBackup(this);
                // The box is updated right here without waiting on clearBackup, so the screen
                // shows "no backup" as soon as the press returns.
                checkBoxes.get("CHECKBOX_BACKUP").setChecked(false);
                checkBoxes.get("CHECKBOX_BACKUP").setText(R.string.backup_no_exists_checkbox);
                break;
            case R.id.reboot_button:
                new RebootDialog().show(this);
                break;
            case R.id.refresh_button:
                // Starts the animation on the pressed view, then reruns the same status pass as
                // start-up over the same map and views.
                RotateAnimator.spin(view, 500, 1);
                new StatusChecker().startCheck(this, null, coordinatorLayout, checkBoxes, drawerLayout);
                break;
        }
    }

    /**
     * Turns the service of the saved flag on, once the battery exemption is granted, or off.
     */
    private void toggleService(String flag, int type, Class<?> service, CheckBox checkBox, int enabledText, int disabledText)
    {
        // A flag that was never saved reads as false, so the first press of a button always takes
        // the enable branch.
        SharedPreferences sps = getSharedPreferences("hosts-l", MODE_PRIVATE);
        if (!sps.getBoolean(flag, false))
        {
            // When the exemption is not granted, nothing is saved, started or ticked; the tests
            // show a toast asking for the permission, and a later press after granting runs this
            // branch again and succeeds.
            if (new BatteryHelper().requestBatteryExemption(this, type))
            {
                sps.edit().putBoolean(flag, true).apply();
                startService(new Intent(this, service));
                checkBox.setChecked(true);
                checkBox.setText(enabledText);
            }
        } else
        {
            // Turning off needs no exemption: the flag is cleared and the service stopped on every
            // press that finds it set.
            sps.edit().putBoolean(flag, false).apply();
            stopService(new Intent(this, service));
            checkBox.setChecked(false);
            checkBox.setText(disabledText);
        }
    }
}
