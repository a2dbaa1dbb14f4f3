/*
 * Shows the connect screen: it collects a username, password, server category, server and payload,
 * starts a VPN connection from them and reflects the connection state in the inputs and a progress
 * dialog. onCreateView loads the server and payload lists, binds them to spinners and builds a
 * single progress dialog that every attempt reuses. onResume registers the fragment with w and
 * restores the saved inputs, and onPause unregisters it. A connect click saves the inputs, builds
 * a Login, turns it into config bytes and a profile for VpnLauncher, shows the dialog and starts a
 * thread running pollState. That thread reads the volatile state field, which updateState
 * refreshes on the UI thread after each call to a, and passes each change as a Message to a
 * Handler that updates the dialog.
 */
package com.valravio.vpn.ui.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.strings.PackedStrings;

import com.valravio.vpn.launcher.VpnLauncher;
import com.valravio.vpn.logins.CategoryListProvider;
import com.valravio.vpn.logins.PayloadRepository;
import com.valravio.vpn.logins.ServerRepository;
import com.valravio.vpn.model.Login;
import com.valravio.vpn.model.Payload;
import com.valravio.vpn.model.Server;
import com.valravio.vpn.ui.DisconnectActivity;
import com.valravio.vpn.ui.adapter.CountrySpinnerAdapter;
import com.valravio.vpn.ui.adapter.PropertySpinnerAdapter;
import com.valravio.vpn.ui.adapter.TunnelTypeAdapter;
import com.valravio.vpn.utils.EditTextUtils;
import com.valravio.vpn.utils.ServerConfig;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.w;

import java.util.ArrayList;

/**
 * Implements w.d so that onResume and onPause can add and remove this fragment with w.a and w.b.
 */
public class ConnectFragment extends Fragment implements View.OnClickListener, w.d {

    // vpn service stuff
    private volatile String stateName = PackedStrings.readString(19);
    /**
     * String resource id copied from w.f() by updateState, together with stateName. The polling
     * thread sends it as Message.what, so handleMessage can pass it straight to getString. It
     * stays null until updateState first records a changed name.
     */
    private volatile Integer state;
    /**
     * Checked on every pollState pass, set when the progress dialog is dismissed, and set back to
     * false before each new connection attempt.
     */
    private volatile boolean cancelled = false;

    /**
     * Taken from the inflated root view, so it is set only once onCreateView has run. It is used
     * for toasts, resources, preferences and building the VPN profile.
     */
    private Context context;

    //screen component
    private Button connectButton;

    private EditText usernameField, passwordField;

    //spinner stuff
    private View progressView;
    /**
     * Built once in onCreateView around progressView and reused for every connection attempt.
     */
    private android.support.v7.app.AlertDialog progressDialog;
    /**
     * Each position in categorySpinner selects one ServerRepository.Protocol, and that protocol
     * decides which servers the server adapter lists.
     */
    private Spinner serverSpinner, payloadSpinner, categorySpinner;
    private CountrySpinnerAdapter serverAdapter;
    private TunnelTypeAdapter payloadAdapter;
    /**
     * Default shared preferences. Each connect click with both fields filled writes the
     * credentials and the three spinner positions here.
     */
    private SharedPreferences prefs;

    //list
    private ArrayList<Payload> payloads;
    /**
     * Loaded once with Protocol.ALL. onClick indexes it by the server spinner position and checks
     * the name of its first entry.
     */
    private ArrayList<Server> servers;

