/*
 * Lets the user pick a tunnel type and, for type 3, compose an HTTP request text from a host,
 * three spinners and several checkboxes. The payload and the type index are saved to the default
 * SharedPreferences. onCreate binds the views, restores the saved type and installs listeners that
 * keep the injection and request spinners consistent and show or hide the host and HTTP sections.
 * Pressing generate runs buildPayload, then shows a toast and closes the activity. Every literal
 * piece of the request is read from PackedStrings by index.
 */
package com.valravio.vpn.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import app.strings.PackedStrings;
import ph.flashvpn.app.R;

public class PayloadActivity extends AppCompatActivity {
    Spinner         tunnelingMethod;
    CardView        hostLayout;
    EditText        hostUrl;
    LinearLayout    httpLayout;
    Spinner         injectionMethod;
    Spinner         requestMethod;
    Spinner         queryMethod;
    CheckBox        onlineHost;
    CheckBox        forwardHost;
    CheckBox        userAgent;
    CheckBox        keepAlive;
    CheckBox        reverseProxy;
    CheckBox        referer;
    CheckBox        dualConnect;
    SharedPreferences prefs;

    /**
     * Writes three values. The type is stored as the decimal string of the spinner position. The
     * payload is stored as given. One boolean's key depends on the type: at position 0, key 0x47
     * is set to true; otherwise key 0x46 is set to false. This method only queues the changes; the
     * caller applies them.
     */
    private void saveSettings(SharedPreferences.Editor editor, String payload){

        editor.putString(
                getString(R.string.key_tunnel_type),
                Integer.toString(tunnelingMethod.getSelectedItemPosition())
        );

        editor.putString(
                getString(R.string.key_payload),
                payload
        );

        editor.putBoolean(
                tunnelingMethod.getSelectedItemPosition() == 0 ?
                        PackedStrings.readString(0x47) :
                        PackedStrings.readString(0x46),
                tunnelingMethod.getSelectedItemPosition() == 0
        );
    }

    private void onGenerateClick(View v) {
        saveAndFinish();
    }

    /**
     * Builds the payload in urlBuilder and saves it through one editor. For any type other than 3,
     * the payload is just the host text, which may be empty.
     */
    private void buildPayload() {
        StringBuilder urlBuilder = new StringBuilder();
        String host = hostUrl.getText().toString();
        SharedPreferences.Editor editor = prefs.edit();

        // Only type 3 composes a request; it is the same position that makes updateVisibility show
        // the HTTP section.
        if (tunnelingMethod.getSelectedItemPosition() == 3) {
            String lineEnd       = PackedStrings.readString(0x2d);
            String indent        = PackedStrings.readString(0x2e);
            String httpVers      = PackedStrings.readString(0x2f);
            String field         = PackedStrings.readString(0x30);
            // The text of the selected request-spinner entry is used verbatim as the method token.
            String method        = requestMethod.getSelectedItem().toString();

            // Injection position 1 puts an extra request block carrying the host ahead of the main
            // request. Position 2 inserts a similar block after the host header instead. Position
            // 0 adds neither.
            if (injectionMethod.getSelectedItemPosition() == 1) {
                urlBuilder.append(method)
                    .append(PackedStrings.readString(0x31))
                    .append(host)
                    .append(PackedStrings.readString(0x32))
                    .append(indent)
                    .append(lineEnd)
                    .append(PackedStrings.readString(0x33)).
                    append(host)
                    .append(lineEnd)
                    .append(lineEnd);
            }

            urlBuilder.append(PackedStrings.readString(0x34));
            // Query position 2 appends field, a separator and then the host. Position 1 appends
            // the host and a separator, then falls through and also appends field. Any other
            // position appends field alone. So with host h, position 1 yields h, separator, field.
            switch (queryMethod.getSelectedItemPosition()) {
                case 2:
                    urlBuilder.append(field).append(PackedStrings.readString(0x36)).append(host);
                    break;
                case 1:
                    urlBuilder.append(host).append(PackedStrings.readString(0x35));
                    // falls through
                default:
                    urlBuilder.append(field);
                    break;
            }
            urlBuilder.append(PackedStrings.readString(0x37)).append(httpVers)
                    .append(lineEnd);

            // The lines carrying the host, and the keep-alive line, are emitted only when a host
            // was entered; the user-agent and dual-connect parts below do not depend on it.
            if (!host.isEmpty()) {
                urlBuilder.append(PackedStrings.readString(0x38)).append(host)
                        .append(lineEnd);

                if (injectionMethod.getSelectedItemPosition() == 2){
                    urlBuilder
                            .append(method)
                            .append(PackedStrings.readString(0x39))
                            .append(host)
                            .append(PackedStrings.readString(0x3a))
                            .append(indent)
                            .append(lineEnd)
                            .append(PackedStrings.readString(0x3b))
                            .append(host)
                            .append(lineEnd);
                }

                if (onlineHost.isChecked()) {
                    urlBuilder.append(PackedStrings.readString(0x3c)).append(host)
                            .append(lineEnd);
                }

                if (forwardHost.isChecked()) {
                    urlBuilder.append(PackedStrings.readString(0x3d)).append(host)
                            .append(lineEnd);
                }

                if (reverseProxy.isChecked()) {
                    urlBuilder.append(PackedStrings.readString(0x3e)).append(host)
                            .append(lineEnd);
                }
                
                if (referer.isChecked()) {
                    urlBuilder.append(PackedStrings.readString(0x3f)).append(host)
                            .append(lineEnd);
                }

                if (keepAlive.isChecked()) {
                    urlBuilder.append(PackedStrings.readString(0x40)).append(lineEnd);
                }

            }

            if (userAgent.isChecked()) {
                urlBuilder.append(PackedStrings.readString(0x41)).append(lineEnd);
            }

            // Dual connect appends a blank line and then a second request line built from field
            // and httpVers.
            if (dualConnect.isChecked()){
                urlBuilder
                        .append(lineEnd)
                        .append(PackedStrings.readString(0x42))
                        .append(field).append(PackedStrings.readString(0x43))
                        .append(httpVers).append(lineEnd)
                ;
            }

            // A final lineEnd terminates the header block.
            urlBuilder.append(lineEnd);
            // Logs the full composed payload at debug level.
            Log.d(
                    PackedStrings.readString(0x44),
                    PackedStrings.readString(0x45) + urlBuilder.toString()
            );

        } else {
            urlBuilder.append(host);
        }

        // Runs for both branches; apply writes to disk asynchronously.
        saveSettings(editor, urlBuilder.toString());
        editor.apply();
    }

