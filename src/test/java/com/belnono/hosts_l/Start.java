package com.belnono.hosts_l;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): launches MainActivity over the stand-in phone and hosts server, lets the
 * start-up chain run to its end and prints what the screen then shows. Run by
 * `mvn -q test -Dtest=Start`; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final int[] BOXES = {R.id.hosts_checkbox, R.id.version_checkbox, R.id.busybox_checkbox,
            R.id.backup_checkbox, R.id.mark_checkbox, R.id.local_checkbox, R.id.dns_checkbox, R.id.protect_checkbox};

    @Test
    public void start() throws Exception {
        Phone.up();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            CheckBox last = activity.findViewById(R.id.protect_checkbox);
            // The chain ends with the boxes filled, or stops at a dialog.
            Phone.waitFor(() -> last.getText().length() > 0 || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            Phone.waitFor(() -> last.getText().length() == 0 || activity.findViewById(android.support.design.R.id.snackbar_text) != null);
            for (int id : BOXES) {
                CheckBox box = activity.findViewById(id);
                System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
            }
            TextView notice = activity.findViewById(android.support.design.R.id.snackbar_text);
            System.out.println("notice: " + (notice == null ? "none" : notice.getText()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                ShadowAlertDialog alert = Shadow.extract(dialog);
                TextView text = dialog.findViewById(R.id.text);
                System.out.println("dialog: " + alert.getTitle() + " | " + (text == null ? alert.getMessage() : text.getText()));
            }
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            Phone.down();
        }
    }
}