    /**
     * Only builds views, adapters and listeners. restorePreferences applies the saved values
     * later, from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

        final View root = inflater.inflate(ph.flashvpn.app.R.layout.fragment_connect, container, false);
        final ServerRepository serverRepository = new ServerRepository(getContext());
        final PayloadRepository payloadRepository = new PayloadRepository(getContext());
        final CategoryListProvider categoryListProvider = new CategoryListProvider();

        // Inflated without being attached to the container, because the dialog builder takes it as
        // its content. onClick and handleMessage look up its child views on each attempt.
        progressView = inflater.inflate(ph.flashvpn.app.R.layout.dialog_progress, container, false);

        context = root.getContext();
        serverSpinner = root.findViewById(ph.flashvpn.app.R.id.server_list_spinner);
        payloadSpinner = root.findViewById(ph.flashvpn.app.R.id.payload_list_spinner);
        categorySpinner = root.findViewById(ph.flashvpn.app.R.id.server_category_spinner);
        usernameField = root.findViewById(ph.flashvpn.app.R.id.username);
        passwordField = root.findViewById(ph.flashvpn.app.R.id.password);
        connectButton = root.findViewById(ph.flashvpn.app.R.id.connect_button);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        payloads = payloadRepository.getPayloads();
        servers = serverRepository.getServersByProtocol(ServerRepository.Protocol.ALL);
        ArrayList<ServerRepository.Protocol> categories = categoryListProvider.getCategories();

        PropertySpinnerAdapter categoryAdapter = new PropertySpinnerAdapter(getContext(), categories);
        serverAdapter = new CountrySpinnerAdapter(getContext(), servers);
        payloadAdapter = new TunnelTypeAdapter(getContext(), payloads);

        serverSpinner.setAdapter(serverAdapter);
        payloadSpinner.setAdapter(payloadAdapter);
        categorySpinner.setAdapter(categoryAdapter);

        connectButton.setOnClickListener(this);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setView(progressView);
        // Back presses and outside taps cannot close the dialog. It closes only through dismiss
        // calls from its two buttons, pollState or handleMessage.
        builder.setCancelable(false);
        progressDialog = builder.create();
        // Every dismissal sets cancelled, including the one at the end of pollState. This is how
        // hiding the dialog stops the polling loop.
        progressDialog.setOnDismissListener(dialog -> cancelled = true);


        // dialog buttons for navigation purposes
        Button buttonOk = progressView.findViewById(ph.flashvpn.app.R.id.buttonOk);
        buttonOk.setText(getString(ph.flashvpn.app.R.string.dialog_show_logs));
        buttonOk.setOnClickListener((View view) -> {
            onShowLogsClick(view);
        });

        Button buttonCancel = progressView.findViewById(ph.flashvpn.app.R.id.buttonCancel);
        buttonCancel.setText(getString(ph.flashvpn.app.R.string.dialog_hide));
        buttonCancel.setOnClickListener((View view) -> {
            onCancelClick(view);
        });

        // The server spinner starts disabled when the first loaded server is named like this
        // marker string.
        if (servers.get(0).getName().equals(PackedStrings.readString(20))) {
            serverSpinner.setEnabled(false);
        }

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                serverAdapter.replaceItems(serverRepository
                        .getServersByProtocol(ServerRepository.Protocol.values()[categorySpinner.getSelectedItemPosition()]));

                if (servers.get(0).getName().equals(PackedStrings.readString(0))) {
                    serverSpinner.setEnabled(false);
                } else {
                    serverSpinner.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return root;
    }


    /**
     * Moves onto the UI thread before any views are touched. All four arguments are ignored, and
     * updateState reads the current values from w.e() and w.f() itself.
     */
    @Override
    public void a(String state, String s, int i, ConnectionStatus connectionStatus) {
        getActivity().runOnUiThread(()->updateState());
    }

    /**
     * Part of w.d and left empty here.
     */
    @Override
    public void g(String s) {
    }

    /**
     * Maps the current state name to one of two UI modes. Four names, including the failure name,
     * set the button to Connect and enable every input. Any other name sets it to Disconnect and
     * locks the inputs, so they can't be changed while a connection is in progress.
     */
    private void updateState() {

        // stateName and state are refreshed and logged only when the name from w.e() differs from
        // the cached one. Repeated callbacks with the same name leave state untouched.
        if (!stateName.equals(w.e())) {
            stateName = w.e();
            state = w.f();
            Log.d(PackedStrings.readString(37), PackedStrings.readString(38) + stateName);
        }
        // the failure state shows a toast, then enables the inputs like the idle states
        boolean failed = stateName.equals(PackedStrings.readString(42));
        if (failed) {
            Toast.makeText(context, PackedStrings.readString(43), Toast.LENGTH_LONG).show();
        }
        if (failed
                || stateName.equals(PackedStrings.readString(39))
                || stateName.equals(PackedStrings.readString(40))
                || stateName.equals(PackedStrings.readString(41))) {
            connectButton.setText(getString(ph.flashvpn.app.R.string.connect));
            usernameField.setEnabled(true);
            serverSpinner.setEnabled(true);
            categorySpinner.setEnabled(true);
            payloadSpinner.setEnabled(true);
            passwordField.setEnabled(true);
        } else {
            connectButton.setText(getString(ph.flashvpn.app.R.string.disconnect));
            usernameField.setEnabled(false);
            serverSpinner.setEnabled(false);
            categorySpinner.setEnabled(false);
            payloadSpinner.setEnabled(false);
            passwordField.setEnabled(false);
        }
    }

