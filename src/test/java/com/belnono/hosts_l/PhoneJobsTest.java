/*
 * Tests protect mode, the DNS and location toggles, backup removal, hot reboot and the cache
 * cleaner through MainActivity. Before each test the phone's hosts file is saved and the server
 * started, and afterwards both are restored. The toggle tests press a button without and then with
 * the battery exemption, check the preferences flag, the box and the recorded service intent, then
 * run the service so its root commands take effect. The status-pass test shows that saved flags
 * survive a refresh only when the exemption is held.
 */
package com.belnono.hosts_l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.widget.CheckBox;

import com.belnono.hosts_l.DNS.ChangeDNSService;
import com.belnono.hosts_l.GoogleLocation.GoogleLocationEnableService;
import com.belnono.hosts_l.h.CacheCleaner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Protect mode, the DNS and location services, the backup and the hot reboot. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Phone.up();
        activity = Phone.launch();
        prefs = activity.getSharedPreferences("hosts-l", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        Phone.down();
    }

    /**
     * Marks this package as ignoring battery optimizations in the shadow power manager, which lets
     * the exemption request in toggleService succeed.
     */
    private void exempt() {
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
    }

    /**
     * Refresh shows a spinner during the status pass; waiting until it closes means the boxes and
     * flags are final.
     */
    private void refresh() {
        activity.findViewById(R.id.refresh_button).performClick();
        Dialog spinner = Phone.dialog();
        Phone.waitFor(() -> !spinner.isShowing());
    }

    /**
     * Protect mode must keep mode 600 through a status pass, and turning it off must put 644 back
     * and change the box text.
     */
    @Test
    public void protectModeKeepsMode600WhileOnAnd644ComesBackWhenOff() {
        CheckBox box = activity.findViewById(R.id.protect_checkbox);
        activity.findViewById(R.id.protect_button).performClick();
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        Phone.waitFor(box::isChecked);
        assertEquals("600", Phone.shell("stat -c %a /system/etc/hosts"));
        refresh();
        assertEquals("600", Phone.shell("stat -c %a /system/etc/hosts"));
        activity.findViewById(R.id.protect_button).performClick();
        Phone.press(DialogInterface.BUTTON_NEGATIVE);
        Phone.waitFor(() -> !box.isChecked());
        assertEquals("644", Phone.shell("stat -c %a /system/etc/hosts"));
        assertEquals(activity.getString(R.string.protect_off_checkbox), box.getText().toString());
    }

    /**
     * One press without the exemption only shows the ask toast and leaves the flag false. After
     * exempt, a press sets the flag, ticks the box and starts the service. The last press clears
     * the flag and stops it.
     */
    private void toggle(int button, String flag, int ask, int box, int enabled, Class<?> service, BooleanSupplier done) {
        CheckBox checkBox = activity.findViewById(box);
        activity.findViewById(button).performClick();
        assertEquals(activity.getString(ask), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean(flag, false));
        exempt();
        activity.findViewById(button).performClick();
        assertTrue(prefs.getBoolean(flag, false));
        assertTrue(checkBox.isChecked());
        assertEquals(activity.getString(enabled), checkBox.getText().toString());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the service is built and started from the
        // recorded intent to run its shell commands, and then the test waits for their effect.
        Robolectric.buildService((Class) service, started).create().startCommand(0, 1);
        Phone.waitFor(done);
        activity.findViewById(button).performClick();
        assertFalse(prefs.getBoolean(flag, false));
        assertFalse(checkBox.isChecked());
        assertEquals(service.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void dnsAsksForTheExemptionThenItsServiceSetsTheDns() throws Exception {
        // The service must leave net.dns1 and net.dns2 set to the two addresses checked here.
        toggle(R.id.dns_button, "change_dns", R.string.dns_ask_battery_permission, R.id.dns_checkbox, R.string.dns_enable,
                ChangeDNSService.class, () -> "8.8.8.8".equals(Phone.prop("net.dns1")) && "8.8.4.4".equals(Phone.prop("net.dns2")));
    }

    @Test
    public void locationAsksForTheExemptionThenItsServiceEnablesNetworkLocation() throws Exception {
        // The location service adds the network provider to location_providers_allowed.
        toggle(R.id.local_button, "google_local", R.string.google_ask_battery_permission, R.id.local_checkbox, R.string.local_enable,
                GoogleLocationEnableService.class, () -> "network".equals(Phone.shell("settings get secure location_providers_allowed")));
    }

    @Test
    public void theStatusPassClearsTheFlagsWithoutTheExemptionAndStartsTheServicesWithIt() {
        // Without the exemption the status pass clears both saved flags, unticks both boxes and
        // toasts a reopen request for each.
        prefs.edit().putBoolean("change_dns", true).putBoolean("google_local", true).apply();
        refresh();
        assertFalse(prefs.getBoolean("change_dns", true));
        assertFalse(prefs.getBoolean("google_local", true));
        assertFalse(((CheckBox) activity.findViewById(R.id.dns_checkbox)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.local_checkbox)).isChecked());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.dns_reopen_battery_permission)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.google_reopen_battery_permission)));

        prefs.edit().putBoolean("change_dns", true).putBoolean("google_local", true).apply();
        exempt();
        // Earlier starts are cleared so the two getNextStartedService calls below see only the
        // starts from this refresh, DNS first.
        shadowOf(activity).clearStartedServices();
        refresh();
        assertTrue(((CheckBox) activity.findViewById(R.id.dns_checkbox)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.local_checkbox)).isChecked());
        assertEquals(ChangeDNSService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(GoogleLocationEnableService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deleteBackupRemovesTheBackup() throws Exception {
        File backup = new File(activity.getFilesDir(), "backup");
        Files.write(backup.toPath(), Phone.hosts().getBytes("UTF-8"));
        CheckBox box = activity.findViewById(R.id.backup_checkbox);
        box.setChecked(true);
        activity.findViewById(R.id.backup_button).performClick();
        assertFalse(backup.exists());
        assertFalse(box.isChecked());
        assertEquals(activity.getString(R.string.backup_no_exists_checkbox), box.getText().toString());
    }

    @Test
    public void hotRebootKillsTheSystemServer() throws Exception {
        // A copy of sleep named system_server gives the reboot a process to kill; the neutral
        // button must end it within ten seconds.
        File systemServer = new File(Files.createTempDirectory("phone").toFile(), "system_server");
        Files.copy(Paths.get("/bin/sleep"), systemServer.toPath());
        Process process = new ProcessBuilder(systemServer.getPath(), "60").start();
        activity.findViewById(R.id.reboot_button).performClick();
        Phone.press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    public void cacheCleanerDeletesEachFileAndTheWholeCache() throws Exception {
        File cache = activity.getCacheDir();
        CacheCleaner cleaner = new CacheCleaner();
        String[] names = {"hosts", "clash", "tempHosts", "version"};
        for (String name : names) {
            Files.write(new File(cache, name).toPath(), new byte[1]);
        }
        cleaner.clearHostsFile(activity);
        cleaner.clearClashFile(activity);
        cleaner.clearTempHosts(activity);
        cleaner.clearVersionFile(activity);
        for (String name : names) {
            assertFalse(name, new File(cache, name).exists());
        }
        assertTrue(new File(cache, "a/b").mkdirs());
        cleaner.clearCache(activity);
        assertFalse(cache.exists());
    }
}
