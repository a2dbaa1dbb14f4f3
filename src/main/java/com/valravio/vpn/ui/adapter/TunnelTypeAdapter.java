/*
 * Presents Payload entries in a Spinner, labelling each row "[TYPE] - name" from the payload's
 * type constant and name. The constructor keeps the caller's list, and the adapter changes that
 * list in place. updateCustomPayload reads shared preferences under the same resource keys
 * PayloadDialog writes. When the built-in flag is off, it replaces the entries with one payload
 * built from the stored tunnel type and payload text.
 */
package com.valravio.vpn.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valravio.vpn.logins.PayloadRepository;
import com.valravio.vpn.model.Payload;

import java.util.ArrayList;

import ph.flashvpn.app.R;

public class TunnelTypeAdapter extends BaseAdapter implements SpinnerAdapter {
    private ArrayList<Payload> items;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Settings are read on every call rather than cached, so calling it again after they change
     * picks up the new values.
     */
    public void updateCustomPayload() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean builtIn = prefs.getBoolean("built_in",true);
        final String t = prefs.getString(context.getString(R.string.key_tunnel_type), "0");
        assert t != null;
        // The tunnel type is stored as a decimal string; a non-numeric value throws
        // NumberFormatException here, even when builtIn is true.
        int tunnel_type = Integer.parseInt(t);

        if (!builtIn) {
            Payload p = new Payload();
            // The number indexes PayloadType in declaration order, so "2" picks the third
            // constant; a number past the last constant throws ArrayIndexOutOfBoundsException.
            p.setType(PayloadRepository.PayloadType.values()[tunnel_type]);
            p.setName("Custom Payload");
            p.setData(prefs.getString(context.getString(R.string.key_payload), ""));
            // Clearing first leaves exactly one entry, so the Spinner shows only the custom
            // payload.
            items.clear();
            items.add(p);
            notifyDataSetChanged();
        }
    }

    public TunnelTypeAdapter(Context context, ArrayList<Payload> items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater.from(this.context));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    @SuppressLint("InflateParams")
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View row = inflater.inflate(R.layout.custom_spinner_items, null);
        TextView names = row.findViewById(R.id.spinner_text_view);
        // For the entry built by updateCustomPayload this reads "[<type constant>] - Custom
        // Payload".
        names.setText(String.format("[%s] - %s", items.get(position).getType().name(), items.get(position).getName()));
        return row;

    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    @SuppressLint({"ViewHolder", "InflateParams"})
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = inflater.inflate(R.layout.custom_spinner_items, null);
        ImageView icon = row.findViewById(R.id.spinner_image_view);
        TextView names = row.findViewById(R.id.spinner_text_view);
        icon.setImageResource(R.drawable.icons8_europe_100);
        names.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        names.setText(String.format("[%s] - %s", items.get(position).getType().name(), items.get(position).getName()));
        return row;
    }
}
