/*
 * Hosts a bottom navigation bar and swaps one fragment into frame_container for each selected tab.
 * onCreate inflates the layout, wires the bar to this activity, builds the AppController and runs
 * StartupChecker before showing ConnectFragment. Fragments can reach the controller through
 * getController.
 */
package com.valravio.vpn.ui;

import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;

import com.valravio.vpn.helpers.AppController;
import com.valravio.vpn.helpers.StartupChecker;
import com.valravio.vpn.ui.screens.ConnectFragment;
import com.valravio.vpn.ui.screens.LogFragment;
import com.valravio.vpn.ui.screens.UpdateFragment;

import ph.flashvpn.app.R;

/**
 * Main activity with 3 fragments.
 */
public class MainActivity extends AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener {

    static {
        // Lets vector drawables load from resources on older platforms; it sits in a static block
        // so it runs before any instance inflates a layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private AppController controller;

    /**
     * replace removes whatever fragment is in the container, and no back-stack entry is added; a
     * null fragment returns false and leaves the screen unchanged.
     */
    private boolean showFragment(Fragment newFragment) {
        if(newFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, newFragment)
                    .commit();
            return true;
        }
        return false;
    }

    /**
     * When a bottom menu item is selected, this method is called with the corresponding item
     * and shows a new instance of the matching fragment.
     *
     * @param item (clicked)
     * @return true when an item is handled
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every selection builds a fresh fragment, so any state in the previous one is lost.
        // Unknown ids fall back to ConnectFragment, so this always returns true.
        Fragment fragment ;
        switch (item.getItemId()) {
            case R.id.navigation_home:
                fragment = new ConnectFragment();
                break;
            case R.id.navigation_logs:
                fragment = new LogFragment();
                break;
            case R.id.navigation_update:
                fragment = new UpdateFragment();
                break;
            default:
                fragment = new ConnectFragment();
        }
        return showFragment(fragment);
    }

    /**
     * Returns null until onCreate has run.
     */
    public AppController getController() {
        return controller;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(this);
        // Fix image colors
        navigation.setItemIconTintList(null);

        // Created before StartupChecker runs and before the first fragment is shown.
        controller = new AppController(this);
        new StartupChecker(this).check();

        // Shows the home fragment directly, without going through onNavigationItemSelected.
        showFragment(new ConnectFragment());
    }

}
