/*
 * Checks how the cached version file and the tag line of the hosts file are parsed. It also checks
 * how a refresh turns them, the captive-portal settings, and the busybox and backup files into box
 * states and texts. setUp stops the server, so each refresh falls back to the version file that
 * write puts in the cache. refresh clicks the button and returns once the spinner has closed.
 */
package com.belnono.hosts_l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.os.Build;
import android.widget.CheckBox;

import com.belnono.hosts_l.check.HostsVersionReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** The version file, the hosts file's tag and the boxes that StatusChecker fills from them. */
@RunWith(RobolectricTestRunner.class)
public class StatusCheckerTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Phone.up();
        activity = Phone.launch();
        // The help dialog is dismissed so that Phone.dialog() in refresh returns the spinner.
        Phone.dialog().dismiss();
        // The cached version file is read when the server can't be reached.
        Phone.stopServer();
    }

    @After
    public void tearDown() throws Exception {
        // Puts SDK_INT back to 35 because the mark-box test changes this static field.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        Phone.down();
    }

    private void write(String version, String hosts) throws Exception {
        // Both files are overwritten on each call, so each case reads only the text it was given.
        Files.write(new File(activity.getCacheDir(), "version").toPath(), version.getBytes("UTF-8"));
        Files.write(Phone.HOSTS.toPath(), hosts.getBytes("UTF-8"));
    }

    private CheckBox refresh(int id) {
        activity.findViewById(R.id.refresh_button).performClick();
        Dialog spinner = Phone.dialog();
        Phone.waitFor(() -> !spinner.isShowing());
        return activity.findViewById(id);
    }

    private void assertBox(CheckBox box, boolean checked, int text) {
        assertEquals(activity.getString(text), box.getText().toString());
        assertEquals(checked, box.isChecked());
    }

    @Test
    public void theReaderTakesTheLastLineOfEachKindAndTheTagOnTheFirstLine() throws Exception {
        // AD appears twice and the later V202602020000AD wins. Of the two notice lines, the later
        // one becomes OTHER. The version line gives just its number.
        write("AD V202601010000AD\nRE V202601010000RE\n公告：old\nAR V202601010000AR\nAD V202602020000AD\n说明：new notice\nversion 52061482\n",
                "127.0.0.1 localhost\n# V202602020000AR\n");
        Map<String, String> values = new HostsVersionReader().readVersionInfo(activity);
        assertEquals("V202602020000AD", values.get("AD"));
        assertEquals("V202601010000RE", values.get("RE"));
        assertEquals("V202601010000AR", values.get("AR"));
        assertEquals("说明：new notice", values.get("OTHER"));
        assertEquals("52061482", values.get("VERSION"));
        // The tag sits on the hosts file's second line, so the local kind reads as an empty
        // string.
        assertEquals("", values.get("LOCAL_HOSTS_KIND"));

        write("", "# V202602020000RE\n");
        values = new HostsVersionReader().readVersionInfo(activity);
        assertEquals("LOCAL_RE", values.get("LOCAL_HOSTS_KIND"));
        assertEquals("V202602020000RE", values.get("LOCAL_HOSTS_VERSION"));
        // With an empty version file there is no VERSION key at all.
        assertNull(values.get("VERSION"));

        write("", "");
        // An empty hosts file gives no LOCAL_HOSTS_KIND key, unlike a file whose first line holds
        // no tag, which gives "".
        assertNull(new HostsVersionReader().readVersionInfo(activity).get("LOCAL_HOSTS_KIND"));
    }

    @Test
    public void theHostsAndVersionBoxesTellTheLatestFromANewVersion() throws Exception {
        String served = "AD V202612010800AD\nRE V202612010800RE\nAR V202612010800AR\n";
        write(served + "52061481\n", "# V202612010800AR\n");
        assertBox(refresh(R.id.hosts_checkbox), true, R.string.AR_hosts_last_version);
        assertBox(activity.findViewById(R.id.version_checkbox), true, R.string.software_last_version);

        // An AD tag dated a month before the served one gives the unchecked AD new-version text,
        // and 52061490 gives software new-version.
        write(served + "52061490\n", "# V202611010800AD\n");
        assertBox(refresh(R.id.hosts_checkbox), false, R.string.AD_hosts_new_version);
        assertBox(activity.findViewById(R.id.version_checkbox), false, R.string.software_new_version);

        // With no version line at all, the software box also reads new-version.
        write(served, "# V202611010800RE\n");
        assertBox(refresh(R.id.hosts_checkbox), false, R.string.RE_hosts_new_version);
        assertBox(activity.findViewById(R.id.version_checkbox), false, R.string.software_new_version);
    }

    private void setting(String key, String value) {
        Phone.shell("settings put global " + key + " " + value);
    }

    @Test
    public void theMarkBoxReadsTheSettingsOfItsSdkLevel() {
        // At level 24 the box stays default when only detection is set, and turns checked and
        // changed once a server is stored.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        setting("captive_portal_detection_enabled", "1");
        assertBox(refresh(R.id.mark_checkbox), false, R.string.mark_server_default);
        setting("captive_portal_server", "www.google.cn");
        assertBox(refresh(R.id.mark_checkbox), true, R.string.mark_server_changed);

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // At level 28 the box is default with use_https at 1 and the HTTP URL set, and reads
        // changed once use_https is 0.
        setting("captive_portal_use_https", "1");
        setting("captive_portal_http_url", "http://www.google.cn/generate_204");
        assertBox(refresh(R.id.mark_checkbox), false, R.string.mark_server_default);
        setting("captive_portal_use_https", "0");
        assertBox(refresh(R.id.mark_checkbox), true, R.string.mark_server_changed);

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        // At level 20 the box is checked and shows the changed-no-mark text.
        assertBox(refresh(R.id.mark_checkbox), true, R.string.mark_server_changed_no_mark);
    }

    @Test
    public void aServerThatNeverAnswersEndsThePassOnTheCachedVersionFile() throws Exception {
        write("AD V202612010800AD\n", "# V202612010800AD\n");
        // Even with the server never answering, the pass ends and uses the cached version file.
        Phone.stall();
        assertBox(refresh(R.id.hosts_checkbox), true, R.string.AD_hosts_last_version);
    }

    @Test
    public void theBusyboxAndBackupBoxesFollowTheirFiles() throws Exception {
        // The assert makes sure the busybox file existed and is now gone, so the unchecked box
        // comes from its absence.
        assertEquals(true, new File(activity.getCacheDir(), "busybox").delete());
        // A one-byte backup file is enough for the backup box to read as existing.
        Files.write(new File(activity.getFilesDir(), "backup").toPath(), new byte[1]);
        assertBox(refresh(R.id.busybox_checkbox), false, R.string.busybox_no_exists);
        assertBox(activity.findViewById(R.id.backup_checkbox), true, R.string.backup_exists_checkbox);
    }
}
