/*
 * Feeds a Spinner with the Protocol enum constants it is given, showing each one by its constant
 * name. The closed view adds a fixed edit icon and a down-arrow, while the drop-down rows show
 * only the text. Every call inflates a new custom_spinner_items row and ignores convertView.
 */
package com.valravio.vpn.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valravio.vpn.logins.ServerRepository.Protocol;

import java.util.ArrayList;

import ph.flashvpn.app.R;

public class PropertySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private ArrayList<Protocol> items;
    private LayoutInflater inflater;
    private Context context;

    public PropertySpinnerAdapter(Context context, ArrayList<Protocol> items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater.from(this.context));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View row = inflater.inflate(R.layout.custom_spinner_items, null);
        TextView names = row.findViewById(R.id.spinner_text_view);
        // name() gives the enum constant's declared identifier, not a localized label.
        names.setText(items.get(position).name());
        return row;

    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each item reports id 0, so only the position tells items apart.
        return 0;
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = inflater.inflate(R.layout.custom_spinner_items, null);
        ImageView icon = row.findViewById(R.id.spinner_image_view);
        TextView names = row.findViewById(R.id.spinner_text_view);
        // The icon is the same for every protocol; only the text changes.
        icon.setImageResource(R.drawable.icons8_edit_property_80);
        names.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        names.setText(items.get(position).name());
        return row;
    }
}
