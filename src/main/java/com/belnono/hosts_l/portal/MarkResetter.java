package com.belnono.hosts_l.portal;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.Toast;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.shell.RootShell;

class MarkResetter {

	private Context context = null;

	private ProgressDialog progressDialog = null;

	private CheckBox checkBox = null;

	void reset(Context context, CheckBox checkBox) {

		this.context = context;
		this.checkBox = checkBox;

		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage(this.context
				.getString(R.string.Applying_Mark));
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setIndeterminate(true);
		// Blocks input until onPostExecute closes the dialog.
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();

		new ResetTask().execute();
	}

	// Restores the default captive portal server and re-enables detection
	private class ResetTask extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {

			RootShell shell = new RootShell();
			// Deleting the keys rather than writing a URL lets the system fall back to its own
			// default, the HTTPS choice included. Detection is switched on even if it had been off.
			// settings delete prints the rows it removed; any other line is an error.
			for (String line : shell.exec(new String[] {
					"settings delete global captive_portal_server",
					"settings delete global captive_portal_use_https",
					"settings delete global captive_portal_https_url",
					"settings put global captive_portal_detection_enabled 1" })) {
				if (!line.startsWith("Deleted ")) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			MarkResetter.this.progressDialog.cancel();
			if (!result) {
				Toast.makeText(MarkResetter.this.context,
						R.string.remove_mark_failed, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(MarkResetter.this.context,
					R.string.remove_mark_success, Toast.LENGTH_SHORT).show();
			// Unticked means the default server is in use again.
			MarkResetter.this.checkBox.setChecked(false);
			MarkResetter.this.checkBox.setText(R.string.mark_server_default);
		}
	}
}
