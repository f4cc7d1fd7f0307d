/*
 * End-to-end tests of browsing. Each test selects destinations through the destination list, then
 * starts a fresh MainActivity showing Home. It checks the rows that adapters build for Home, the
 * offers grid, the category and search lists and the events, with location and compass fed through
 * Robolectric's location and sensor shadows. The settle helper waits by reflection for the shown
 * fragment's "loading" and "computing" tasks, so every check after a tap, search or fix reads
 * finished content. The expected names, counts and dates depend on the content the harness serves.
 */
package com.tellario.moboff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellario.moboff.object.Translation;
import com.tellario.moboff.util.GPSTracker;
import com.tellario.moboff.util.OrientationTracker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrowseTest extends AppHarness {

    @Test
    public void homeShowsThreeHighlightedPoisThenPlainOnesAndOpensATappedOne() throws Exception {
        MainActivity activity = mainWith("bled");
        ListView home = (ListView) activity.findViewById(R.id.listView1);

        // No fix has been delivered in this test, and the first three rows are the highlighted
        // ones.
        assertEquals(Arrays.asList("Lake Bled", "Bled Castle", "Vintgar Gorge", "Tourist Information Centre Bled"),
                texts(home, R.id.poi_title));
        // Highlighted rows take these colours in order: row 0 blue, row 1 orange, row 2 green.
        int[] colours = {R.color.main_blue, R.color.main_orange, R.color.main_green};
        for (int i = 0; i < 3; i++) {
            assertEquals(activity.getResources().getColor(colours[i]), ((ColorDrawable) row(home, i).getBackground()).getColor());
        }
        assertEquals("Alpine lake with an island", text(row(home, 0), R.id.poi_summary));
        assertEquals(View.VISIBLE, row(home, 0).findViewById(R.id.poi_summary).getVisibility());
        assertEquals(View.GONE, row(home, 2).findViewById(R.id.poi_summary).getVisibility());
        assertEquals(R.drawable.ic_nature_white, iconOf(row(home, 0)));
        View plain = row(home, 3);
        // Plain rows, as row 3 shows, use a layout without a summary view and without a
        // background.
        assertNull(plain.findViewById(R.id.poi_summary));
        assertNull(plain.getBackground());
        // Without a fix the distance text is empty and the arrow is INVISIBLE, so it still takes
        // its space in the row.
        assertEquals("", text(plain, R.id.poi_distance));
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.direction_icon).getVisibility());

        // Tapping row 1 replaces the shown fragment with POIDetails, titled with the POI's name.
        shadowOf(home).performItemClick(1);
        settle(activity);
        assertTrue(current(activity) instanceof POIDetails);
        assertEquals("Bled Castle", activity.getTitle().toString());
    }

    @Test
    public void homeWithALocationPutsTheMostImportantOnTopAndTheRestByDistance() throws Exception {
        MainActivity activity = mainWith("bled", "ljubljana");
        ListView home = (ListView) activity.findViewById(R.id.listView1);

        // 1000 is the fix time in milliseconds, which fix() passes on to the Location.
        locate(activity, 46.051, 14.5083, 1000); // at Open Kitchen, the nearest POI

        // Importance counts across destinations: both 10s, nearer first, then the nearer 9.
        assertEquals(Arrays.asList("Ljubljana Castle", "Lake Bled", "Triple Bridge", "Open Kitchen",
                        "Tivoli Park", "Bled Castle", "Vintgar Gorge", "Tourist Information Centre Bled", "Visit Ljubljana TIC"),
                texts(home, R.id.poi_title));
        // Open Kitchen is at the fix itself, so its distance shows as a whole number of metres, 0
        // m.
        assertEquals("0 m", text(row(home, 3), R.id.poi_distance));
        // Bled is tens of kilometres away, so the distance switches to km with one decimal; the
        // pattern accepts a dot or a comma as the decimal separator, as the locale may use either.
        assertTrue(text(row(home, 6), R.id.poi_distance).matches("\\d\\d[.,]\\d km"));
        assertEquals(View.VISIBLE, row(home, 0).findViewById(R.id.direction_icon).getVisibility());
    }

    @Test
    public void offersCountCategoriesGreyEmptyOnesAndOpenTheTappedCategory() throws Exception {
        MainActivity activity = mainWith("bled");
        activity.findViewById(R.id.menu_offers).performClick();
        settle(activity);
        GridView grid = (GridView) activity.findViewById(R.id.gridViewCategories);

        // Each entry pairs the shown name with the count the grid item holds, so a name shown with
        // the wrong count fails the check.
        List<String> counts = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            Translation category = (Translation) grid.getItemAtPosition(i);
            counts.add(text(row(grid, i), R.id.cat_name) + " " + category.getCount());
        }
        assertEquals(Arrays.asList("Accommodation 1", "Activities 0", "Culture and history 1", "Experiences 0",
                "Food and drink 1", "Nature 2", "Places 1", "Services 1", "Tourist information 1"), counts);
        int black = activity.getResources().getColor(R.color.black);
        int grey = activity.getResources().getColor(R.color.black_disabled);
        // Activities, with 0 POIs, is drawn in the disabled grey, and Nature, with 2, in black.
        assertEquals(grey, ((TextView) row(grid, 1).findViewById(R.id.cat_name)).getCurrentTextColor());
        assertEquals(black, ((TextView) row(grid, 5).findViewById(R.id.cat_name)).getCurrentTextColor());

        // Tapping an empty category leaves the grid shown with the title Offers, while tapping
        // Nature below opens its POI list.
        shadowOf(grid).performItemClick(1);
        settle(activity);
        assertTrue(current(activity) instanceof CategoriesGrid);
        assertEquals("Offers", activity.getTitle().toString());

        shadowOf(grid).performItemClick(5);
        settle(activity);
        assertEquals("Nature", activity.getTitle().toString());
        assertEquals(Arrays.asList("Lake Bled", "Vintgar Gorge"),
                texts((ListView) activity.findViewById(R.id.list_view), R.id.poi_title));
    }

    @Test
    public void searchOpensFilteredPoisFromOffersFiltersACategoryAndGoesBackWhenCleared() throws Exception {
        MainActivity activity = mainWith("bled");
        // Search is hidden on Home and shown on Offers and on its result list.
        assertFalse(searchItem(activity).isVisible());

        activity.findViewById(R.id.menu_offers).performClick();
        settle(activity);
        assertTrue(searchItem(activity).isVisible());
        // Matching ignores case, as "gorge" below finds Vintgar Gorge.
        search(activity, "Castle");
        assertTrue(current(activity) instanceof POIList);
        assertEquals("Offers", activity.getTitle().toString());
        assertTrue(searchItem(activity).isVisible());
        assertEquals(Arrays.asList("Bled Castle"), texts((ListView) activity.findViewById(R.id.list_view), R.id.poi_title));

        // An empty query goes back from the result list to the grid.
        search(activity, "");
        assertTrue(current(activity) instanceof CategoriesGrid);

        shadowOf((GridView) activity.findViewById(R.id.gridViewCategories)).performItemClick(5);
        settle(activity);
        search(activity, "gorge");
        // The category's title is kept while its list is searched.
        assertEquals("Nature", activity.getTitle().toString());
        assertEquals(Arrays.asList("Vintgar Gorge"), texts((ListView) activity.findViewById(R.id.list_view), R.id.poi_title));
    }

    @Test
    public void eventsListUpcomingEventsByStartDateAndOpenTheTappedOne() throws Exception {
        MainActivity activity = mainWith("bled", "piran");
        activity.findViewById(R.id.menu_events).performClick();
        settle(activity);
        ListView events = (ListView) activity.findViewById(R.id.list_view);

        assertEquals("Events", activity.getTitle().toString());
        // Events of both destinations are merged and sorted by start date, e.g. the Piran walk of
        // 9 May comes before Bled Days in July.
        assertEquals(Arrays.asList("Salt Pan Walk", "Bled Days", "Castle Concert", "Tartini Festival"),
                texts(events, R.id.event_title));
        // An event with an hour shows weekday, date and hour; one spanning days shows start and
        // end dates, with the year given once.
        assertEquals(Arrays.asList("Thu, 9. May 2030 at 10:30", "19. Jul - 21. Jul 2030", "Sat, 10. Aug 2030 at 20:00",
                "20. Aug - 5. Sep 2030"), texts(events, R.id.event_time));
        assertEquals(Arrays.asList("Sečovlje", "Bled", "Bled", "Piran"), texts(events, R.id.event_location));

        shadowOf(events).performItemClick(2);
        settle(activity);
        assertTrue(current(activity) instanceof EventDetails);
        assertEquals("Castle Concert", activity.getTitle().toString());
    }

    @Test
    public void locationFixesAndHeadingTurnTheArrows() throws Exception {
        MainActivity activity = mainWith("bled");
        activity.findViewById(R.id.menu_events).performClick();
        settle(activity);
        ListView events = (ListView) activity.findViewById(R.id.list_view);
        // Before any fix, the event rows hide the arrow.
        assertEquals(View.INVISIBLE, row(events, 0).findViewById(R.id.item_direction_icon).getVisibility());

        locate(activity, 46.3699, 14.1007, 1000); // at the castle, where the concert is
        // At the castle the concert row reads 0 m, while row 0, Bled Days, reads its distance to
        // 46.364, 14.105, cut down to whole metres.
        assertEquals(Arrays.asList((int) between(46.3699, 14.1007, 46.364, 14.105)[0] + " m", "0 m"),
                texts(events, R.id.item_distance));

        // The fix time of 60000 ms is later than the castle fix's 1000 ms.
        locate(activity, 46.3635, 14.0938, 60000); // at the lake
        float[] toDays = between(46.3635, 14.0938, 46.364, 14.105);
        assertEquals((int) toDays[0] + " m", text(row(events, 0), R.id.item_distance));
        // With the azimuth still 0 from the reset, the arrow's rotation equals the plain bearing
        // from the fix to the event, within 0.01 degrees.
        assertEquals(toDays[1], row(events, 0).findViewById(R.id.item_direction_icon).getRotation(), 0.01);

        // Device flat with magnetic north to its left: it faces east.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Gravity along +z means the device lies flat, screen up.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{-30, 0, -40}).build());
        // The heading is polled with waitFor rather than read once, so a tracker that updates
        // after the events still passes.
        waitFor("heading east", () -> Math.abs(OrientationTracker.getAzimuth() - 90) < 0.5);
        // The rotation is the bearing minus the heading, brought into 0..360: with a heading of
        // 90, a bearing of 250 gives 160 and a bearing of 30 gives 300.
        assertEquals((toDays[1] - OrientationTracker.getAzimuth() + 360) % 360,
                row(events, 0).findViewById(R.id.item_direction_icon).getRotation(), 0.01);
    }

    @Test
    public void networkFixesServeWithoutGpsAndOutliveGpsGoingOff() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Set before MainActivity starts, so this last known network fix is the one resume finds.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 46.3635, 14.1, 1000));
        MainActivity activity = mainWith("bled");
        // No GPS fix exists yet, so getLocation returns the network one.
        assertEquals(46.3635, GPSTracker.getLocation().getLatitude(), 0);

        // A newer network fix replaces the one that resume delivered.
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 46.3699, 14.1, 60000));
        settle(activity);
        assertEquals(46.3699, GPSTracker.getLocation().getLatitude(), 0);

        // GPS going off without a fix of its own keeps the network fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settle(activity);
        assertEquals(46.3699, GPSTracker.getLocation().getLatitude(), 0);
    }

    private static Location fix(String provider, double latitude, double longitude, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(time);
        // Elapsed time is set in step with wall time, in milliseconds times 1000000, so both
        // clocks agree on which fix is newer; e.g. 60000 ms becomes 60000000000 ns.
        fix.setElapsedRealtimeNanos(time * 1000000);
        return fix;
    }

    /** Distance in metres and bearing (0..360) from A to B, as Android's Location computes them. */
    private static float[] between(double latA, double lngA, double latB, double lngB) {
        float[] result = new float[3];
        Location.distanceBetween(latA, lngA, latB, lngB, result);
        // distanceBetween puts the distance in result[0] and the final bearing in result[2] in
        // -180..180; adding 360 and taking the remainder maps, for example, -90 to 270.
        return new float[]{result[0], (result[2] + 360) % 360};
    }

    /** Selects the destinations, then starts a fresh MainActivity showing Home with them. */
    private static MainActivity mainWith(String... destinations) throws InterruptedException {
        // The first start lets the manager fetch the destination list; the second shows Home with
        // the selected destinations' data.
        startMain();
        for (String destination : destinations) {
            selectDestination(destination);
        }
        MainActivity activity = startMain();
        settle(activity);
        return activity;
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_placeholder);
    }

    /** Idles until the shown fragment has loaded its data and applied the location. */
    private static void settle(MainActivity activity) throws InterruptedException {
        // A fragment without a loading task does not count as settled, but one without a computing
        // task does; the last argument of finished decides what a null field means.
        waitFor("content loaded", () -> finished(current(activity), "loading", false)
                && finished(current(activity), "computing", true));
    }

    private static boolean finished(Fragment fragment, String task, boolean orNone) {
        // Reads the fragment's task field by name; ReflectionHelpers throws when the fragment
        // class lacks that field.
        AsyncTask<?, ?, ?> t = ReflectionHelpers.getField(fragment, task);
        return t == null ? orNone : t.getStatus() == AsyncTask.Status.FINISHED;
    }

    /** Delivers a GPS fix as the location manager does, and waits until the screen has used it. */
    private static void locate(MainActivity activity, double latitude, double longitude, long time) throws InterruptedException {
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(
                fix(LocationManager.GPS_PROVIDER, latitude, longitude, time));
        // Comparing latitudes tells this fix apart from an earlier one, so two fixes in one test
        // need different latitudes.
        waitFor("fix delivered", () -> GPSTracker.getLocation() != null && GPSTracker.getLocation().getLatitude() == latitude);
        settle(activity);
    }

    private static MenuItem searchItem(MainActivity activity) throws InterruptedException {
        // The options menu may not exist yet right after a start or a screen change, so it is
        // waited for before the lookup.
        waitFor("options menu", () -> shadowOf(activity).getOptionsMenu() != null);
        return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
    }

    /**
     * setQuery with submit false fires only the text-change listener, which the screen has to
     * react to for the list to change.
     */
    private static void search(MainActivity activity, String text) throws InterruptedException {
        ((SearchView) MenuItemCompat.getActionView(searchItem(activity))).setQuery(text, false);
        settle(activity);
    }

    private static View row(AdapterView<?> list, int position) {
        // Builds a fresh row from the adapter with no view to reuse, so it reflects the adapter's
        // current data even for rows off screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            texts.add(text(row(list, i), id));
        }
        return texts;
    }

    private static int iconOf(View row) {
        // getCreatedFromResId gives the resource the ImageView's drawable was loaded from, so the
        // icon is checked by resource id.
        return shadowOf(((ImageView) row.findViewById(R.id.category_icon)).getDrawable()).getCreatedFromResId();
    }
}
