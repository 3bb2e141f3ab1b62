/*
 * Drives the two dialogs that pick the hosts source before a download starts. showClashDialog
 * takes the single-entry name/URL map, restores the saved checkbox selection from the "hosts-l"
 * preferences, and saves it again on "next". In clash flow it then opens showChooseDialog;
 * otherwise it downloads the ad URL at once. showChooseDialog keeps the default and custom
 * switches opposite, validates a custom URL, stores the choice, and starts a downloader. The two
 * methods share state through the fields, so showChooseDialog reached without showClashDialog runs
 * the non-clash branch with null clash arrays.
 */
package com.belnono.hosts_l.k;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.belnono.hosts_l.R;
import com.belnono.hosts_l.download.HostsDownloader;
import com.belnono.hosts_l.download.UrlDownloader;

import java.util.Map;

public class ChooseHostsDialog {

    private Context context = null;
    private CheckBox checkBox = null;
    /**
     * Defaults to false and is set only by showClashDialog; it controls both the keep-screen box
     * and which URLs are downloaded.
     */
    private boolean isClashFlow = false;
    /**
     * clashUrls, clashNames and clashSelected are parallel arrays indexed the same way. They are
     * filled by showClashDialog and passed to the downloaders.
     */
    private String[] clashUrls = null;
    private String[] clashNames = null;
    /**
     * Holds the saved "url" preference when the dialog opens, then the edit text when "next" is
     * pressed.
     */
    private String customUrl = null;
    private boolean[] clashSelected = null;

    public ChooseHostsDialog() {

    }

    public void showChooseDialog(Context context, final CheckBox checkBox) {
        this.context = context;
        this.checkBox = checkBox;

        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.re_choose_dialog_layout, null);
        final TextInputLayout customLayout = dialogView.findViewById(R.id.custom_edt_layout);
        final TextInputEditText customEdit = dialogView.findViewById(R.id.custom_edit);
        final Switch defaultSwitch = dialogView.findViewById(R.id.default_switch);
        final Switch customSwitch = dialogView.findViewById(R.id.custom_switch);
        final CheckBox mapCheckBox = dialogView.findViewById(R.id.map_checkbox);
        final CheckBox keepScreenCheckBox = dialogView.findViewById(R.id.keep_screen_on_checkbox);

        // Default is the starting choice; a saved custom URL below overrides it.
        defaultSwitch.setChecked(true);

