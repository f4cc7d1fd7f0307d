/*
 * Exercises MainActivity's detail views for POIs and events, the drawer with back navigation, the
 * About screen and the map screen under Robolectric. Most tests activate bled through bledActive,
 * optionally on Wi-Fi so images get stored, then find a stored item's id by name with idOf and
 * open it with selectPOI or selectEvent. Results are read from the toolbar title, the header
 * buttons' enabled state, the intents their clicks start, the HTML loaded into the WebView, and
 * the distance header after a simulated GPS fix.
 */
package com.tellario.moboff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.tellario.database.DB;
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.object.Category;
import com.tellario.moboff.object.ListItem;
import com.tellario.moboff.object.Package;
import com.tellario.moboff.object.Translation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

public class DetailsTest extends AppHarness {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Selects bled (with its images when on Wi-Fi) and returns a fresh MainActivity on Home. */
    private MainActivity bledActive(boolean wifi) throws Exception {
        // restartOnWifi runs before the first startMain, so the whole session, including bled's
        // download, happens on Wi-Fi.
        if (wifi) {
            restartOnWifi();
        }
        startMain();
        Package bled = selectDestination("bled");
        if (wifi) {
            // Waits on the image step specifically, since the images are what the Wi-Fi tests
            // check.
            waitFor("bled images", () -> PackagesManager.instance().getPackageStatus(bled.getKey()).imagesStatus
                    == PackagesManager.STATUS_FINISHED);
        }
        // A second startMain gives an activity that opens with bled already active.
        return startMain();
    }

    private int idOf(String name, boolean event) {
        DB db = DB.getInstance(ctx);
        db.open();
        // Loads either the events or the POI list of the active packages, closes the DB, then
        // matches by display name and returns the item id.
        List<Package> active = PackagesManager.instance().getActivePackages();
        List<? extends ListItem> items = event ? db.getEvents(active) : db.getPoiList(active, (Category) null);
        db.close();
        for (ListItem item : items) {
            if (item.getName().equals(name)) {
                return item.getItemId();
            }
        }
        throw new AssertionError(name + " not stored");
    }

