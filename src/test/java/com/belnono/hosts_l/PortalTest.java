/*
 * Drives the captive-portal dialog that the mark button opens, at chosen SDK levels, and checks
 * what each button writes to or deletes from the global settings and what the mark box then shows.
 * Each test sets Build.VERSION.SDK_INT before opening the dialog, so the level decides which form
 * and which applier the click gets. Writes end with the mark box checked, and the neutral reset
 * ends with it unchecked.
 */
package com.belnono.hosts_l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The captive_portal_* settings, written by the applier that the SDK level picks. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private MainActivity activity;
    private CheckBox markBox;

    @Before
    public void setUp() throws Exception {
        Phone.up();
        activity = Phone.launch();
        markBox = activity.findViewById(R.id.mark_checkbox);
    }

    @After
    public void tearDown() throws Exception {
        // Puts SDK_INT back to 35, because the tests change this static field and a level left in
        // it would pick another applier.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        Phone.down();
    }

    private AlertDialog open(int sdk) {
        // The level must be set before the click, since the click decides which dialog to build.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        activity.findViewById(R.id.mark_button).performClick();
        return (AlertDialog) Phone.waitForDialog();
    }

    private void apply(int button, boolean checked) {
        Phone.press(button);
        // The wait also needs non-empty text because the mark box starts with empty text. Waiting
        // on the checked state alone could pass before the applier has filled the box.
        Phone.waitFor(() -> markBox.isChecked() == checked && markBox.getText().length() > 0);
    }

    private static String setting(String key) {
        // A deleted key reads back as the text "null", which the reset asserts compare against.
        return Phone.shell("settings get global " + key);
    }

    @Test
    public void sdk25To28WritesTheHttpsUrl() {
        AlertDialog dialog = open(28);
        ((TextView) dialog.findViewById(R.id.remove_edt)).setText("https://portal.example.org/generate_204");
        apply(DialogInterface.BUTTON_POSITIVE, true);
        // At this level the positive button turns HTTPS checking on and stores the typed address
        // whole, as the HTTPS URL.
        assertEquals("1", setting("captive_portal_use_https"));
        assertEquals("https://portal.example.org/generate_204", setting("captive_portal_https_url"));
        assertEquals(activity.getString(R.string.mark_server_changed), markBox.getText().toString());
    }

    @Test
    public void sdk24WritesTheQuotedServerWithHttpsOnOrOffAndDetectionOffAndResetsThemAll() {
        AlertDialog dialog = open(24);
        ((Switch) dialog.findViewById(R.id.check_switch)).setChecked(true);
        ((Switch) dialog.findViewById(R.id.https_switch)).setChecked(false);
        ((TextView) dialog.findViewById(R.id.remove_edt)).setText("it's.example.org");
        apply(DialogInterface.BUTTON_POSITIVE, true);
        // The apostrophe in the typed server has to pass through the shell command unchanged.
        assertEquals("it's.example.org", setting("captive_portal_server"));
        assertEquals("1", setting("captive_portal_detection_enabled"));
        assertEquals("0", setting("captive_portal_use_https"));

        dialog = open(24);
        // The reopened dialog sets the detection switch from the value that was just written.
        assertTrue(((Switch) dialog.findViewById(R.id.check_switch)).isChecked());
        ((Switch) dialog.findViewById(R.id.https_switch)).setChecked(true);
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        // The box is already checked, so apply could not tell when this pass ended. Instead the
        // test polls the setting until use_https reads 1.
        Phone.waitFor(() -> "1".equals(setting("captive_portal_use_https")));

        dialog = open(24);
        ((Switch) dialog.findViewById(R.id.check_switch)).setChecked(false);
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        Phone.waitFor(() -> "0".equals(setting("captive_portal_detection_enabled")));
        assertEquals("www.google.cn", setting("captive_portal_server"));

        // An HTTPS URL is stored first so the reset below can be seen to delete that key too.
        Phone.shell("settings put global captive_portal_https_url https://portal.example.org/generate_204");
        open(24);
        apply(DialogInterface.BUTTON_NEUTRAL, false);
        // The neutral reset deletes server, use_https and https_url, and sets detection to 1.
        assertEquals("null", setting("captive_portal_server"));
        assertEquals("null", setting("captive_portal_use_https"));
        assertEquals("null", setting("captive_portal_https_url"));
        assertEquals("1", setting("captive_portal_detection_enabled"));
    }

    @Test
    public void belowSdk24WritesTheServerRefusesAnEmptyOneAndResets() {
        AlertDialog dialog = open(23);
        assertFalse(((Switch) dialog.findViewById(R.id.https_switch)).isChecked());
        ((Switch) dialog.findViewById(R.id.check_switch)).setChecked(true);
        ((TextView) dialog.findViewById(R.id.remove_edt)).setText("");
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        // An empty server writes nothing and puts the no_customer_server error on the field's
        // layout.
        assertEquals(activity.getString(R.string.no_customer_server), ((TextInputLayout) dialog.findViewById(R.id.server_edt_layout)).getError().toString());
        ((TextView) dialog.findViewById(R.id.remove_edt)).setText("www.google.cn");
        apply(DialogInterface.BUTTON_POSITIVE, true);
        assertEquals("www.google.cn", setting("captive_portal_server"));
        assertEquals("1", setting("captive_portal_detection_enabled"));

        dialog = open(23);
        assertEquals("www.google.cn", ((TextView) dialog.findViewById(R.id.captive_portal_server_txv)).getText().toString());
        apply(DialogInterface.BUTTON_NEUTRAL, false);
        assertEquals("null", setting("captive_portal_server"));
        assertEquals("1", setting("captive_portal_detection_enabled"));
        assertEquals(activity.getString(R.string.mark_server_default), markBox.getText().toString());
    }

    @Test
    public void aFailedSettingsCommandIsReportedAndLeavesTheBoxAsItWas() {
        // A key that is a directory can be neither written nor deleted.
        for (String key : new String[]{"server", "use_https", "detection_enabled"}) {
            // Each key made into a directory makes both the write and the delete of that setting
            // fail.
            Phone.shell("mkdir -p ${PHONE_DATA:-/data/stand-in-phone}/settings/global/captive_portal_" + key);
        }
        // Each pair is an SDK level and a button: the write and reset at 23, then the writes at 24
        // and 28.
        int[][] steps = {{23, DialogInterface.BUTTON_POSITIVE}, {23, DialogInterface.BUTTON_NEUTRAL},
                {24, DialogInterface.BUTTON_POSITIVE}, {28, DialogInterface.BUTTON_POSITIVE}};
        for (int[] step : steps) {
            open(step[0]);
            Phone.press(step[1]);
            // The dialog taken right after the press is that pass's spinner, and its hiding marks
            // the end of the pass.
            Dialog spinner = Phone.dialog();
            Phone.waitFor(() -> !spinner.isShowing());
            assertEquals(activity.getString(R.string.remove_mark_failed), ShadowToast.getTextOfLatestToast());
            // The box keeps the empty text it had at launch, so a failure shows no result.
            assertEquals("", markBox.getText().toString());
        }
    }

    @Test
    public void newerSdksAreUnsupportedAndOlderOnesNeedNothing() {
        assertEquals(activity.getString(R.string.no_support_remove_mark), shadowOf(open(29)).getMessage().toString());
        // The first message dialog is dismissed before level 20 opens its own.
        Phone.dialog().dismiss();
        assertEquals(activity.getString(R.string.no_need_remove_mark), shadowOf(open(20)).getMessage().toString());
    }
}
