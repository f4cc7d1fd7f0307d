/*
 * Wires MainActivity's navigation drawer: it finds the drawer, toolbar and menu items, gives each
 * item a click handler that switches the activity's content view or starts another activity, and
 * then closes the drawer. The home, offers and events items are enabled only while PackagesManager
 * reports at least one active package, and the item matching the activity's current root content
 * view is marked selected. That state is refreshed on construction and on every drawer open and
 * close. The handler must be built after the activity's layout with these ids is set, or
 * findViewById returns null and the following calls throw.
 */
package com.tellario.moboff.handlers;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.tellario.moboff.DestinationList;
import com.tellario.moboff.InfoActivity;
import com.tellario.moboff.MainActivity;
import com.tellario.moboff.R;
import com.tellario.moboff.components.DrawerMenuItem;
import com.tellario.moboff.context.PackagesManager;

public class DrawerHandler {

    private final MainActivity context;

    private final DrawerLayout drawer;
    private final ActionBarDrawerToggle drawerToggle;
    private final LinearLayout drawerContainer;

    private final DrawerMenuItem home;
    private final DrawerMenuItem offers;
    private final DrawerMenuItem events;

    public DrawerHandler(MainActivity activity) {
        this.context = activity;

        this.drawer = ((DrawerLayout) context.findViewById(R.id.drawer_layout));
        Toolbar toolbar = (Toolbar) drawer.findViewById(R.id.toolbar);
        drawerToggle = new ActionBarDrawerToggle(context, drawer, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            // Refreshing on both open and close keeps enabled and selected state in step with
            // package and content changes made while the drawer was shut.
            public void onDrawerOpened(View drawerView) {
                DrawerHandler.this.updateDrawerItems();
            }

            public void onDrawerClosed(View drawerView) {
                DrawerHandler.this.updateDrawerItems();
            }
        };
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer);
        // Without this registration the toggle never hears open or close events, so the refresh
        // above would not run.
        drawer.setDrawerListener(drawerToggle);

        drawerContainer = (LinearLayout) context.findViewById(R.id.left_drawer);

        this.home = (DrawerMenuItem) context.findViewById(R.id.menu_home);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches content inside the same activity rather than starting a new one.
                DrawerHandler.this.context.setContentView(MainActivity.ContentView.HOME);
                closeDrawer();
            }
        });

        this.offers = (DrawerMenuItem) context.findViewById(R.id.menu_offers);
        offers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerHandler.this.context.setContentView(MainActivity.ContentView.OFFERS);
                closeDrawer();
            }
        });

        this.events = (DrawerMenuItem) context.findViewById(R.id.menu_events);
        events.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerHandler.this.context.setContentView(MainActivity.ContentView.EVENTS);
                closeDrawer();
            }
        });

        DrawerMenuItem destinations = (DrawerMenuItem) context.findViewById(R.id.menu_destinations);
        destinations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Destinations and about start separate activities and are never disabled by
                // updateDrawerItems.
                Intent destinationsIntent = new Intent(DrawerHandler.this.context, DestinationList.class);
                DrawerHandler.this.context.startActivity(destinationsIntent);
                closeDrawer();
            }
        });

        DrawerMenuItem aboutItem = (DrawerMenuItem) context.findViewById(R.id.menu_about);
        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent about = new Intent(DrawerHandler.this.context, InfoActivity.class);
                DrawerHandler.this.context.startActivity(about);
                closeDrawer();
            }
        });

        // Sets the initial state before any drawer event has fired.
        updateDrawerItems();
    }

    public void updateDrawerItems() {
        // Example: zero active packages gives false, greying out all three content items; one or
        // more gives true.
        boolean enabled = PackagesManager.instance().getActivePackages().size() > 0;
        home.setEnabled(enabled);
        offers.setEnabled(enabled);
        events.setEnabled(enabled);

        // At most one of the three is selected; none is when the root view is some other value.
        home.setSelected(context.getRootContentView() == MainActivity.ContentView.HOME);
        offers.setSelected(context.getRootContentView() == MainActivity.ContentView.OFFERS);
        events.setSelected(context.getRootContentView() == MainActivity.ContentView.EVENTS);
    }

    public void closeDrawer() {
        drawer.closeDrawers();
    }

    public boolean isDrawerOpen() {
        // Asks about the left drawer container specifically, not any drawer.
        return drawer.isDrawerOpen(drawerContainer);
    }

    public boolean isDrawerItem(MenuItem item) {
        // Returns true when the toggle consumed the item, i.e. the home button, and in doing so it
        // opens or closes the drawer; callers handle other items themselves.
        return drawerToggle.onOptionsItemSelected(item);
    }

}