    private static String title(MainActivity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    private static void waitForTitle(MainActivity activity, String expected) throws Exception {
        waitFor("title " + expected, () -> expected.equals(title(activity)));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(MainActivity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private static boolean enabled(MainActivity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    /**
     * Returns the next activity intent started by the click, or null when the click started none.
     */
    private static Intent click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertIntent(String action, String data, Intent intent) {
        assertNotNull("an intent was started", intent);
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    /** loadData would show the page only up to its style's first "#", so it must come whole. */
    private static String description(MainActivity activity) {
        // Reads the last HTML handed to loadDataWithBaseURL, so callers can check the
        // description's content.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /** A GPS fix at the Bled bus station, delivered through the location manager. */
    private static void gpsFix() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.3683);
        fix.setLongitude(14.1146);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling delivers the simulated fix to listeners registered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForCompass(MainActivity activity) throws Exception {
        waitFor("compass", () -> activity.findViewById(R.id.details_header_distance_icon).getVisibility() == View.VISIBLE);
        // Accepts any number with digits, dots or commas followed by m or km, so the check depends
        // neither on locale nor on the exact distance.
        assertTrue(text(activity, R.id.details_header_distance_value).matches("[\\d.,]+ k?m"));
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped as frames would step it. */
    private static void slide(DrawerLayout drawer, boolean open) throws Exception {
        waitFor("drawer " + (open ? "open" : "closed"), () -> {
            // Each pass moves the main looper clock forward by 50 ms and calls computeScroll,
            // advancing the drawer's scroller until isDrawerOpen matches the wanted state.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START) == open;
        });
    }

    private static void tap(AdapterView<?> view, String text) throws Exception {
        waitFor(text + " listed", () -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getItemAtPosition(i);
            // Category grids hold Translation items and lists hold ListItem, so the label is taken
            // from whichever type the row has.
            String label = item instanceof Translation ? ((Translation) item).getText() : ((ListItem) item).getName();
            if (text.equals(label)) {
                // Clicks with a freshly built row view, its position and its id, as a real tap
                // would.
                view.performItemClick(view.getAdapter().getView(i, null, view), i, view.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    @Test
    public void poiDetailsShowStoredImageDescriptionButtonsAndDistance() throws Exception {
        MainActivity activity = bledActive(true);
        activity.selectPOI(idOf("Bled Castle", false));
        waitForTitle(activity, "Bled Castle");

        ImageView image = (ImageView) activity.findViewById(R.id.details_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        int width = ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
        // The stored image is shown with a positive width no wider than the screen.
        assertTrue(width > 0 && width <= ctx.getResources().getDisplayMetrics().widthPixels);
        assertTrue(description(activity).contains("<p>Medieval castle on a cliff above the lake.</p>"));
        for (int id : new int[]{R.id.details_header_map, R.id.details_header_call, R.id.details_header_email, R.id.details_header_web}) {
            assertTrue(enabled(activity, id));
        }

        // Each header button starts an intent built from stored data: the map with the
        // coordinates, the dialer with the phone number, a chooser wrapping ACTION_SEND for email,
        // and the web address.
        assertIntent(Intent.ACTION_VIEW, "http://maps.google.com/maps?daddr=46.3699,14.1007", click(activity, R.id.details_header_map));
        assertIntent(Intent.ACTION_DIAL, "tel:+386 4 572 97 82", click(activity, R.id.details_header_call));
        Intent chooser = click(activity, R.id.details_header_email);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"info@blejski-grad.si"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertIntent(Intent.ACTION_VIEW, "https://www.blejski-grad.si", click(activity, R.id.details_header_web));

        // With no fix yet, the distance icon is INVISIBLE; after a fix it appears with a distance
        // value.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.details_header_distance_icon).getVisibility());
        gpsFix();
        waitForCompass(activity);
    }

    @Test
    public void poiDetailsWithoutDataDisableButtonsAndFallBack() throws Exception {
        // This POI has a phone and an email but no coordinates or web address, and off Wi-Fi no
        // image.
        MainActivity activity = bledActive(false);
        activity.selectPOI(idOf("Tourist Information Centre Bled", false));
        waitForTitle(activity, "Tourist Information Centre Bled");
        assertFalse(enabled(activity, R.id.details_header_map));
        assertTrue(enabled(activity, R.id.details_header_call));
        assertTrue(enabled(activity, R.id.details_header_email));
        assertFalse(enabled(activity, R.id.details_header_web));
        assertEquals(View.GONE, activity.findViewById(R.id.details_image).getVisibility());
        gpsFix();
        // Without coordinates, even a fix gives no distance, so the icon stays INVISIBLE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.details_header_distance_icon).getVisibility());

        // Without Wi-Fi the café's image was not downloaded; it has no description and a web
        // address without a scheme.
        activity.selectPOI(idOf("Cream Cake Café", false));
        waitForTitle(activity, "Cream Cake Café");
        assertEquals(View.GONE, activity.findViewById(R.id.details_image).getVisibility());
        assertTrue(description(activity).contains("Try the kremšnita"));
        assertFalse(enabled(activity, R.id.details_header_email));
        assertIntent(Intent.ACTION_VIEW, "http://www.kremsnita.si", click(activity, R.id.details_header_web));
    }

    @Test
    public void eventDetailsAddDateTimeAndCity() throws Exception {
        MainActivity activity = bledActive(true);
        // Events is opened from the drawer before selectEvent is called.
        activity.findViewById(R.id.menu_events).performClick();
        activity.selectEvent(idOf("Bled Days", true));
        waitForTitle(activity, "Bled Days");
        // A multi-day event shows a day range and puts the year only at its end.
        assertEquals("19. Jul - 21. Jul 2030", text(activity, R.id.event_time));
        assertEquals("Bled", text(activity, R.id.event_location));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.details_image).getVisibility());
        assertTrue(description(activity).contains("<p>Three days of music, crafts and candles on the lake.</p>"));
        assertTrue(enabled(activity, R.id.details_header_map));
        assertFalse(enabled(activity, R.id.details_header_call));
        assertFalse(enabled(activity, R.id.details_header_email));
        assertIntent(Intent.ACTION_VIEW, "https://www.bled.si", click(activity, R.id.details_header_web));
        gpsFix();
        waitForCompass(activity);

        activity.selectEvent(idOf("Castle Concert", true));
        waitForTitle(activity, "Castle Concert");
        // A single-day event shows the weekday, the date, the localized event_at_time string and
        // then the start time.
        assertEquals("Sat, 10. Aug 2030 " + activity.getString(R.string.event_at_time) + " 20:00",
                text(activity, R.id.event_time));
    }

    @Test
    public void drawerAndBackWalkThroughEarlierViews() throws Exception {
        MainActivity activity = bledActive(false);
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.left_drawer);
        String[] labels = new String[items.getChildCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((TextView) items.getChildAt(i).findViewById(R.id.menu_label)).getText().toString();
        }
        // The drawer labels appear in layout order.
        assertArrayEquals(new String[]{"Home", "Offers", "Events", "Destinations", "About"}, labels);
        int selected = activity.getResources().getColor(R.color.drawer_item_selected);
        // On start, Home carries the selected background colour.
        assertEquals(selected, background(activity, R.id.menu_home));

        // Navigates from Offers into the Nature category and then into the Lake Bled POI, checking
        // each title.
        activity.findViewById(R.id.menu_offers).performClick();
        waitForTitle(activity, "Offers");
        tap((AdapterView<?>) activity.findViewById(R.id.gridViewCategories), "Nature");
        waitForTitle(activity, "Nature");
        tap((AdapterView<?>) activity.findViewById(R.id.list_view), "Lake Bled");
        waitForTitle(activity, "Lake Bled");

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        slide(drawer, true);
        // With the drawer open, Offers is highlighted as the section in use and Home is not.
        assertEquals(selected, background(activity, R.id.menu_offers));
        assertNotEquals(selected, background(activity, R.id.menu_home));
        // The first back press only closes the drawer; the details view stays.
        activity.onBackPressed();
        slide(drawer, false);
        assertEquals("Lake Bled", title(activity));

        // Further back presses retrace Nature and then Offers; the one after Offers finishes the
        // activity instead of returning to Home.
        activity.onBackPressed();
        waitForTitle(activity, "Nature");
        activity.onBackPressed();
        waitForTitle(activity, "Offers");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutOpensFromDrawerWithItsText() throws Exception {
        MainActivity activity = startMain();
        Intent about = click(activity, R.id.menu_about);
        // The drawer's About item starts InfoActivity, which is then built with that same intent.
        assertEquals(InfoActivity.class.getName(), about.getComponent().getClassName());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, about).setup().get();
        assertEquals(info.getString(R.string.menu_about), String.valueOf(((Toolbar) info.findViewById(R.id.toolbar)).getTitle()));
        assertEquals(info.getString(R.string.about_text), String.valueOf(((TextView) info.findViewById(R.id.info_text)).getText()));
    }

    @Test
    public void mapCentresOnPoiAndZoomsOut() throws Exception {
        startMain();
        selectDestination("bled");
        Intent intent = new Intent(ctx, MapActivity.class).putExtra(POIDetails.PARAM_POI_ID, idOf("Lake Bled", false));
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();

        GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // The camera is centred on the POI's stored coordinates, at zoom 10.
        assertEquals(46.3635, map.getCameraTarget().latitude, 1e-9);
        assertEquals(14.0938, map.getCameraTarget().longitude, 1e-9);
        assertEquals(10f, map.getCameraZoom(), 0f);

        // The same intent is reused with another id; a POI without coordinates leaves the camera
        // target null.
        intent.putExtra(POIDetails.PARAM_POI_ID, idOf("Tourist Information Centre Bled", false));
        activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        assertNull("no coordinates, no move", ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap().getCameraTarget());
    }
}
