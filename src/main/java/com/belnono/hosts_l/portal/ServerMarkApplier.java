/*
 * Points the device's global captive portal check at a given server, or switches detection off,
 * through a root shell. apply stores its arguments in fields, shows a non-cancellable spinner and
 * starts ApplyTask, which runs settings commands in the background, then on the UI thread closes
 * the spinner, shows a toast and on success ticks the checkbox.
 */
package com.belnono.hosts_l.portal;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.Toast;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.shell.RootShell;

class ServerMarkApplier {

	private Context context = null;

	private ProgressDialog progressDialog = null;

	private CheckBox checkBox = null;

	private boolean portalEnabled = false;

	private String serverUrl = null;

	void apply(Context context, CheckBox checkBox, boolean portalEnabled,
			String serverUrl) {

		this.context = context;
		this.checkBox = checkBox;
		this.portalEnabled = portalEnabled;
		this.serverUrl = serverUrl;

		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage(this.context
				.getString(R.string.Applying_Mark));
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();

		new ApplyTask().execute();
	}

	/**
	 * Single-quotes the value for the shell, turning each embedded quote into '\'' so a'b becomes
	 * 'a'\''b'; a null value becomes 'null'.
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
			// Unlike HttpsMarkApplier, this never writes captive_portal_use_https, so whatever
			// value it holds stays in effect.
			if (ServerMarkApplier.this.portalEnabled) {
				command = new String[] {
						"settings put global captive_portal_server "
								+ shellQuote(ServerMarkApplier.this.serverUrl),
						"settings put global captive_portal_detection_enabled 1" };
			} else {
				command = new String[] { "settings put global captive_portal_detection_enabled 0" };
			}
			// settings put prints nothing when it succeeds; any line is an error.
			return shell.exec(command).isEmpty();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ServerMarkApplier.this.progressDialog.cancel();
			// On failure the checkbox keeps its state and text.
			if (!result) {
				Toast.makeText(ServerMarkApplier.this.context,
						R.string.remove_mark_failed, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(ServerMarkApplier.this.context,
					R.string.remove_mark_success, Toast.LENGTH_SHORT).show();
			ServerMarkApplier.this.checkBox.setChecked(true);
			ServerMarkApplier.this.checkBox
					.setText(R.string.mark_server_changed);
		}
	}

}