    private void saveAndFinish(){
        buildPayload();
        // The toast is shown and the activity finishes whatever the payload turned out to be.
        Toast.makeText(PayloadActivity.this, PackedStrings.readString(0x48), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Position 3 shows both sections; positions 1, 2 and 4 show only the host card; every other
     * position hides both.
     */
    private void updateVisibility() {
        switch (tunnelingMethod.getSelectedItemPosition()){
            case 3:
                hostLayout.setVisibility(View.VISIBLE);
                httpLayout.setVisibility(View.VISIBLE);
                return;
            case 1:
            case 2:
            case 4:
                hostLayout.setVisibility(View.VISIBLE);
                httpLayout.setVisibility(View.GONE);
                return;
            default:
                hostLayout.setVisibility(View.GONE);
                httpLayout.setVisibility(View.GONE);
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payload_activity);

        tunnelingMethod = findViewById(R.id.tunneling_method);
        hostLayout      = findViewById(R.id.host_layout);
        hostUrl         = findViewById(R.id.host_url);
        httpLayout      = findViewById(R.id.http_layout);

        injectionMethod = findViewById(R.id.injection_method);
        requestMethod   = findViewById(R.id.request_method);
        queryMethod     = findViewById(R.id.query_method);

        onlineHost      = findViewById(R.id.online_host);
        forwardHost     = findViewById(R.id.forward_host);
        userAgent       = findViewById(R.id.user_agent);
        keepAlive       = findViewById(R.id.keep_alive);
        reverseProxy    = findViewById(R.id.reverse_proxy);
        referer         = findViewById(R.id.referer);
        dualConnect     = findViewById(R.id.dual_connect);

        Button generate = findViewById(R.id.generate_payload);
        generate.setOnClickListener(v -> onGenerateClick(v));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved type is the decimal index written by saveSettings and becomes the initial
        // spinner selection.
        String enabledMethod = prefs.getString(
                getString(R.string.key_tunnel_type), null
        );
        assert enabledMethod != null;
        tunnelingMethod.setSelection(Integer.parseInt(enabledMethod));

        tunnelingMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        injectionMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any injection choice other than position 0 forces the request spinner to
                // position 1.
                if (position != 0)
                    requestMethod.setSelection(1);
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        requestMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a request other than position 0 while injection is at 0 moves injection
                // to 1. The injection listener then sets request to position 1, so picking request
                // 2 this way ends with request at 1.
                if (position != 0 && injectionMethod.getSelectedItemPosition() == 0)
                    injectionMethod.setSelection(1);
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
