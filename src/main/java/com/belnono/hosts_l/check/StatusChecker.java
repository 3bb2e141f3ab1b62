/*
 * Runs a status check in two phases. startCheck stores the caller's views and checkbox map, shows
 * a blocking spinner and starts RefreshTask. The task's background phase downloads the version
 * file into the cache dir, reads captive portal settings and runs the /system remount commands
 * through RootShell, collects version tags with HostsVersionReader and may start the DNS service.
 * Its main-thread phase then sets each checkbox from those results and the "hosts-l" preferences.
 * The outer fields are the only channel between the two phases, so they must be filled before
 * onPostExecute reads them.
 */
package com.belnono.hosts_l.check;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.belnono.hosts_l.DNS.ChangeDNSService;
import com.belnono.hosts_l.GoogleLocation.GoogleLocationEnableService;
import com.belnono.hosts_l.R;
import com.belnono.hosts_l.battery.BatteryHelper;
import com.belnono.hosts_l.shell.RootShell;
import com.belnono.hosts_l.shell.SnackbarHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusChecker {

    /**
     * Set by startCheck and read by both phases of RefreshTask.
     */
    private Context context = null;
    private Snackbar snackbar = null;
    private CoordinatorLayout coordinatorLayout = null;
    private DrawerLayout drawerLayout = null;
    private Map<String, CheckBox> checkBoxes = null;

    /**
     * Filled from the map in collectStatus. The map must contain all eight CHECKBOX_ keys, because
     * every show method dereferences its box.
     */
    private CheckBox hostsCheckBox = null;
    private CheckBox versionCheckBox = null;
    private CheckBox backupCheckBox = null;
    private CheckBox busyboxCheckBox = null;
    private CheckBox markCheckBox = null;
    private CheckBox localCheckBox = null;
    private CheckBox dnsCheckBox = null;
    private CheckBox protectCheckBox = null;

    private ProgressDialog progressDialog = null;

    /**
     * Replaced by the map HostsVersionReader returns, with keys AD, RE, AR, OTHER, VERSION,
     * LOCAL_HOSTS_VERSION and LOCAL_HOSTS_KIND.
     */
    private Map<String, String> settingValues = new HashMap<String, String>();
    private boolean changeDnsEnabled = false;
    /**
     * Set only on SDK 21 to 28; otherwise it stays null, and showMarkStatus reads it only within
     * those same ranges.
     */
    private List<String> captivePortalSettings = null;
    /**
     * Output of the remount commands; showWriteFailure treats more than two entries as a failed
     * write.
     */
    private List<String> shellResults = null;


    /**
     * Must be called before anything else, since RefreshTask reads every field set here. The
     * spinner cannot be cancelled by the user and is dismissed only in applyStatus.
     */
    public void startCheck(Context context, Snackbar snackbar, CoordinatorLayout coordinatorLayout, Map<String, CheckBox> checkBoxMap, DrawerLayout drawerLayout) {
        this.context = context;
        this.snackbar = snackbar;
        this.coordinatorLayout = coordinatorLayout;
        this.drawerLayout = drawerLayout;
        this.checkBoxes = checkBoxMap;

        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage(this.context.getString(R.string.wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        new RefreshTask().execute();
    }

    /**
     * doInBackground runs collectStatus on a worker thread, and onPostExecute runs applyStatus on
     * the main thread.
     */
    private class RefreshTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return collectStatus(params);
        }

        @Override
        protected void onPostExecute(Object object) {
            applyStatus((Boolean)object);
        }

        /**
         * Only network, shell, file and preference work happens here; every view change waits for
         * applyStatus on the main thread.
         */
        protected Boolean collectStatus(Object... params) {

            hostsCheckBox = checkBoxes.get("CHECKBOX_HOSTS");
            versionCheckBox = checkBoxes.get("CHECKBOX_VERSION");
            busyboxCheckBox = checkBoxes.get("CHECKBOX_BUSYBOX");
            backupCheckBox = checkBoxes.get("CHECKBOX_BACKUP");
            markCheckBox = checkBoxes.get("CHECKBOX_MARK");
            localCheckBox = checkBoxes.get("CHECKBOX_LOCAL");
            dnsCheckBox = checkBoxes.get("CHECKBOX_DNS");
            protectCheckBox = checkBoxes.get("CHECKBOX_PROTECT");

            String cachePath = context.getCacheDir().getAbsolutePath();
            try {

                URL url = new URL(context.getString(R.string.version_url));

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                // Connecting and each read are limited to 3000 ms. Any failure is just logged, and
                // readVersionInfo then reads whatever version file is already cached.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                // Requesting the identity encoding asks for an uncompressed body, so the bytes
                // copied below are the plain text that HostsVersionReader parses.
                conn.setRequestProperty("Accept-Encoding", "identity");
                // The body goes to a part file that replaces the cached one only once it is
                // complete, so a failed download leaves the old copy.
                File file = new File(cachePath + "/version.part");
                try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
                    int len = 0;
                    byte[] buf = new byte[1024];
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                }
                // The rename happens only after the stream loop has finished without an exception,
                // so an interrupted download never replaces the cached version file.
                file.renameTo(new File(cachePath + "/version"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            RootShell rootShell = new RootShell();
            // The setting names differ by release: up to SDK 24 there is one server setting, and
            // from 25 to 28 there are a use_https flag and separate http and https URLs. Newer
            // releases query nothing.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    captivePortalSettings = rootShell.exec(new String[] {
                            "settings get global captive_portal_detection_enabled",
                            "settings get global captive_portal_server"
                    });
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    captivePortalSettings = rootShell.exec(new String[] {
                            "settings get global captive_portal_detection_enabled",
                            "settings get global captive_portal_use_https",
                            "settings get global captive_portal_http_url",
                            "settings get global captive_portal_https_url"
                    });
                }
            }

            // PATH is extended with the cache dir so "busybox" resolves to the cached binary. Each
            // remount is tried with both the plain and the busybox mount, and the busybox binary
            // is made executable only for this run, then set back to 600.
            shellResults = rootShell.exec(new String[]{
                    "export PATH=$PATH:" + cachePath,
                    "chmod 777 " + cachePath + "/busybox",
                    "mount -o rw,remount /system",
                    "busybox mount -o rw,remount /system",
                    "mount -o ro,remount /system",
                    "busybox mount -o ro,remount /system",
                    "chmod 600 " + cachePath + "/busybox"
            });

            // A new reader is used each time, so tags from an earlier check cannot leak into this
            // one.
            HostsVersionReader versionReader = new HostsVersionReader();
            settingValues = versionReader.readVersionInfo(context);

            // This starts the DNS service here, on SDK 26+ only with the battery exemption.
            changeDnsEnabled = applyDnsSetting();

            // The result is unused; applyStatus receives null.
            return null;
        }

        /**
         * The spinner is dismissed first, then every box is filled. showLocalStatus may start a
         * service, and the one-time help dialog opens last, above the finished screen.
         */
        protected void applyStatus(Boolean object) {
            progressDialog.cancel();
            showHostsStatus();
            showVersionStatus();
            showBusyboxStatus();
            showBackupStatus();
            showMarkStatus();
            showLocalStatus();
            showDnsStatus();
            showProtectStatus();
            showOtherStatus();
            showWriteFailure();
            closeDrawer();
            showFirstRunHelp();
            drawerLayout.closeDrawer(Gravity.START);
        }

        /**
         * Compares the local tag with the downloaded tag of the same kind. If the local value is
         * V201234567890AD with kind LOCAL_AD and the cached AD value is identical, the box is
         * checked as latest; a different or missing AD value, since equals(null) is false, marks a
         * newer version. A null or empty kind falls to hosts_none.
         */
        private void showHostsStatus() {
            String ADversion = settingValues.get("AD");
            String REversion = settingValues.get("RE");
            String ARversion = settingValues.get("AR");
            String localVersion = settingValues.get("LOCAL_HOSTS_VERSION");
            String localHostsKind = settingValues.get("LOCAL_HOSTS_KIND");

            if("LOCAL_AD".equals(localHostsKind)) {
                if(localVersion.equals(ADversion)) {
                    hostsCheckBox.setChecked(true);
                    hostsCheckBox.setText(R.string.AD_hosts_last_version);
                } else {
                    hostsCheckBox.setChecked(false);
                    hostsCheckBox.setText(R.string.AD_hosts_new_version);
                }
            } else if("LOCAL_RE".equals(localHostsKind)) {
                if(localVersion.equals(REversion)) {
                    hostsCheckBox.setChecked(true);
                    hostsCheckBox.setText(R.string.RE_hosts_last_version);
                } else {
                    hostsCheckBox.setChecked(false);
                    hostsCheckBox.setText(R.string.RE_hosts_new_version);
                }
            } else if("LOCAL_AR".equals(localHostsKind)) {
                if(localVersion.equals(ARversion)) {
                    hostsCheckBox.setChecked(true);
                    hostsCheckBox.setText(R.string.AR_hosts_last_version);
                } else {
                    hostsCheckBox.setChecked(false);
                    hostsCheckBox.setText(R.string.AR_hosts_new_version);
                }
            } else {
                hostsCheckBox.setChecked(false);
                hostsCheckBox.setText(R.string.hosts_none);
            }
        }

        /**
         * With no VERSION key the box is left as it was. The regex limits the value to eight
         * digits, so parseInt always fits in an int before the comparison with the fixed number.
         */
        private void showVersionStatus() {
            String version = settingValues.get("VERSION");
            if(version != null) {
                if(Integer.parseInt(version) == 52061481) {
                    versionCheckBox.setChecked(true);
                    versionCheckBox.setText(R.string.software_last_version);
                } else {
                    versionCheckBox.setChecked(false);
                    versionCheckBox.setText(R.string.software_new_version);
                }
            }
        }

        /**
         * OTHER is null when no matching line was cached, and is handed to SnackbarHelper
         * unchanged.
         */
        private void showOtherStatus() {
            String otherMessage = settingValues.get("OTHER");
            snackbar = SnackbarHelper.show(snackbar, coordinatorLayout, otherMessage);
        }

        private void closeDrawer() {
            if(drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        }

        /**
         * Existence of the busybox binary in the cache dir is the only test.
         */
        private void showBusyboxStatus() {
            String busyboxPath = context.getCacheDir().getAbsolutePath() + "/busybox";
            File busyboxFile = new File(busyboxPath);
            if(busyboxFile.exists()) {
                busyboxCheckBox.setChecked(true);
                busyboxCheckBox.setText(R.string.busybox_expressed);
            } else {
                busyboxCheckBox.setChecked(false);
                busyboxCheckBox.setText(R.string.busybox_no_exists);
            }
        }

        /**
         * The backup counts as present when a file named backup exists in the app's files dir.
         */
        private void showBackupStatus() {
            String backupPath = context.getFilesDir().getAbsolutePath() + "/backup";
            File backupFile = new File(backupPath);
            if(backupFile.exists()) {
                backupCheckBox.setChecked(true);
                backupCheckBox.setText(R.string.backup_exists_checkbox);
            } else {
                backupCheckBox.setChecked(false);
                backupCheckBox.setText(R.string.backup_no_exists_checkbox);
            }
        }

        /**
         * Below SDK 21 the box is always checked with the no-mark text. On SDK 21 to 24, default
         * means the detection setting is set and the server is unset: enabled "1" with server
         * "null" gives default, while any server value gives changed. On SDK 25 to 28 only the URL
         * selected by use_https is tested. Above 28 the box is left untouched.
         */
        private void showMarkStatus() {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                markCheckBox.setChecked(true);
                markCheckBox.setText(R.string.mark_server_changed_no_mark);
            } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                String captivePortalEnabled = captivePortalSettings.get(0);
                String captivePortalServer = captivePortalSettings.get(1);
                if((!captivePortalEnabled.equals("null")) && captivePortalServer.equals("null")) {
                    markCheckBox.setChecked(false);
                    markCheckBox.setText(R.string.mark_server_default);
                } else {
                    markCheckBox.setChecked(true);
                    markCheckBox.setText(R.string.mark_server_changed);
                }
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                String captivePortalHttps = captivePortalSettings.get(1);
                String captivePortal;
                // the URL in use depends on captive_portal_use_https
                if(captivePortalHttps.equals("1")) {
                    captivePortal = captivePortalSettings.get(3);
                } else {
                    captivePortal = captivePortalSettings.get(2);
                }
                if(captivePortal.equals("null")) {
                    markCheckBox.setChecked(false);
                    markCheckBox.setText(R.string.mark_server_default);
                } else {
                    markCheckBox.setChecked(true);
                    markCheckBox.setText(R.string.mark_server_changed);
                }
            }
        }

        /**
         * Any count above two entries is taken as a failed write to /system.
         */
        private void showWriteFailure() {
            if(shellResults.size() > 2) {
                Toast.makeText(context, context.getString(R.string.system_write_failed), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * On SDK 26 and above, the Google location service needs the battery optimization
         * exemption. Without it, the saved flag is cleared and the method returns before starting
         * anything, so the next check shows the box disabled without a toast.
         */
        private void showLocalStatus() {
            SharedPreferences sps = context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE);
            boolean googleLocal = sps.getBoolean("google_local", false);
            if(googleLocal) {
                Intent intent = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    BatteryHelper batteryHelper = new BatteryHelper();
                    boolean isBatteryIgnored = batteryHelper.isBatteryOptimizationIgnored(context);
                    if(isBatteryIgnored) {
                        localCheckBox.setChecked(true);
                        localCheckBox.setText(R.string.local_enable);
                        intent = new Intent(context, GoogleLocationEnableService.class);
                    } else {
                        localCheckBox.setChecked(false);
                        localCheckBox.setText(R.string.local_disable);
                        Toast.makeText(context,R.string.google_reopen_battery_permission,Toast.LENGTH_LONG).show();
                        SharedPreferences.Editor editor = sps.edit();
                        editor.putBoolean("google_local", false);
                        editor.apply();
                        return;
                    }
                } else {
                    localCheckBox.setChecked(true);
                    localCheckBox.setText(R.string.local_enable);
                    intent = new Intent(context, GoogleLocationEnableService.class);
                }
                context.startService(intent);
            } else {
                localCheckBox.setChecked(false);
                localCheckBox.setText(R.string.local_disable);
            }
        }

        /**
         * Reads the flag returned by applyDnsSetting during collection, so it reflects the
         * preference as it was before this pass.
         */
        private void showDnsStatus() {
            if (changeDnsEnabled) {
                // applyDnsSetting already started the service during collection, unless the
                // exemption is missing. Then the saved flag is cleared, so later passes skip it,
                // and the box falls through to disabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    BatteryHelper batteryHelper = new BatteryHelper();
                    boolean isBatteryIgnored = batteryHelper.isBatteryOptimizationIgnored(context);
                    if(!isBatteryIgnored) {
                        Toast.makeText(context, R.string.dns_reopen_battery_permission, Toast.LENGTH_LONG).show();
                        SharedPreferences sps = context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sps.edit();
                        editor.putBoolean("change_dns", false);
                        editor.apply();
                    } else {
                        dnsCheckBox.setChecked(true);
                        dnsCheckBox.setText(R.string.dns_enable);
                        return;
                    }
                } else {
                    dnsCheckBox.setChecked(true);
                    dnsCheckBox.setText(R.string.dns_enable);
                    return;
                }
            }
            // Reached when DNS is off, or on SDK 26 and above when the exemption is missing.
            dnsCheckBox.setChecked(false);
            dnsCheckBox.setText(R.string.dns_disable);
        }

        private void showProtectStatus() {
            SharedPreferences sps = context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE);
            boolean protect = sps.getBoolean("protect", false);
            if(protect) {
                protectCheckBox.setChecked(true);
                protectCheckBox.setText(R.string.protect_on_checkbox);
            } else {
                protectCheckBox.setChecked(false);
                protectCheckBox.setText(R.string.protect_off_checkbox);
            }
        }

        /**
         * Returns the stored preference whether or not the service was started. For example, on
         * SDK 26 with change_dns true but no exemption, nothing starts yet true is returned, and
         * showDnsStatus then clears the flag.
         */
        private boolean applyDnsSetting() {
            SharedPreferences sp = context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE);
            boolean changeDnsEnabled = sp.getBoolean("change_dns", false);
            if(changeDnsEnabled && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || new BatteryHelper().isBatteryOptimizationIgnored(context))) {
                Intent intent = new Intent(context, ChangeDNSService.class);
                context.startService(intent);
            }
            return changeDnsEnabled;
        }

        /**
         * "first" defaults to true and is written as false right after the dialog is shown, so
         * help appears once per install. The empty back listener only dismisses the dialog.
         */
        private void showFirstRunHelp() {
            SharedPreferences sps = context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE);
            boolean first = sps.getBoolean("first", true);
            if(first) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.help_title);
                View view = LayoutInflater.from(context).inflate(R.layout.about_dialog_layout, null);
                TextView helpTextView = view.findViewById(R.id.text);
                helpTextView.setMovementMethod(LinkMovementMethod.getInstance());
                helpTextView.setText(R.string.help_msg);
                builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.setView(view);
                builder.show();
                SharedPreferences.Editor editor = sps.edit();
                editor.putBoolean("first", false);
                editor.apply();
            }
        }

    }

}
