/*
 * Supplies a Spinner with one row per Server, showing a flag and the server's name. The adapter
 * keeps the very list it was given, so replaceItems refills that list and asks the Spinner to
 * redraw. Each row is a newly inflated custom_spinner_items layout whose flag drawable is found by
 * name from the server's location; the closed view also adds a down-arrow beside the name.
 */
package com.valravio.vpn.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valravio.vpn.model.Server;

import java.util.ArrayList;

import ph.flashvpn.app.R;

public class CountrySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private ArrayList<Server> countries_list;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Because the field holds the caller's list, clearing and refilling it changes that list too;
     * notifyDataSetChanged then makes the Spinner request its rows again.
     */
    public void replaceItems(ArrayList<Server> servers){
        countries_list.clear();
        countries_list.addAll(servers);
        notifyDataSetChanged();
    }

    public CountrySpinnerAdapter(Context context, ArrayList<Server> countries_list) {
        this.countries_list = countries_list;
        this.context = context;
        inflater = (LayoutInflater.from(this.context));
    }

    @Override
    public int getCount() {
        return countries_list.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View row = inflater.inflate(R.layout.custom_spinner_items, null);
        ImageView icon = row.findViewById(R.id.spinner_image_view);
        TextView names = row.findViewById(R.id.spinner_text_view);
        Log.d("test", "getView: " + countries_list.get(position).toString());
        // The drawable is looked up by name at run time: a location of "de" asks for flag_de, and
        // when no such drawable exists getIdentifier returns 0, which leaves the image empty.
        icon.setImageResource(context.getResources().getIdentifier("flag_" + countries_list.get(position).getLocation(),"drawable", context.getPackageName()));

        names.setText(countries_list.get(position).getName());
        return row;

    }

    @Override
    public Object getItem(int position) {
        return countries_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = inflater.inflate(R.layout.custom_spinner_items, null);
        ImageView icon = row.findViewById(R.id.spinner_image_view);
        TextView names = row.findViewById(R.id.spinner_text_view);

        // An out-of-range position is caught here, and the row comes back with the layout's own
        // defaults instead of crashing the Spinner.
        try {
            Log.d("test", "getView: " + countries_list.get(position).toString());
            icon.setImageResource(context.getResources().getIdentifier("flag_" + countries_list.get(position).getLocation(),"drawable", context.getPackageName()));
            names.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
            names.setText(countries_list.get(position).getName());

        } catch (IndexOutOfBoundsException ignored) {
        }

        return row;
    }
}
