/*
 * An activity with no layout of its own that only shows an AlertDialog. The positive button stops
 * OpenVPNService and then closes the activity. The negative button and cancelling close it without
 * stopping anything. Every path ends in finish, so no empty screen is left behind.
 */
package com.valravio.vpn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.valravio.vpn.services.OpenVPNService;

import ph.flashvpn.app.R;

/**
 * Asks whether to disconnect: yes stops the VPN service, either answer closes the screen.
 */
public class DisconnectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(R.string.disconnect_question)
                .setPositiveButton(R.string.disconnect, (dialog, which) -> {
                    stopService(new Intent(this, OpenVPNService.class));
                    finish();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
