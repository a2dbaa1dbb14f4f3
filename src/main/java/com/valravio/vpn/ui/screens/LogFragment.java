/*
 * Shows log entries kept by w in a list, filtered by a verbosity level, each with an optional
 * timestamp in front. LogAdapter loads the current entries on creation and registers with w. Each
 * new entry comes through a(LogItem) and is posted to the adapter's Handler, and handleMessage
 * adds it and notifies the list, so all list changes happen in order on the handler's thread.
 * Message codes 0 to 3 stand for a new entry, clear and reload, invalidate, and re-filter. Time
 * format and verbosity are read from the activity preferences in onCreateView and written back in
 * onDestroy, and the floating button clears the log.
 */
package com.valravio.vpn.ui.screens;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valravio.vpn.services.OpenVPNService;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.w;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class LogFragment extends ListFragment implements w.a_2, w.d {

    final private static String TAG = "LogFragment";
    private LogAdapter logAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ph.flashvpn.app.R.layout.fragment_logs, container, false);

        logAdapter = new LogAdapter();

        // 1 when nothing is saved yet; onDestroy() writes the current value back.
        logAdapter.timeFormat = getActivity().getPreferences(Activity.MODE_PRIVATE).getInt("logtimeformat", 1);

        FloatingActionButton fab = root.findViewById(ph.flashvpn.app.R.id.fab);

        fab.setOnClickListener((View view)-> onFabClick(view));

        // Defaults to 1 when nothing is saved, which replaces the adapter's own default of 3.
        // setVerbosity then posts a re-filter.
        int verbosity = getActivity().getPreferences(Activity.MODE_PRIVATE).getInt("verbositylevel", 1);
        logAdapter.setVerbosity(verbosity);

        setListAdapter(logAdapter);
        return root;
    }


    /**
     * Keeps every received entry in logItems and the entries that pass the verbosity check in
     * visibleItems. The ListAdapter methods read only visibleItems. Changes after construction go
     * through handleMessage, so they run in order on the thread the handler was created on.
     */
    class LogAdapter implements Handler.Callback, ListAdapter, w.c {
        private Vector<LogItem> logItems;
        private Vector<LogItem> visibleItems;
        private Vector<DataSetObserver> observers;
        private Handler handler;
        /**
         * 0 shows no timestamp, 2 shows the full date and time, and any other value uses the
         * device's time format.
         */
        private int timeFormat = 0;
        /**
         * Entries with level at or below this are shown; every entry is shown at 4.
         */
        private int verbosity = 3;

        LogAdapter() {
            logItems = new Vector<>();
            visibleItems = new Vector<>();
            observers = new Vector<>();
            timeFormat = 0;
            verbosity = 3;
            // reload runs before the handler exists, which is fine because it only touches the two
            // lists.
            reload();

            if (handler == null) {
                handler = new Handler(this);
            }

            // Registered only after the lists and handler are ready, so a callback can post to
            // handler right away.
            w.a(this);
        }

        /**
         * Returns an empty string for 0. Otherwise it formats logItem.b(), which Date reads as
         * epoch milliseconds, and adds a trailing space so getView can put it in front of the
         * message.
         */
        private String formatTimestamp(LogItem logItem, int timeFormat) {
            String logmsg = "";

            if (timeFormat != 0) {
                final Date d = new Date(logItem.b());
                java.text.DateFormat timeformat;
                if (timeFormat == 2)
                    timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                else
                    timeformat = DateFormat.getTimeFormat(getActivity());

                logmsg = timeformat.format(d) + " ";

            }

            return logmsg;
        }

        private void reload() {
            logItems.clear();
            Collections.addAll(logItems, w.g());
            refilter();
        }

        /**
         * The return value tells handleMessage whether observers need a change notice. Above 1000
         * entries, the first 50 are dropped and the filtered list is rebuilt, so 1001 entries
         * become 951. Otherwise the item is appended to visibleItems only if it passes the
         * verbosity check, and false means it was filtered out and nothing needs redrawing.
         */
        private boolean addItem(LogItem item) {
            logItems.add(item);

            if (logItems.size() > 1000) {
                final Vector<LogItem> newLogitems = new Vector<>(logItems.size());
                final Vector<LogItem> oldItems = logItems;
                // drop the oldest entries
                final int startat = 50;
                for (int i = startat; i < oldItems.size(); i++)
                    newLogitems.add(oldItems.elementAt(i));

                logItems = newLogitems;
                refilter();
                return true;

            } else if (item.c() <= verbosity || verbosity == 4) {
                visibleItems.add(item);
                return true;
            }

            return false;
        }

        /**
         * Rebuilds visibleItems from all of logItems in their stored order. It runs whenever
         * logItems is replaced or the verbosity changes.
         */
        private void refilter() {
            visibleItems.clear();
            for (LogItem logItem : logItems) {
                if (logItem.c() <= verbosity || verbosity == 4)
                    visibleItems.add(logItem);
            }
        }

        /**
         * Calls w.d() first, then posts code 1, so the reload on the handler thread reads the
         * entries after that call.
         */
        void clear() {
            w.d();
            handler.sendEmptyMessage(1);
        }

        /**
         * The field changes at once, but visibleItems is rebuilt only when message 3 is handled.
         */
        void setVerbosity(int verbosity) {
            this.verbosity = verbosity;
            handler.sendEmptyMessage(3);
        }

        // MESSAGE RECEIVED. I.E SENT TO HANDLER
        @Override
        public void a(LogItem item) {
            // Takes a pooled Message. The Bundle carries the item under "logmessage", the key that
            // handleMessage reads back.
            final Message msg = Message.obtain();
            assert msg != null;
            msg.what = 0;

            Bundle bundle = new Bundle();
            bundle.putParcelable("logmessage", item);

            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return visibleItems.get(position).hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Any recycled view can be cast to TextView, because getViewTypeCount is 1 and getView
            // creates only TextViews.
            TextView tv;
            if (convertView == null) {
                tv = new TextView(getActivity());
            } else {
                tv = (TextView) convertView;
            }

            LogItem item = visibleItems.get(position);
            String msg = item.a(getActivity());
            msg = formatTimestamp(item, timeFormat) + msg;

            Spannable span;
            span = new SpannableString(msg);
            tv.setText(span);
            return tv;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Code 1 invalidates observers before reloading. Code 0 notifies them only when addItem
         * reports a visible change. Returning true marks every message as handled.
         */
        @Override
        public boolean handleMessage(Message msg) {
            // RECEIVING MESSAGES FROM HANDLER
            if (msg.what == 0) {
                LogItem item = msg.getData().getParcelable("logmessage");
                if (addItem(item))
                    for (DataSetObserver obs : observers)
                        obs.onChanged();

            } else if (msg.what == 1) {
                for (DataSetObserver obs : observers)
                    obs.onInvalidated();
                reload();
            } else if (msg.what == 2) {
                for (DataSetObserver obs : observers)
                    obs.onInvalidated();
            } else if (msg.what == 3) {
                refilter();
                for (DataSetObserver obs : observers)
                    obs.onChanged();
            }
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return visibleItems.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);
        }


    }

    /**
     * Removes both listeners added in onResume() and saves the time format and verbosity for the next
     * onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // this implements both listener interfaces, so the casts pick which overload of w.b to
        // call. The same applies to the matching w.a calls in onResume.
        w.b((w.d) this);
        w.b((w.a_2) this);
        getActivity().getPreferences(Activity.MODE_PRIVATE).edit().
                putInt("logtimeformat", logAdapter.timeFormat).
                putInt("verbositylevel", logAdapter.verbosity).
                apply();
    }

    /**
     * Part of w.a_2 and left empty, like the two w.d methods below, because the fragment only
     * needs the registrations.
     */
    @Override
    public void a(long inBytes, long outBytes, long diffIn, long diffOut) {

    }

    @Override
    public void a(String s, String s1, int i, ConnectionStatus connectionStatus) {

    }

    @Override
    public void g(String s) {

    }

    @Override
    public void onResume() {
        super.onResume();
        w.a((w.d)this);
        w.a((w.a_2)this);
        Intent startLW = new Intent(getActivity(), OpenVPNService.class);
        startLW.setAction("com.valravio.dns.START_SERVICE");
    }

    @Override
    public void onDestroyView() {
        // The adapter registered itself in its constructor; it is removed here before super.onDestroyView().
        w.b(logAdapter);
        // The adapter is removed before the view is torn down, so no new entries are posted to a
        // list that is being destroyed.
        super.onDestroyView();
    }

    /**
     * Delegates to the adapter, which clears through w and then reloads the list.
     */
    private void onFabClick(View view) {
        logAdapter.clear();
    }

}