    /**
     * Only hides the dialog, and the connection started in onClick keeps going. The dismissal sets
     * cancelled, so the polling thread stops.
     */
    private void onCancelClick(View view) {
        progressDialog.dismiss();
    }

    /**
     * Runs on the thread started in onClick and loops without pausing until stateName equals a
     * terminal marker string or cancelled is set. Each pass wraps state in a new Message and sends
     * it only when it differs from the last value sent. If state reads A, A, B across passes, the
     * handler receives A and then B.
     */
    private void pollState(@SuppressLint("HandlerLeak") Handler handler)
    {
        // 0 is never a valid Android resource id, so the first non-null state always differs from
        // it and is sent.
        Integer oldState = 0;
        while (!this.stateName.equals(PackedStrings.readString(44)))
        {
            Message msg =  new Message();
            if (state != ph.flashvpn.app.R.string.state_exiting || state != ph.flashvpn.app.R.string.state_noprocess)
            {
                msg.what = state;
                // oldState is unboxed here, so the ids are compared by value, not by reference.
                if (oldState!= msg.what)
                {
                    oldState = msg.what;
                    handler.sendMessage(msg);
                }
            }
            // Checked after the send, so a state change found on the same pass is still delivered
            // before the loop ends.
            if(cancelled)
            {
                break;
            }
        }
        progressDialog.dismiss();
    }

    /**
     * Checks the server list and both text fields, then saves the inputs. If w.a() is true it
     * opens DisconnectActivity, otherwise it starts a new connection with its progress UI. The
     * inputs are saved in both cases, including when the click ends on the disconnect screen.
     */
    @Override
    public void onClick(View v) {

        // The same marker check as in onCreateView: with only the marker entry there is no server to
        // connect to.
        if (servers.get(0).getName().equals(PackedStrings.readString(21))) {
            Toast.makeText(context, PackedStrings.readString(28), Toast.LENGTH_SHORT).show();
            return;
        }

        // If either field is empty, nothing is saved and only the toast in the else branch is
        // shown.
        if (!EditTextUtils.isEmpty(usernameField) && !EditTextUtils.isEmpty(passwordField)) {
            //save preferences
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(PackedStrings.readString(22), usernameField.getText().toString());
            editor.putString(PackedStrings.readString(23), passwordField.getText().toString());
            editor.putInt(PackedStrings.readString(24), categorySpinner.getSelectedItemPosition());
            editor.putInt(PackedStrings.readString(25), serverSpinner.getSelectedItemPosition());
            editor.putInt(PackedStrings.readString(26), payloadSpinner.getSelectedItemPosition());

            // apply() queues the write to disk without blocking the click handler.
            editor.apply();

            //object preparation
            Server server = servers.get(serverSpinner.getSelectedItemPosition());
            Payload payload = payloads.get(payloadSpinner.getSelectedItemPosition());

            // if the VPN is active, show the disconnect screen
            if (w.a()) {
                startActivity(new Intent(getActivity(), DisconnectActivity.class));
                return;
            }

            // Reset before the new attempt. Otherwise a dismissal left over from an earlier
            // attempt would make the new polling thread exit on its first pass.
            cancelled = false;
            // create user login object
            Login user = new Login();
            user.setUsername(usernameField.getText().toString());
            user.setPassword(passwordField.getText().toString());
            user.setPayload(payload);
            user.setServer(server);


            // The config bytes are built from the Login, and VpnLauncher wraps them together with
            // the same Login into the profile it then starts.
            byte[] combinedConfigBytes = ServerConfig.buildConfigBytes(user);
            de.blinkt.openvpn.a_2 vpnProfile = VpnLauncher.createProfile(context, combinedConfigBytes, user);
            VpnLauncher.startVpn(context, vpnProfile);

            // load animated connect ui
            RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(5000);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatCount(Animation.INFINITE);
            final ImageView imageView = progressView.findViewById(ph.flashvpn.app.R.id.dialogIcon);
            imageView.startAnimation(rotate); // start animation
            final RelativeLayout r = progressView.findViewById(ph.flashvpn.app.R.id.dialogHeaderColor);
            // The dialog view is reused, so the header color is reset on each attempt. A previous
            // attempt may have left it in the progress or complete color.
            r.setBackgroundColor(context.getResources().getColor(ph.flashvpn.app.R.color.colorPrimary));

            @SuppressLint("HandlerLeak")
            Handler mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    TextView dialogMessage = progressView.findViewById(ph.flashvpn.app.R.id.dialog_msg);
                    // msg.what holds a string resource id, which is shown first. The retry case
                    // below replaces that text.
                    dialogMessage.setText(context.getString(msg.what));

                    switch (msg.what) {

                        case ph.flashvpn.app.R.string.state_exiting:
                            progressDialog.dismiss();
                            break;
                        case ph.flashvpn.app.R.string.state_waitconnectretry:
                            // show retry text
                            dialogMessage.setText(context.getString(ph.flashvpn.app.R.string.state_retry));
                            break;
                        case ph.flashvpn.app.R.string.state_auth:
                            r.setBackgroundColor(context.getResources().getColor(ph.flashvpn.app.R.color.colorProgress));
                            break;
                        case ph.flashvpn.app.R.string.state_connected:
                            r.setBackgroundColor(context.getResources().getColor(ph.flashvpn.app.R.color.colorComplete));
                            rotate.cancel(); // stop generating animation icon
                            imageView.setImageResource(ph.flashvpn.app.R.drawable.icons8_complete_100); // set icon
                            break;
                    }
                }
            };

