/*
 * Hosts one content area whose fragment is swapped by view type, with a back stack of saved view
 * states, a toolbar search box, an update status icon and an ad banner. Location and sensor
 * callbacks it receives are passed on to whichever fragment is shown. The select methods push the
 * current view and its fragment state onto fragmentsStack, then updateContentView builds and
 * commits the new fragment; back pops an entry and rebuilds it from the saved bundle. searchQuery
 * and categoryFilter are shared between the search listener and navigation, so a typed query is
 * reapplied to each new fragment. onResume registers for package changes, loads the active
 * packages and starts the trackers, and onPause undoes this.
 */
package com.tellario.moboff;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellario.moboff.base.BaseFragment;
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.handlers.Animations;
import com.tellario.moboff.handlers.DrawerHandler;
import com.tellario.moboff.object.Category;
import com.tellario.moboff.object.Translation;
import com.tellario.moboff.util.GPSTracker;
import com.tellario.moboff.util.OrientationTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Stack;

public class MainActivity extends ActionBarActivity implements PackagesManager.PackagesChangedListener, LocationListener, SensorEventListener {
    /**
     * Saved views for back navigation; index 0 is the oldest entry, which getRootContentView
     * reports.
     */
    private final Stack<FragmentState> fragmentsStack = new Stack<FragmentState>();
    private DrawerHandler drawerHandler;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    private MenuItem search;

