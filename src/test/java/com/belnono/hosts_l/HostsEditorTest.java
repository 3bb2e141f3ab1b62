/*
 * Tests the change-IP dialog from the user's side of MainActivity. Before each test the phone's
 * hosts file is saved and the file server started, and afterwards the file is written back. Each
 * test writes a hosts text, presses the change-IP button and waits for the dialog that follows. It
 * then checks the prefilled address, how the file is rewritten, which inputs are refused, and the
 * prompt shown when the file can't be edited.
 */
package com.belnono.hosts_l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** The IP that clients1.google.com resolves to, changed in /system/etc/hosts. */
@RunWith(RobolectricTestRunner.class)
public class HostsEditorTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Phone.up();
        activity = Phone.launch();
    }

    @After
    public void tearDown() throws Exception {
        Phone.down();
    }

    /**
     * The file is written before the click because the lookup reads it after the press.
     * waitForDialog passes over any spinner and returns the first real dialog.
     */
    private AlertDialog lookUp(String hosts) throws Exception {
        Files.write(Phone.HOSTS.toPath(), hosts.getBytes("UTF-8"));
        activity.findViewById(R.id.change_ip_button).performClick();
        return (AlertDialog) Phone.waitForDialog();
    }

    @Test
    public void changesTheAddressOfClients1AndNoLongerAddressThatContainsIt() throws Exception {
        // A line with another host and another address, to show that the edit leaves lines for
        // other hosts alone.
        String other = "203.0.113.101 ads.example.org\n";
        AlertDialog dialog = lookUp(Phone.served("re") + other);
        EditText ip = dialog.findViewById(R.id.ip_edt);
        // The field opens on the address the served re file maps the host to.
        assertEquals("203.0.113.10", ip.getText().toString());
        ip.setText("198.51.100.7");
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        Phone.waitFor(() -> activity.getString(R.string.ip_replace_complete).equals(ShadowToast.getTextOfLatestToast()));
        // Every occurrence of the old address in the re text is replaced, and the extra line keeps
        // its own address.
        assertEquals(Phone.served("re").replace("203.0.113.10", "198.51.100.7") + other, Phone.hosts());
    }

    @Test
    public void refusesLoopbackAnOutOfRangeAddressAndTheSameAddress() throws Exception {
        AlertDialog dialog = lookUp(Phone.served("re"));
        EditText ip = dialog.findViewById(R.id.ip_edt);
        TextInputLayout layout = dialog.findViewById(R.id.ip_edt_layout);
        // Each pair is an input and the error the field layout must show: a loopback address, an
        // octet of 256 (above 255), and the address already in the file.
        String[][] cases = {{"127.0.0.1", activity.getString(R.string.no_zuo_no_die)},
                {"256.0.0.1", activity.getString(R.string.ip_input_error)},
                {"203.0.113.10", activity.getString(R.string.ip_input_same)}};
        for (String[] refused : cases) {
            ip.setText(refused[0]);
            Phone.press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(refused[1], layout.getError().toString());
        }
        // After all three refusals the dialog is still open and the file is untouched.
        assertTrue(dialog.isShowing());
        assertEquals(Phone.served("re"), Phone.hosts());
    }

    @Test
    public void withoutTheMarkerOrTheMappingAsksForTheRightHostsFirst() throws Exception {
        // Neither text can be edited: the served ad file, and a file marked RE whose only entry is
        // localhost.
        for (String hosts : new String[]{Phone.served("ad"), "# V202612010800RE\n127.0.0.1 localhost\n"}) {
            AlertDialog dialog = lookUp(hosts);
            assertEquals(activity.getString(R.string.change_ip_premise), shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
        }
    }
}
