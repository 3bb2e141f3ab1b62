/*
 * Tests the three hosts jobs and the choose dialog through MainActivity's buttons against a local
 * file server. Each test starts from the saved phone hosts file and a running server, both put
 * back afterwards. It drives the dialogs through Phone, waits on the hosts box text that the
 * installer sets last, and then compares /system/etc/hosts with the served files plus any picked
 * extras. The failure tests stop or stall the server and check that the file is unchanged and no
 * further dialog opens.
 */
package com.belnono.hosts_l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Hosts files from the server installed into /system/etc/hosts. */
@RunWith(RobolectricTestRunner.class)
public class HostsJobsTest {
    /**
     * The lines that the asserts show being appended after the served file when the first and
     * second extras are picked.
     */
    private static final String EXTRA_0 = "127.0.0.1 video-ads.example.com\n127.0.0.1 preroll.example.com\n";
    private static final String EXTRA_1 = "127.0.0.1 telemetry.example.org\n";

    private MainActivity activity;
    private CheckBox hostsBox;

    @Before
    public void setUp() throws Exception {
        Phone.up();
        activity = Phone.launch();
        hostsBox = activity.findViewById(R.id.hosts_checkbox);
    }

    @After
    public void tearDown() throws Exception {
        Phone.down();
    }

    /**
     * The box text is the last thing the installer sets, so once it matches, the install and its
     * report are done.
     */
    private void waitForBox(int text) {
        Phone.waitFor(() -> activity.getString(text).equals(hostsBox.getText().toString()));
    }

    /**
     * The same preferences file that MainActivity and the download jobs use for flags, the extras
     * history and the custom URL.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("hosts-l", Context.MODE_PRIVATE);
    }

    /**
     * The positive press accepts the choose dialog's default choice, the re file. The backup must
     * equal the file as it was before the install, not the served one.
     */
    @Test
    public void reInstallsTheServedFileAndKeepsThePhonesOwnAsBackup() throws Exception {
        String before = Phone.hosts();
        activity.findViewById(R.id.re_button).performClick();
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        waitForBox(R.string.RE_hosts_last_version);
        assertTrue(hostsBox.isChecked());
        assertEquals(Phone.served("re"), Phone.hosts());
        assertEquals(before, new String(Files.readAllBytes(new File(activity.getFilesDir(), "backup").toPath()), "UTF-8"));
    }

    @Test
    public void reWithTheMapBoxInstallsTheMapVariant() throws Exception {
        // Ticking the map box switches the download to the re_map file.
        activity.findViewById(R.id.re_button).performClick();
        ((CheckBox) Phone.dialog().findViewById(R.id.map_checkbox)).setChecked(true);
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        waitForBox(R.string.RE_hosts_last_version);
        assertEquals(Phone.served("re_map"), Phone.hosts());
    }

    @Test
    public void aFailedOrStalledDownloadInstallsNothingAndClosesTheSpinner() throws Exception {
        String before = Phone.hosts();
        Phone.stopServer();
        // The first pass finds the port closed and the connection refused; the second finds a
        // socket that accepts and never answers. Both must end with the spinner closed.
        for (boolean stalled : new boolean[]{false, true}) {
            if (stalled) {
                // A server that takes the connection and never answers.
                Phone.stall();
            }
            activity.findViewById(R.id.re_button).performClick();
            Phone.press(DialogInterface.BUTTON_POSITIVE);
            Dialog spinner = Phone.dialog();
            Phone.waitFor(() -> !spinner.isShowing());
            // The same spinner is still the latest dialog, so no follow-up dialog was opened after
            // the failure.
            assertSame(spinner, Phone.dialog());
            assertEquals(before, Phone.hosts());
        }
    }