        SharedPreferences sf = context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE);
        // The keep-screen option only applies to the clash flow, so it is hidden otherwise and its
        // saved value is restored only in that flow.
        if (!isClashFlow) {
            keepScreenCheckBox.setVisibility(View.GONE);
        } else {
            if (sf.getBoolean("screen", false)) {
                keepScreenCheckBox.setChecked(true);
            }
        }

        customUrl = sf.getString("url", "");
        // An empty string means no custom URL was saved. A saved one is pre-filled and the custom
        // source preselected, so the next dialog repeats the last choice.
        if (!customUrl.equals("")) {
            customEdit.setText(customUrl);
            customSwitch.setChecked(true);
            defaultSwitch.setChecked(false);
            customEdit.requestFocus();
        }

        // Keeps the switches opposite. setChecked fires the other switch's listener only when its
        // state changes, so the pair settles without looping. Turning default off also clears the
        // map option.
        defaultSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (defaultSwitch.isChecked()) {
                    customSwitch.setChecked(false);
                } else {
                    customSwitch.setChecked(true);
                    mapCheckBox.setChecked(false);
                }
            }
        });

        customSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (customSwitch.isChecked()) {
                    defaultSwitch.setChecked(false);
                    mapCheckBox.setChecked(false);
                } else {
                    defaultSwitch.setChecked(true);
                }
            }
        });

        // The map variant exists only for the default sources, so checking it forces default on.
        // Unchecking it leaves the switches as they are.
        mapCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mapCheckBox.isChecked()) {
                    defaultSwitch.setChecked(true);
                    customSwitch.setChecked(false);
                }
            }
        });

        // Typing in the field switches to the custom source. The watcher is added after the saved
        // URL is filled in, so the pre-fill does not trigger it.
        customEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (defaultSwitch.isChecked()) {
                    defaultSwitch.setChecked(false);
                    mapCheckBox.setChecked(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
        dialog.setCancelable(false);
        dialog.setTitle(this.context.getString(R.string.choose_re_title));
        // Passing null leaves the positive button without a click handler here; one is attached
        // after show().
        dialog.setView(dialogView).setPositiveButton(this.context.getString(R.string.next_step), null);
        dialog.setNegativeButton(this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog re_dialog = dialog.create();
        re_dialog.show();
        // The positive button gets its own listener so the dialog stays open on invalid input.
        Button nextButton = re_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // getButton returns a button only after show() has built the dialog, which is why this
        // comes after re_dialog.show().
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Four cases. In clash flow, a custom URL goes to HostsDownloader with the
                    // keep-screen flag, and the default goes to UrlDownloader with ar_url or
                    // ar_map_url. Outside it, the re URLs are used and no clash arrays are passed.
                    if (isClashFlow) {
                        if (!defaultSwitch.isChecked()) {
                            customUrl = customEdit.getText().toString();
                            // Spaces are stripped before the check, so "   " counts as empty.
                            // Returning skips the cancel below, which keeps the dialog open with
                            // the error shown.
                            if (customUrl.replace(" ", "").equals("")) {
                                customLayout.setError(ChooseHostsDialog.this.context.getString(R.string.wrong_custom_url));
                                return;
                            } else {
                                SharedPreferences.Editor sfe = ChooseHostsDialog.this.context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE).edit();
                                boolean screenFlag = keepScreenCheckBox.isChecked();
                                sfe.putString("url", customUrl);
                                sfe.putBoolean("screen", screenFlag);
                                sfe.apply();

                                HostsDownloader hostsDownloader = new HostsDownloader();
                                hostsDownloader.download(ChooseHostsDialog.this.context, customUrl, clashUrls, clashSelected, ChooseHostsDialog.this.checkBox, screenFlag);
                            }
                        } else {
                            // Choosing the default clears the saved URL, so the next opening
                            // preselects the default switch again.
                            SharedPreferences.Editor sfe = ChooseHostsDialog.this.context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE).edit();
                            sfe.putString("url", "");
                            sfe.apply();
                            if (!mapCheckBox.isChecked()) {
                                UrlDownloader urlDownloader = new UrlDownloader();
                                urlDownloader.download(ChooseHostsDialog.this.context, ChooseHostsDialog.this.context.getString(R.string.ar_url), clashUrls, clashSelected, ChooseHostsDialog.this.checkBox);
                            } else {
                                UrlDownloader urlDownloader = new UrlDownloader();
                                urlDownloader.download(ChooseHostsDialog.this.context, ChooseHostsDialog.this.context.getString(R.string.ar_map_url), clashUrls, clashSelected, ChooseHostsDialog.this.checkBox);
                            }
                        }
                    } else {
                        if (!defaultSwitch.isChecked()) {
                            customUrl = customEdit.getText().toString();
                            if (customUrl.replace(" ", "").equals("")) {
                                customLayout.setError(ChooseHostsDialog.this.context.getString(R.string.wrong_custom_url));
                                return;
                            } else {
                                SharedPreferences.Editor sfe = ChooseHostsDialog.this.context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE).edit();
                                sfe.putString("url", customUrl);
                                sfe.apply();
                                UrlDownloader urlDownloader = new UrlDownloader();
                                urlDownloader.download(ChooseHostsDialog.this.context, customUrl, null, null, ChooseHostsDialog.this.checkBox);
                            }
                        } else {
                            SharedPreferences.Editor sfe = ChooseHostsDialog.this.context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE).edit();
                            sfe.putString("url", "");
                            sfe.apply();
                            if (!mapCheckBox.isChecked()) {
                                UrlDownloader urlDownloader = new UrlDownloader();
                                urlDownloader.download(ChooseHostsDialog.this.context, ChooseHostsDialog.this.context.getString(R.string.re_url), null, null, ChooseHostsDialog.this.checkBox);
                            } else {
                                UrlDownloader urlDownloader = new UrlDownloader();
                                urlDownloader.download(ChooseHostsDialog.this.context, ChooseHostsDialog.this.context.getString(R.string.re_map_url), null, null, ChooseHostsDialog.this.checkBox);
                            }
                        }
                    }
                    // Reached only after a download has been started; the invalid-input returns
                    // above bypass it.
                    re_dialog.cancel();
                }
            });
        }
    }

    public void showClashDialog(Context context, Map<String[], String[]> clashMap, CheckBox checkBox, boolean isClashFlow) {
        this.context = context;
        this.checkBox = checkBox;
        this.isClashFlow = isClashFlow;
        // The map from ClashReader holds one entry, so this loop runs at most once. A new
        // all-false selection array is sized to the names.
        for (Map.Entry<String[], String[]> entry : clashMap.entrySet()) {
            clashSelected = new boolean[entry.getKey().length];
            clashUrls = entry.getValue();
            clashNames = entry.getKey();
        }
        // Restore the previous selection, stored as a string of '1' and '0'.
        String asString = this.context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE).getString("clash_history", "");
        // Saved as one '1' or '0' per item. Only the overlap is restored: "101" with five items
        // sets the first three, and extra saved characters are ignored.
        if (!"".equals(asString)) {
            for (int i = 0; i < asString.length() && i < clashSelected.length; i++) {
                clashSelected[i] = asString.charAt(i) == '1';
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setCancelable(false);
        builder.setTitle(this.context.getString(R.string.clash_title));
        // clashSelected supplies the initial checks, and the listener writes each toggle back, so
        // the array always matches the list.
        builder.setMultiChoiceItems(clashNames, clashSelected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                clashSelected[which] = isChecked;

            }
        });
        builder.setPositiveButton(this.context.getString(R.string.next_step), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sf = ChooseHostsDialog.this.context.getSharedPreferences("hosts-l", Context.MODE_PRIVATE);
                SharedPreferences.Editor sfe = sf.edit();
                // Encodes the selection in list order, so [true, false, true] is stored as "101"
                // for the restore step above.
                StringBuilder sb = new StringBuilder();
                for (boolean b : clashSelected) {
                    sb.append(b ? "1" : "0");
                }
                sfe.putString("clash_history", String.valueOf(sb));
                sfe.apply();
                // The clash flow goes on to the source dialog, which reuses the fields set here.
                // Otherwise the ad URL is downloaded right away with the chosen entries.
                if (ChooseHostsDialog.this.isClashFlow) {
                    showChooseDialog(ChooseHostsDialog.this.context, ChooseHostsDialog.this.checkBox);
                } else {
                    UrlDownloader urlDownloader = new UrlDownloader();
                    urlDownloader.download(ChooseHostsDialog.this.context, ChooseHostsDialog.this.context.getString(R.string.ad_url), clashUrls, clashSelected, ChooseHostsDialog.this.checkBox);
                }

            }
        });
        builder.setNegativeButton(this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
}
