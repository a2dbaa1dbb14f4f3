/*
 * Screen for replacing the app's configuration in one of two ways: an online fetch whose response
 * text goes to the main activity's controller, or a picked document whose contents are written
 * into the app files directory before the app relaunches. It also shows the stored configuration
 * version and changelog from default shared preferences, and opens settings, the payload generator
 * and the payload editor. Every handler uses the context field set in onCreateView and casts it to
 * Activity or MainActivity, so the fragment only works when MainActivity hosts it. Network
 * callbacks arrive off the main thread and switch back with runOnUiThread before they touch toasts
 * or the dialog.
 */
package com.valravio.vpn.ui.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valravio.vpn.ui.MainActivity;
import com.valravio.vpn.ui.PayloadActivity;
import com.valravio.vpn.ui.SettingsActivity;
import com.valravio.vpn.ui.dialog.PayloadDialog;
import com.valravio.vpn.utils.Constants;
import com.valravio.vpn.utils.FileUtils;
import com.valravio.vpn.utils.ServerConfig;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ph.flashvpn.app.R;

public class UpdateFragment extends Fragment {

    /**
     * One client per fragment instance, reused for every online update tap.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Assigned in onCreateView, so no click handler or result callback may run before the view
     * exists.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        // The later casts to Activity and MainActivity depend on this being the hosting activity's
        // context.
        context = view.getContext();

        Button onlineUpdate = view.findViewById(R.id.online_update);
        // One dialog is created per view and captured by the online-update listener, so repeated
        // taps re-show the same dialog instance.
        ProgressDialog progress = new ProgressDialog(view.getContext());
        Button offlineUpdate = view.findViewById(R.id.offline_update);
        Button settings = view.findViewById(R.id.settings_btn);
        TextView configInfo = view.findViewById(R.id.configInfo);
        TextView configVersion = view.findViewById(R.id.configVersion);
        Button genPayload = view.findViewById(R.id.generate_payload);
        Button editPayload = view.findViewById(R.id.edit_payload);

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(view.getContext());
        // The second getString argument is the fallback shown when no version has been stored yet.
        configVersion.setText(String.format(context.getString(R.string.configuration_version), prefs.getString(app.strings.PackedStrings.readString(3), app.strings.PackedStrings.readString(4))));
        // API 24 and later get the overload with FROM_HTML_MODE_COMPACT, while older releases only
        // have the single-argument form; both branches fill the same changelog string resource.
        if (Build.VERSION.SDK_INT >= 24)
            configInfo.setText(Html.fromHtml(String.format(context.getString(R.string.configuration_changelog), prefs.getString(app.strings.PackedStrings.readString(5), app.strings.PackedStrings.readString(6))), Html.FROM_HTML_MODE_COMPACT));
        else
            configInfo.setText(Html.fromHtml(String.format(context.getString(R.string.configuration_changelog), prefs.getString(app.strings.PackedStrings.readString(7), app.strings.PackedStrings.readString(8)))));

        genPayload.setOnClickListener(view_ -> openPayloadGenerator(view_));
        editPayload.setOnClickListener(v -> openPayloadEditor(v));
        settings.setOnClickListener(view_ -> openSettings(view_));
        onlineUpdate.setOnClickListener(view_ -> downloadUpdate(progress, view_));
        offlineUpdate.setOnClickListener(view_ -> onOfflineUpdate(view_));

        return view;
    }

    /**
     * Shows a spinner, parses the update URL and enqueues a GET; the dialog is dismissed only from
     * the callback, on either success or failure.
     */
    private void downloadUpdate(ProgressDialog progress, View view) {

        progress.setMax(100); // Progress Dialog Max Value
        progress.setMessage(app.strings.PackedStrings.readString(15)); // Setting Message
        progress.setTitle(app.strings.PackedStrings.readString(16)); // Setting Title
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
        progress.show(); // Display Progress Dialog
        // requireNonNull throws NullPointerException here when getUpdateUrl returns null, before
        // any request is built.
        HttpUrl httpUrl = HttpUrl.parse(Objects.requireNonNull(ServerConfig.getUpdateUrl()));

        Log.d(app.strings.PackedStrings.readString(17), app.strings.PackedStrings.readString(18) + ServerConfig.getUpdateUrl());
        // The callback methods run on OkHttp's background thread, hence the runOnUiThread hops
        // inside.
        enqueueRequest(httpUrl, new Callback() {

            private void showSuccess(ProgressDialog progress) {
                Toast.makeText(context, app.strings.PackedStrings.readString(1), Toast.LENGTH_SHORT).show();
                progress.dismiss();
            }

            private void showFailure(ProgressDialog progress) {
                Toast.makeText(context, app.strings.PackedStrings.readString(2), Toast.LENGTH_SHORT).show();
                progress.dismiss();
            }

            // Called for transport errors such as no connection or a timeout, when no HTTP
            // response arrived at all.
            @Override
            public void onFailure(Call call, IOException e) {
                ((Activity) context).runOnUiThread(() -> this.showFailure(progress));
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful accepts any 2xx code, but only exactly 200 is applied; a 204, for
                // example, falls through to the failure path.
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        assert response.body() != null;
                        MainActivity mainActivity = (MainActivity) context;
                        // string() reads the whole body into memory and closes it, and applyUpdate
                        // runs on this background thread before the success toast is posted.
                        mainActivity.getController().applyUpdate(response.body().string());
                        ((Activity) context).runOnUiThread(() -> this.showSuccess(progress));
                        return;
                    }
                }
                // Responses that are not applied are closed here to release the connection before
                // failure is reported.
                response.close();
                ((Activity) context).runOnUiThread(() -> this.showFailure(progress));
            }
        });
    }

    /**
     * Request.Builder defaults to GET; enqueue returns at once and the result reaches the callback
     * later.
     */
    private void enqueueRequest(HttpUrl httpUrl, final Callback callback) {

        try {
            final Request.Builder requestBuilder = new Request.Builder()
                    .url(httpUrl);
            final Request request = requestBuilder.build();
            httpClient.newCall(request).enqueue(callback);
        } catch (final Exception ignored) {
        }

    }

    private void onOfflineUpdate(View view) {
        openFilePicker();
    }

    /**
     * Request code that lets onActivityResult recognise results from the file picker.
     */
    private static final int UPDATE_COMPLETE = 42;

    /**
     * Wraps the document intent in a chooser; if no app can handle it, a toast replaces the
     * ActivityNotFoundException crash.
     */
    private void openFilePicker() {
        Intent intent = new Intent(app.strings.PackedStrings.readString(10));
        intent.setType(app.strings.PackedStrings.readString(11));
        intent.addCategory(app.strings.PackedStrings.readString(12));
        try {
            startActivityForResult(Intent.createChooser(intent, app.strings.PackedStrings.readString(13)), UPDATE_COMPLETE);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getContext(), app.strings.PackedStrings.readString(14), Toast.LENGTH_SHORT).show();
        }
    }

    private void openSettings(View view) {
        Intent i = new Intent(context, SettingsActivity.class);
        startActivity(i);
    }

    private void openPayloadEditor(View view) {
        PayloadDialog payloadDialog = new PayloadDialog(context);
        payloadDialog.show();
    }

    private void openPayloadGenerator(View view) {
        Intent i = new Intent(context, PayloadActivity.class);
        startActivity(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for this request code is handled; a cancelled pick goes
        // straight to super.
        if (requestCode == UPDATE_COMPLETE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            try {
                // readUri joins lines without separators, so the saved blob has its line breaks
                // removed.
                String blob = FileUtils.readUri(context, uri);
                FileUtils.writeFilesDirFile(context, blob);
                Toast.makeText(context, app.strings.PackedStrings.readString(9), Toast.LENGTH_LONG).show();
                ((Activity) context).finish();
                Intent mStartActivity = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                if (mStartActivity == null)
                    assert false;
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mStartActivity);
            } catch (IOException e) {
                e.printStackTrace();
                // Constants.updateFailedMessage reads the same packed entry as the online failure
                // toast, so both paths show one message.
                Toast.makeText(context, Constants.updateFailedMessage, Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