            // Shown before the polling thread starts, so any dismissal the thread triggers acts on
            // a dialog that is already visible.
            progressDialog.show();

            // Each connect click starts a new thread. The thread ends when the terminal name
            // appears or cancelled is set.
            new Thread(()->pollState(mHandler)).start();

        } else {
            // Reached when the username or the password is empty.
            Toast.makeText(context, PackedStrings.readString(27), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Puts a new LogFragment in frame_container, then closes the dialog. Closing sets cancelled,
     * which ends the polling loop.
     */
    private void onShowLogsClick(View view) {
        assert getFragmentManager() != null;
        FragmentTransaction fragm = getFragmentManager().beginTransaction();
        fragm.replace(ph.flashvpn.app.R.id.frame_container, new LogFragment());
        fragm.commit();
        progressDialog.dismiss();
    }

    /**
     * Runs on every onResume(); puts back the saved credentials and spinner positions, with position 0
     * when nothing is stored.
     */
    private void restorePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        prefs.getString(getString(ph.flashvpn.app.R.string.key_tunnel_type), PackedStrings.readString(29));
        usernameField.setText(prefs.getString(PackedStrings.readString(30), PackedStrings.readString(31)));
        passwordField.setText(prefs.getString(PackedStrings.readString(32), PackedStrings.readString(33)));
        // Each saved position is applied with Spinner.setSelection, and 0 is used when no value is
        // stored.
        serverSpinner.setSelection(prefs.getInt(PackedStrings.readString(34), 0));
        categorySpinner.setSelection(prefs.getInt(PackedStrings.readString(35), 0));
        payloadSpinner.setSelection(prefs.getInt(PackedStrings.readString(36), 0));

        // refresh the payload adapter
        payloadAdapter.updateCustomPayload();
    }

    /**
     * Registration here and removal in onPause() must stay paired, so the fragment is registered only
     * between onResume() and onPause().
     */
    @Override
    public void onResume() {
        super.onResume();
        w.a(this);
        restorePreferences();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Removes the registration made in onResume, so the fragment gets no w callbacks while
        // paused.
        w.b(this);
    }
}