    /**
     * The ad button fetches its extras list first; with the server down it must report by toast
     * rather than open an empty list.
     */
    @Test
    public void aFailedExtrasListIsReportedInsteadOfAnEmptyDialog() throws Exception {
        Phone.stopServer();
        activity.findViewById(R.id.ad_button).performClick();
        Dialog spinner = Phone.dialog();
        Phone.waitFor(() -> !spinner.isShowing());
        assertSame(spinner, Phone.dialog());
        assertEquals(activity.getString(R.string.clash_download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adInstallsTheServedFileWithTheRestoredAndPickedExtras() throws Exception {
        // With "10" saved, the first extra comes back picked along with the clicked second one.
        // After the install both are in the file and the history reads "11".
        prefs().edit().putString("clash_history", "10").apply();
        activity.findViewById(R.id.ad_button).performClick();
        ListView extras = ((AlertDialog) Phone.waitForDialog()).getListView();
        // The list label joins the name and a note on two lines.
        assertEquals("Block video ads\n(two hosts)", extras.getAdapter().getItem(0).toString());
        extras.performItemClick(null, 1, 1);
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        waitForBox(R.string.AD_hosts_last_version);
        assertEquals(Phone.served("ad") + EXTRA_0 + EXTRA_1, Phone.hosts());
        assertEquals("11", prefs().getString("clash_history", ""));
    }

    @Test
    public void arInstallsTheServedFileWithThePickedExtras() throws Exception {
        // Unlike re, the ar path first asks for extras, then shows a second dialog whose
        // keep-screen-on box is visible.
        activity.findViewById(R.id.ar_button).performClick();
        ((AlertDialog) Phone.waitForDialog()).getListView().performItemClick(null, 0, 0);
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, Phone.dialog().findViewById(R.id.keep_screen_on_checkbox).getVisibility());
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        waitForBox(R.string.AR_hosts_last_version);
        assertEquals(Phone.served("ar") + EXTRA_0, Phone.hosts());
    }

    @Test
    public void arWithACustomUrlMergesItIntoTheAdFileLeavingOutHostsTheAdFileHas() throws Exception {
        // A custom URL set in the second ar dialog downloads that file and merges it into the
        // served ad file. Only the marker line and the address line missing from the ad file are
        // added, so the box reports the AD kind and the URL is saved.
        String custom = activity.getString(R.string.ar_url);
        activity.findViewById(R.id.ar_button).performClick();
        Phone.waitForDialog();
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        ((TextView) Phone.dialog().findViewById(R.id.custom_edit)).setText(custom);
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        waitForBox(R.string.AD_hosts_last_version);
        assertEquals(Phone.served("ad") + "# V202612010800AR ar hosts\n203.0.113.10 clients1.google.com\n", Phone.hosts());
        assertEquals(custom, prefs().getString("url", ""));
    }

    @Test
    public void aCustomUrlThatFailsShowsTheErrorAndInstallsNothing() throws Exception {
        // A custom URL that answers 404 shows the custom error. The test then waits until the
        // downloaded hosts file is removed from the cache and checks that /system/etc/hosts is
        // unchanged.
        String before = Phone.hosts();
        activity.findViewById(R.id.ar_button).performClick();
        Phone.waitForDialog();
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        ((TextView) Phone.dialog().findViewById(R.id.custom_edit)).setText(activity.getString(R.string.ar_url) + "_missing");
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        Phone.waitFor(() -> activity.getString(R.string.custom_error).equals(ShadowToast.getTextOfLatestToast()));
        Phone.waitFor(() -> !new File(activity.getCacheDir(), "hosts").exists());
        assertEquals(before, Phone.hosts());
    }

    @Test
    public void theChooseDialogKeepsItsSwitchesApartAndRefusesAnEmptyUrl() {
        // The controls stay consistent: ticking map turns the custom switch off and the default
        // on. The custom switch clears default and map, and typing in the URL field turns custom
        // on. A blank URL is refused with an error and the dialog stays open.
        activity.findViewById(R.id.re_button).performClick();
        Dialog dialog = Phone.dialog();
        Switch defaultSwitch = dialog.findViewById(R.id.default_switch);
        Switch customSwitch = dialog.findViewById(R.id.custom_switch);
        CheckBox map = dialog.findViewById(R.id.map_checkbox);
        // Hidden for re; the ar test shows it visible.
        assertEquals(View.GONE, dialog.findViewById(R.id.keep_screen_on_checkbox).getVisibility());
        assertTrue(defaultSwitch.isChecked());
        map.setChecked(true);
        customSwitch.setChecked(true);
        assertFalse(defaultSwitch.isChecked());
        assertFalse(map.isChecked());
        map.setChecked(true);
        assertTrue(defaultSwitch.isChecked());
        assertFalse(customSwitch.isChecked());
        ((TextView) dialog.findViewById(R.id.custom_edit)).setText(" ");
        assertTrue(customSwitch.isChecked());
        assertFalse(map.isChecked());
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.wrong_custom_url), ((TextInputLayout) dialog.findViewById(R.id.custom_edt_layout)).getError().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theChooseDialogOpensOnTheSavedCustomUrl() {
        // A saved URL is put back in the field, and the dialog opens with custom chosen instead of
        // default.
        prefs().edit().putString("url", "http://example.invalid/hosts").apply();
        activity.findViewById(R.id.re_button).performClick();
        Dialog dialog = Phone.dialog();
        assertEquals("http://example.invalid/hosts", ((TextView) dialog.findViewById(R.id.custom_edit)).getText().toString());
        assertTrue(((Switch) dialog.findViewById(R.id.custom_switch)).isChecked());
        assertFalse(((Switch) dialog.findViewById(R.id.default_switch)).isChecked());
    }
}
