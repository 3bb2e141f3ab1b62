/*
 * Changes the device's global captive portal settings through a root shell while a spinner blocks
 * the screen. apply stores its arguments in fields, shows the dialog and starts ApplyTask, which
 * builds settings commands from those fields in the background, then on the UI thread closes the
 * dialog, shows a toast and on success ticks the checkbox.
 */
package com.belnono.hosts_l.portal;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.Toast;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.shell.RootShell;

public class HttpsMarkApplier {

	private Context context = null;

	private ProgressDialog progressDialog = null;

	private CheckBox checkBox = null;

	private boolean portalEnabled = false;

	private boolean useHttps = false;

	private String serverUrl = null;

	void apply(Context context, CheckBox checkBox, boolean portalEnabled,
			String serverUrl, boolean useHttps) {

		this.context = context;
		this.checkBox = checkBox;
		this.portalEnabled = portalEnabled;
		this.serverUrl = serverUrl;
		this.useHttps = useHttps;

		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage(this.context
				.getString(R.string.Applying_Mark));
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(false);
		// The dialog cannot be cancelled by the user, so it stays up until onPostExecute cancels
		// it.
		this.progressDialog.show();

		new ApplyTask().execute();
	}

	/**
	 * Single-quotes the value so the shell passes it as one word; each embedded quote becomes
	 * '\'', so a'b gives 'a'\''b', and a null value becomes 'null'.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	// Writes the captive portal settings through a root shell off the UI thread
	private class ApplyTask extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {

			RootShell shell = new RootShell();
			String command[] = null;
			// When the portal is off, only detection is switched off, and the stored server URL
			// and HTTPS flag keep their values.
			if (HttpsMarkApplier.this.portalEnabled) {
				// useHttps only picks whether 1 or 0 is written to captive_portal_use_https; the
				// first two commands are the same in both branches.
				if (HttpsMarkApplier.this.useHttps) {
					command = new String[] {
							"settings put global captive_portal_server "
									+ shellQuote(HttpsMarkApplier.this.serverUrl),
							"settings put global captive_portal_detection_enabled 1",
							"settings put global captive_portal_use_https 1" };
				} else {
					command = new String[] {
							"settings put global captive_portal_server "
									+ shellQuote(HttpsMarkApplier.this.serverUrl),
							"settings put global captive_portal_detection_enabled 1",
							"settings put global captive_portal_use_https 0" };
				}
			} else {
				command = new String[] { "settings put global captive_portal_detection_enabled 0" };
			}
			// settings put prints nothing when it succeeds; any line is an error.
			return shell.exec(command).isEmpty();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			HttpsMarkApplier.this.progressDialog.cancel();
			// On failure the checkbox keeps its state and text.
			if (!result) {
				Toast.makeText(HttpsMarkApplier.this.context,
						R.string.remove_mark_failed, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(HttpsMarkApplier.this.context,
					R.string.remove_mark_success, Toast.LENGTH_SHORT).show();
			HttpsMarkApplier.this.checkBox.setChecked(true);
			HttpsMarkApplier.this.checkBox.setText(R.string.mark_server_changed);
		}
	}

}
