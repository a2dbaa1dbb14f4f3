/*
 * Starts MainActivity, selects each bottom-navigation tab in turn and checks that the frame
 * container holds the matching fragment. For each tab it prints the tab title and every visible
 * text on that screen to standard output. print walks the view tree depth first, visiting children
 * in index order.
 */
package com.valravio.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valravio.vpn.ui.MainActivity;
import com.valravio.vpn.ui.screens.ConnectFragment;
import com.valravio.vpn.ui.screens.LogFragment;
import com.valravio.vpn.ui.screens.UpdateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ph.flashvpn.app.R;

/** Starts the app; also the README's start command, which prints what each tab shows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachTabShowsItsScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        int[] tabs = {R.id.navigation_home, R.id.navigation_logs, R.id.navigation_update};
        Class<?>[] screens = {ConnectFragment.class, LogFragment.class, UpdateFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            navigation.setSelectedItemId(tabs[i]);
            // The fragment swap is committed through the main looper, so the looper is idled
            // before the frame is read.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
            assertTrue(screens[i].isInstance(shown));
            // The menu item's title labels each printed block.
            System.out.println("== " + navigation.getMenu().findItem(tabs[i]).getTitle() + " ==");
            print(shown.getView());
        }
    }

    static void print(View view) {
        // isShown is false when the view or any of its parents is hidden, so text on hidden panels
        // is left out; Buttons are TextViews, so their labels print too.
        if (view instanceof TextView && view.isShown())
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