    /**
     * TextView with an OnClickListener, shown when no package is selected
     */
    private TextView noPackages;
    private FrameLayout contentPlaceholder;
    private ImageView updatingIcon;
    private MenuItem updateIcon;
    private AdView adView;
    private BaseFragment currentFragment;
    private List<com.tellario.moboff.object.Package> selectedPackages;
    private GPSTracker gps;
    private OrientationTracker orientation;
    /**
     * Type of the view now shown; set after each updateContentView call and read by
     * updateSearchIcon and the search listener.
     */
    private ContentView contentView = ContentView.HOME;
    /**
     * Last text typed in the search box; updateContentView reapplies it to each new fragment when
     * it is not empty.
     */
    public String searchQuery = "";
    /**
     * Category picked through selectCategory; null when the category list was opened by typing a
     * search on the offers grid.
     */
    public Category categoryFilter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_drawer);
        drawerHandler = new DrawerHandler(this);

        gps = new GPSTracker(this);
        orientation = new OrientationTracker(this);

        contentPlaceholder = (FrameLayout) findViewById(R.id.content_placeholder);
        noPackages = (TextView) findViewById(R.id.no_packages);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        adView.loadAd(adRequest);
    }

    /**
     * Overloads the layout-resource setContentView used in onCreate. It clears the back stack
     * first, so pressing back from a top-level view leaves the activity instead of returning to
     * earlier views.
     */
    public void setContentView(ContentView _content) {
        this.clearFragmentStack();
        this.updateContentView(_content, null);
        this.contentView = _content;
        this.updateSearchIcon();
    }

    /**
     * Returns the view at the bottom of the back stack, the first one the user left, or the
     * current view when nothing is stacked.
     */
    public ContentView getRootContentView() {
        return (fragmentsStack.size() > 0) ? fragmentsStack.get(0).getContentView() : this.contentView;
    }

    /**
     * Pushes the current view, then opens the POI list for a category. With a category, its id,
     * key and text go into the arguments and the search box is collapsed. With null, as the search
     * listener passes from the offers grid, the bundle stays empty and categoryFilter is cleared.
     */
    public void selectCategory(Translation _category) {
        this.addCurrentFragmentToStack();
        Bundle bundle = new Bundle();
        if (_category != null) {
            bundle.putLong("com.tellario.moboff.category_id", _category.getKeyCat().getId());
            bundle.putString("com.tellario.moboff.category_key", _category.getKeyCat().getKey());
            bundle.putString("com.tellario.moboff.category_translation", _category.getText());
            this.categoryFilter = _category.getKeyCat();
            collapseSearch();
        } else {
            this.categoryFilter = null;
        }
        this.updateContentView(ContentView.CATEGORY, bundle);
        this.contentView = ContentView.CATEGORY;
        this.updateSearchIcon();
    }

    /**
     * Pushes the current view and opens the detail view for the given POI id.
     */
    public void selectPOI(int _poiId) {
        this.addCurrentFragmentToStack();
        Bundle bundle = new Bundle();
        bundle.putInt("com.tellario.moboff.poi_id", _poiId);
        this.updateContentView(ContentView.POI, bundle);
        this.contentView = ContentView.POI;
        this.updateSearchIcon();
    }

    /**
     * Pushes the current view and opens the detail view for the given event id.
     */
    public void selectEvent(int _eventId) {
        this.addCurrentFragmentToStack();
        Bundle bundle = new Bundle();
        bundle.putInt("com.tellario.moboff.event_id", _eventId);
        this.updateContentView(ContentView.EVENT, bundle);
        this.contentView = ContentView.EVENT;
        this.updateSearchIcon();
    }

    /**
     * Pops the top entry and rebuilds its fragment from the saved bundle. Stack.pop throws
     * EmptyStackException on an empty stack, so callers check the size first, as onBackPressed
     * does.
     */
    protected void restoreFromStack() {
        FragmentState state = fragmentsStack.pop();
        this.updateContentView(state.getContentView(), state.getBundle());
        this.contentView = state.getContentView();
        // Returning to the offers grid from a category picked by tap resets the search box and
        // drops the filter, so the next query starts from the grid.
        if (this.contentView == ContentView.OFFERS && this.categoryFilter != null) {
            if (this.search != null) {
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(this.search);
                searchView.setQuery("", false);
                searchView.clearFocus();
                searchView.setIconified(true);
            }
            this.categoryFilter = null;
        }
        this.updateSearchIcon();
    }

    protected void clearFragmentStack() {
        fragmentsStack.clear();
    }

    /**
     * Saves the current view type together with the bundle from currentFragment.getState.
     * currentFragment must be set; onResume ensures this by showing HOME when it is null.
     */
    protected void addCurrentFragmentToStack() {
        FragmentState state = new FragmentState();
        state.setContentView(this.contentView);
        state.setBundle(this.currentFragment.getState());
        fragmentsStack.push(state);
    }

    /**
     * Reads selectedPackages.size(), so the list must already be loaded, as onResume does before
     * its first call.
     */
    protected void checkForPackages() {
        if (this.selectedPackages.size() == 0) {
            contentPlaceholder.setVisibility(View.GONE);
            noPackages.setVisibility(View.VISIBLE);
            // Tapping the no-packages text opens DestinationList, where packages are picked.
            noPackages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pkgSetup = new Intent(MainActivity.this, DestinationList.class);
                    startActivity(pkgSetup);
                }
            });
        } else {
            contentPlaceholder.setVisibility(View.VISIBLE);
            noPackages.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the fragment in the content area with a new one for the view type and commits.
     * HOME, OFFERS and EVENTS set their title and take arguments only when a bundle is given.
     * CATEGORY, POI and EVENT pass the bundle as is and keep the current title. FAVORITES and
     * unknown types add nothing, so currentFragment stays the previous fragment and an empty
     * transaction is committed.
     */
    public void updateContentView(ContentView _newContentView, Bundle _bundle) {
        checkForPackages();

        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        switch (_newContentView) {
            case HOME:
                currentFragment = new HomeFragment();
                if (_bundle != null) {
                    currentFragment.setArguments(_bundle);
                }
                ft.replace(contentPlaceholder.getId(), currentFragment);
                this.setTitle(R.string.menu_home);
                break;
            case OFFERS:
                currentFragment = new CategoriesGrid();
                if (_bundle != null) {
                    currentFragment.setArguments(_bundle);
                }
                ft.replace(contentPlaceholder.getId(), currentFragment);
                this.setTitle(R.string.menu_offers);
                break;
            case CATEGORY:
                currentFragment = new POIList();
                currentFragment.setArguments(_bundle);
                ft.replace(contentPlaceholder.getId(), currentFragment);

                break;
            case EVENTS:
                currentFragment = new Events();
                if (_bundle != null) {
                    currentFragment.setArguments(_bundle);
                }
                ft.replace(contentPlaceholder.getId(), currentFragment);
                this.setTitle(R.string.menu_events);
                break;
            case POI:
                currentFragment = new POIDetails();
                currentFragment.setArguments(_bundle);
                ft.replace(contentPlaceholder.getId(), currentFragment);
                break;
            case EVENT:
                currentFragment = new EventDetails();
                currentFragment.setArguments(_bundle);
                ft.replace(contentPlaceholder.getId(), currentFragment);
                break;
            case FAVORITES:
                break;
            default:
                break;
        }
        ft.commit();
        // Always ends with the content area shown and the no-packages text hidden, whatever the
        // checkForPackages call above decided.
        contentPlaceholder.setVisibility(View.VISIBLE);
        noPackages.setVisibility(View.GONE);
        // A non-empty earlier query is written back into the search box and applied to the new
        // fragment, so filtering carries across navigation.
        if (currentFragment != null && searchQuery != null && !searchQuery.equals("") && this.search != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(this.search);
            searchView.setQuery(searchQuery, false);
            currentFragment.filter(searchQuery);
        }
    }

    @Override
    public void onStatusChanged() {
        if (this.drawerHandler != null) {
            this.drawerHandler.updateDrawerItems();
        }
        this.updateDownloadIcon();
        if (this.currentFragment != null) {
            this.currentFragment.reloadData();
        }
    }

    @Override
    public void onImagesStatusChanged() {
    }

    @Override
    public void onListChanged() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        this.updateIcon = menu.findItem(R.id.action_update);
        updateDownloadIcon();
        this.search = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(this.search);
        searchView.setOnQueryTextListener(new SearchListener());
        updateSearchIcon();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * STATUS_NO_UPDATES hides the icon, STATUS_CONFIRM_UPDATE and STATUS_FINISHED show it static,
     * and STATUS_UPDATING shows it spinning; any other value leaves it as it was.
     */
    public void updateDownloadIcon() {
        if (updateIcon != null) {
            switch (PackagesManager.instance().getStatus()) {
                case PackagesManager.STATUS_NO_UPDATES:
                    // icon hidden
                    updateIcon.setVisible(false);
                    // Stops any spin and removes the custom action view, so the item shows its
                    // plain menu icon again.
                    this.getUpdatingIcon().clearAnimation();
                    MenuItemCompat.setActionView(this.updateIcon, null);
                    break;
                case PackagesManager.STATUS_CONFIRM_UPDATE:
                case PackagesManager.STATUS_FINISHED:
                    // static icon shown
                    updateIcon.setVisible(true);
                    this.getUpdatingIcon().clearAnimation();
                    MenuItemCompat.setActionView(this.updateIcon, null);
                    break;
                case PackagesManager.STATUS_UPDATING:
                    // rotating icon shown
                    updateIcon.setVisible(true);
                    // The spinning ImageView stands in for the item's icon. Its own click listener
                    // opens the same update dialog as onOptionsItemSelected.
                    this.getUpdatingIcon().startAnimation(Animations.getRotateAnimation());
                    MenuItemCompat.setActionView(this.updateIcon, this.getUpdatingIcon());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Search is offered only on the offers grid and the category list; every other view hides it.
     */
    public void updateSearchIcon() {
        if (this.search != null) {
            switch (this.contentView) {
                case OFFERS:
                case CATEGORY:
                    this.search.setVisible(true);
                    break;
                default:
                    this.search.setVisible(false);
                    break;
            }
        }
    }

    /**
     * Empties the query, drops focus and folds the search box back to its icon.
     */
    protected void collapseSearch() {
        if (this.search != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(this.search);
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
        }
    }

    /**
     * Creates the icon view once and reuses it, so updateDownloadIcon starts and clears the
     * animation on the same view.
     */
    protected ImageView getUpdatingIcon() {
        if (this.updatingIcon == null) {
            this.updatingIcon = new ImageView(this);
            this.updatingIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_download_white));
            this.updatingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment status = new UpdateDialog();
                    status.show(getSupportFragmentManager(), "update_status");
                }
            });
        }
        return this.updatingIcon;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.drawerHandler.isDrawerItem(item)) {
            return true;
        }

        if (item.getItemId() == R.id.action_update) {
            DialogFragment status = new UpdateDialog();
            status.show(getSupportFragmentManager(), "update_status");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (this.drawerHandler.isDrawerOpen()) {
            this.drawerHandler.closeDrawer();
        } else {
            if (fragmentsStack.size() > 0) {
                // Captured before restoring, because restoreFromStack overwrites contentView.
                ContentView prevView = this.contentView;
                this.restoreFromStack();
                // Leaving a category list while a query is active also empties the search box.
                if ((this.searchQuery != null && !this.searchQuery.equals("")) && prevView == ContentView.CATEGORY) {
                    collapseSearch();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered under the class's simple name, the same key onPause uses to remove it.
        PackagesManager.instance().addPackagesChangedListener(this.getClass().getSimpleName(), this);
        PackagesManager.instance().checkFetchData(true);
        // Loaded before the first checkForPackages call, which reads its size.
        this.selectedPackages = PackagesManager.instance().getActivePackages();
        // The first resume shows HOME; later resumes keep the current fragment and only reload its
        // data.
        if (this.currentFragment == null) {
            this.updateContentView(ContentView.HOME, null);
        } else {
            this.currentFragment.reloadData();
        }

        // Runs again because updateContentView always leaves the content area visible, which would
        // hide the no-packages text even when no packages are active.
        checkForPackages();

        if (this.drawerHandler != null) {
            this.drawerHandler.closeDrawer();
            this.drawerHandler.updateDrawerItems();
        }
        this.updateDownloadIcon();
        this.gps.resume();
        this.orientation.start();
        this.adView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PackagesManager.instance().removePackagesChangedListener(this.getClass().getSimpleName());

        this.gps.pause();
        this.orientation.stop();
        this.adView.pause();
    }

    @Override
    protected void onDestroy() {
        this.adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        if(this.currentFragment != null) {
            this.currentFragment.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (this.currentFragment != null) {
            this.currentFragment.onSensorChanged(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Applies the search box text to navigation and filtering on each change.
     */
    class SearchListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves submit handling to the SearchView's default behaviour.
            return false;
        }

        /** TODO
         * This method could be intensively used, it should be optimized
         * in some way to support fast searches, now it will update searches even for
         * keystrokes that are not yet completed.
         */
        @Override
        public boolean onQueryTextChange(String s) {
            // Typing on the offers grid opens an unfiltered category list and filters it;
            // selectCategory stacks the grid, so back returns there.
            if (MainActivity.this.contentView == ContentView.OFFERS && s != null && !s.equals("")) {
                MainActivity.this.selectCategory(null);
                MainActivity.this.currentFragment.filter(s);
            } else if (MainActivity.this.contentView == ContentView.CATEGORY && ((s == null || s.equals(""))) && MainActivity.this.categoryFilter == null) {
                MainActivity.this.onBackPressed();
            } else if (MainActivity.this.currentFragment != null) {
                MainActivity.this.currentFragment.filter(s);
            }
            // Stored after the branches, so the updateContentView inside selectCategory still sees
            // the previous query rather than this one.
            MainActivity.this.searchQuery = s;

            // Empty text also hides the soft keyboard from whichever view has focus.
            if (s == null || s.equals("")) {
                View view = MainActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            return false;
        }
    }

    /**
     * View types handled by updateContentView; FAVORITES has no fragment there.
     */
    public enum ContentView {
        HOME, OFFERS, CATEGORY, EVENTS, FAVORITES, POI, EVENT
    }

    /**
     * One back-stack entry: a view type plus the fragment state bundle used to rebuild it.
     */
    public static class FragmentState {
        private ContentView contentView;
        private Bundle bundle;

        public ContentView getContentView() {
            return this.contentView;
        }

        public void setContentView(ContentView _contentView) {
            this.contentView = _contentView;
        }

        public Bundle getBundle() {
            return this.bundle;
        }

        public void setBundle(Bundle _bundle) {
            this.bundle = _bundle;
        }
    }
}
