/*
 * Shows a dialog where the user picks a tunneling method, edits a payload, and can set a proxy
 * address and proxy credentials, all kept in default shared preferences. onCreate binds the views,
 * restores the stored method and payload, and wires the checkboxes and the method spinner to
 * updateViews. updateViews sets what is visible for the current method and, on its first run only,
 * fills the proxy fields from stored values. OK goes through savePayload to writeSettings and then
 * closes the dialog; Cancel closes it without saving.
 */
package com.valravio.vpn.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import app.strings.PackedStrings;

import com.valravio.vpn.utils.EditTextUtils;

import ph.flashvpn.app.R;

public class PayloadDialog extends Dialog implements View.OnClickListener {

    public Context context;
    public EditText payloadText;
    public LinearLayout httpLayout;
    private CheckBox customProxyCheck;
    private CheckBox proxyAuthCheck;

    private LinearLayout customProxyLayout;
    private EditText proxyIpField;
    private EditText proxyPortField;

    private LinearLayout proxyAuthLayout;
    private EditText proxyAuthUserField;
    private EditText proxyAuthPassField;

    private SharedPreferences preferences;
    /** Set once updateViews has put the stored proxy values into the fields and checkboxes. */
    private boolean proxyRestored;
    private Spinner methodSpinner;
    private Button okButton;
    private Button cancelButton;

    public PayloadDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void savePayload() {
        SharedPreferences.Editor edt = preferences.edit();
        writeSettings(edt, payloadText.getText().toString());
        edt.apply();
    }

    private void writeSettings(SharedPreferences.Editor edt, String payload) {
        // The method is saved as its spinner position in string form, the same form onCreate reads
        // back with Integer.parseInt.
        edt.putString(context.getString(R.string.key_tunnel_type), Integer.toString(methodSpinner.getSelectedItemPosition()));
        edt.putString(context.getString(R.string.key_payload), payload);
        // A zero position and a non-zero position write their boolean under different
        // PackedStrings keys: true for zero, false otherwise.
        if (methodSpinner.getSelectedItemPosition() != 0) {
            edt.putBoolean(PackedStrings.readString(90), false);
        } else {
            edt.putBoolean(PackedStrings.readString(91), true);
        }
        // Proxy values are written only for position 3, the one method for which updateViews shows
        // httpLayout. An empty field leaves any value stored earlier in place instead of clearing
        // it.
        if (methodSpinner.getSelectedItemPosition() == 3) {
            if (!EditTextUtils.isEmpty(proxyAuthPassField) && !EditTextUtils.isEmpty(proxyAuthUserField)) {
                // User and password are joined around a PackedStrings separator into one string;
                // updateViews later splits the stored string into two parts to refill both fields.
                edt.putString(PackedStrings.readString(92), proxyAuthUserField.getText().toString() + PackedStrings.readString(93) + proxyAuthPassField.getText().toString());
            }
            if (!EditTextUtils.isEmpty(proxyIpField) && !EditTextUtils.isEmpty(proxyPortField)) {
                edt.putString(PackedStrings.readString(94), proxyIpField.getText().toString() + PackedStrings.readString(95) + proxyPortField.getText().toString());
            }
        }
    }

    private void onProxyToggled(View view) {
        updateViews();
    }

    private void updateViews() {
        // Positions 1, 2 and 5 show only the payload box, and 3 also shows httpLayout; any other
        // position, 0 and 4 included, hides both.
        switch (methodSpinner.getSelectedItemPosition()) {

            default:
                payloadText.setVisibility(View.GONE);
                httpLayout.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
            case 5:
                payloadText.setVisibility(View.VISIBLE);
                httpLayout.setVisibility(View.GONE);
                break;
            case 3:
                payloadText.setVisibility(View.VISIBLE);
                httpLayout.setVisibility(View.VISIBLE);
                break;

        }
        final String proxyValues = preferences.getString(PackedStrings.readString(84), PackedStrings.readString(85));
        final String proxyServer = preferences.getString(PackedStrings.readString(86), PackedStrings.readString(87));
        assert proxyServer != null;
        // proxyRestored lets stored values load only on the first call, so later spinner or
        // checkbox changes don't overwrite what the user has typed.
        if (!proxyRestored && !proxyServer.isEmpty()) {
            customProxyCheck.setChecked(true);
            // The split must give at least two parts; a stored string without the separator throws
            // ArrayIndexOutOfBoundsException at arr[1].
            String[] arr = proxyServer.split(PackedStrings.readString(88));
            proxyIpField.setText(arr[0]);
            proxyPortField.setText(arr[1]);
        }
        assert proxyValues != null;
        if (!proxyRestored && !proxyValues.isEmpty()) {
            proxyAuthCheck.setChecked(true);
            String[] arr = proxyValues.split(PackedStrings.readString(89));
            proxyAuthUserField.setText(arr[0]);
            proxyAuthPassField.setText(arr[1]);
        }
        proxyRestored = true;

        // The checkbox states, which may have just been set from stored values above, decide
        // whether each proxy sub-section is shown.
        if (customProxyCheck.isChecked()) {
            customProxyLayout.setVisibility(View.VISIBLE);
        } else {
            customProxyLayout.setVisibility(View.GONE);
        }
        if (proxyAuthCheck.isChecked()) {
            proxyAuthLayout.setVisibility(View.VISIBLE);
        } else {
            proxyAuthLayout.setVisibility(View.GONE);
        }
    }


    private void onAuthToggled(View view) {
        updateViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // OK has no break, so after saving and showing the toast it falls into the cancel
            // case, and both buttons dismiss the dialog.
            case R.id.buttonOk:
                savePayload();
                Toast.makeText(context, PackedStrings.readString(96), Toast.LENGTH_LONG).show();
            case R.id.buttonCancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.payload_dialog);
        // Preferences and every view must be bound before updateViews runs at the end, because it
        // reads or changes all of them.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        methodSpinner = findViewById(R.id.tunneling_method);
        customProxyCheck = findViewById(R.id.custom_proxy);
        httpLayout = findViewById(R.id.http_layout);

        proxyAuthCheck = findViewById(R.id.proxy_authentication);
        customProxyLayout = findViewById(R.id.custom_proxy_layout);

        proxyAuthLayout = findViewById(R.id.proxy_auth_layout);
        proxyIpField = findViewById(R.id.proxy_ip);
        proxyPortField = findViewById(R.id.proxy_port);
        proxyAuthUserField = findViewById(R.id.proxy_auth_user);
        proxyAuthPassField = findViewById(R.id.proxy_auth_pass);

        payloadText = findViewById(R.id.text_payload);
        okButton = findViewById(R.id.buttonOk);
        cancelButton = findViewById(R.id.buttonCancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The tunnel type must already be stored; with no value, the null default reaches
        // Integer.parseInt, which throws NumberFormatException.
        final String tunneling_method = preferences.getString(context.getString(R.string.key_tunnel_type), null);
        assert tunneling_method != null;
        int t = Integer.parseInt(tunneling_method);
        methodSpinner.setSelection(t);
        payloadText.setText(preferences.getString(PackedStrings.readString(82), PackedStrings.readString(83)));
        proxyAuthCheck.setOnClickListener(v -> PayloadDialog.this.onAuthToggled(v));
        customProxyCheck.setOnClickListener(v -> PayloadDialog.this.onProxyToggled(v));

        methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PayloadDialog.this.updateViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Called directly so that visibility and the proxy fields are set when the dialog opens,
        // without waiting for a selection callback.
        updateViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
