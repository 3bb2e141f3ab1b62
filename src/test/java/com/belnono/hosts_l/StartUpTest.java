/*
 * Launches MainActivity through its start-up chain and checks what the status boxes, the toast,
 * the help dialog and the notice bar then show. It also checks that the refresh button reruns the
 * status pass without the help dialog. Finally, with no active network, it checks that the chain
 * stops at a dialog whose positive button finishes the activity.
 */
package com.belnono.hosts_l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** The start-up chain and the refresh. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Before
    public void setUp() throws Exception {
        Phone.up();
    }

    @After
    public void tearDown() throws Exception {
        Phone.down();
    }

    private static void assertBox(MainActivity activity, int id, boolean checked, int text) {
        CheckBox box = activity.findViewById(id);
        // The text is compared with the string resource as well as the checked state, because a
        // box shows different texts for the same state.
        assertEquals(activity.getString(text), box.getText().toString());
        assertEquals(checked, box.isChecked());
    }

    @Test
    public void startShowsTheStatusOfThePhoneAndTheServer() throws Exception {
        // The hosts file gets the served AD file before launch, so its tag matches the server's
        // latest AD version.
        Files.write(Phone.HOSTS.toPath(), Phone.served("ad").getBytes("UTF-8"));
        MainActivity activity = Phone.launch();
        assertBox(activity, R.id.hosts_checkbox, true, R.string.AD_hosts_last_version);
        assertBox(activity, R.id.version_checkbox, true, R.string.software_last_version);
        assertBox(activity, R.id.busybox_checkbox, true, R.string.busybox_expressed);
        assertBox(activity, R.id.backup_checkbox, false, R.string.backup_no_exists_checkbox);
        assertBox(activity, R.id.local_checkbox, false, R.string.local_disable);
        assertBox(activity, R.id.dns_checkbox, false, R.string.dns_disable);
        assertBox(activity, R.id.protect_checkbox, false, R.string.protect_off_checkbox);
        // The mark box is left with empty text after start-up.
        assertEquals("", ((CheckBox) activity.findViewById(R.id.mark_checkbox)).getText().toString());
        assertEquals(activity.getString(R.string.system_write_failed), ShadowToast.getTextOfLatestToast());
        Dialog help = Phone.dialog();
        assertEquals(activity.getString(R.string.help_msg), ((TextView) help.findViewById(R.id.text)).getText().toString());
        // The notice bar appears only after the chain has run, so the test polls for it rather
        // than reading it at once.
        Phone.waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("公告：Hosts files updated on 2026-12-01", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void refreshFillsTheBoxesAgainWithoutTheHelp() throws Exception {
        MainActivity activity = Phone.launch();
        // The help dialog from launch is dismissed so that the refresh's spinner becomes the
        // latest dialog.
        Phone.dialog().dismiss();
        Files.write(Phone.HOSTS.toPath(), Phone.served("re").getBytes("UTF-8"));
        activity.findViewById(R.id.refresh_button).performClick();
        Dialog spinner = Phone.dialog();
        Phone.waitFor(() -> !spinner.isShowing());
        assertBox(activity, R.id.hosts_checkbox, true, R.string.RE_hosts_last_version);
        // The spinner is still the latest dialog, which shows the refresh opened no help dialog
        // after it.
        assertSame(spinner, Phone.dialog());
    }

    @Test
    public void withoutANetworkTheChainStopsAtTheExitDialog() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // get() creates the activity without running its lifecycle, so the network can be removed
        // before setup starts the chain.
        MainActivity activity = controller.get();
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller.setup();
        AlertDialog dialog = (AlertDialog) Phone.waitForDialog();
        assertEquals(activity.getString(R.string.no_net), shadowOf(dialog).getTitle().toString());
        // The last box is still empty, which shows the chain stopped before the boxes were filled.
        assertTrue(((CheckBox) activity.findViewById(R.id.protect_checkbox)).getText().toString().isEmpty());
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
