/*
 * Exercises the destinations screen and the package download flow end to end under Robolectric:
 * listing destinations per language, selecting and deselecting with a tap, what a finished
 * download stores, saving or skipping images by network type, the update dialog's
 * Cancel/Download/Clear button cycle, clearing a destination by long press, and a download that
 * gets no answer. Tests drive real activities, then read results back through PackagesManager's
 * status and the DB singleton, which is opened and closed around each query. Where a test must see
 * a download before it completes, it routes AsyncTasks into a paused executor and releases them
 * with runAll, then idles the main looper so posted results land.
 */
package com.tellario.moboff;

import static com.tellario.moboff.context.PackagesManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellario.database.DB;
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.context.Storage;
import com.tellario.moboff.object.Category;
import com.tellario.moboff.object.Event;
import com.tellario.moboff.object.POI;
import com.tellario.moboff.object.Package;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** Jobs 3-8: Destinations, selecting, downloading data and images, the update dialog, clearing. */
public class DestinationsTest extends AppHarness {

    /**
     * Timestamp that each finished download is expected to leave on the stored package; clearing a
     * destination sets the stored timestamp back to zero.
     */
    private static final long SERVER_TIME = 1796378400000L;

    /** Holds the app's AsyncTasks until runAll, where a test must see a download in progress. */
    private final PausedExecutorService tasks = new PausedExecutorService();

    @After
    public void stopTasks() {
        // Drops any task still held, so a download paused in one test cannot run during the next.
        tasks.shutdownNow();
    }

    @Test
    public void destinationsListFullNamesSortedMarksSelectedAndFollowsTheLanguageSpinner() throws Exception {
        startMain();
        // Selecting ljubljana first gives the list one selected row whose marker the loop below
        // can check.
        selectDestination("ljubljana");
        ListView list = openDestinations();

        // Rows are ordered by the full display name rather than the key, which is why bled comes
        // first as Lake Bled.
        assertEquals(Arrays.asList("Lake Bled", "Ljubljana", "Piran"), names(list));
        for (int i = 0; i < 3; i++) {
            // Only the selected row, position 1, shows the marker image; every other row has it
            // INVISIBLE.
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, row(list, i).findViewById(R.id.imageView1).getVisibility());
        }
        // The spinner is not a child of the list, so it is looked up from the list's root view.
        Spinner languages = (Spinner) list.getRootView().findViewById(R.id.language_choice);
        assertEquals(2, languages.getCount());
        assertEquals("English", languages.getSelectedItem().toString());
        assertEquals("Slovenščina", languages.getItemAtPosition(1).toString());

        // Changing the language reloads the names asynchronously, so the test polls for the
        // Slovene list instead of asserting at once; the manager's language becomes the code slv.
        languages.setSelection(1);
        waitFor("slv destinations", () -> names(list).equals(Arrays.asList("Blejsko jezero", "Ljubljana", "Piran")));
        assertEquals("slv", pm().getLanguage());

        languages.setSelection(0);
        waitFor("eng destinations", () -> names(list).equals(Arrays.asList("Lake Bled", "Ljubljana", "Piran")));
        // After switching back to English, a tap still starts a full download, ending with six
        // POIs and SERVER_TIME stored.
        Package bled = tap(list, "bled");
        waitFor("bled downloaded after the language round trip", () -> pois(bled).size() == 6);
        waitFor("timestamp", () -> Long.valueOf(SERVER_TIME).equals(stored("bled").getTimestamp()));
    }

    @Test
    public void tapSelectsAndStartsDownloadSecondTapDeselectsOfflineTapToasts() throws Exception {
        startMain();
        // Installed after startMain, so only tasks started from here on are held until runAll.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ListView list = openDestinations();

        Package bled = tap(list, "bled");
        // A stored status of 1 marks a selected package and 0 a deselected one.
        assertEquals(1, stored("bled").getStatus());
        assertEquals(View.VISIBLE, row(list, rowOf(list, "bled")).findViewById(R.id.imageView1).getVisibility());
        // The download is only queued here; nothing has run because the executor is paused.
        assertTrue(pm().isUpdateQueued(bled));
        assertEquals(STATUS_UPDATING, pm().getStatus());

        // A second tap on the same row undoes the selection, removes the queued download and drops
        // the package's status entry.
        tap(list, "bled");
        assertEquals(0, stored("bled").getStatus());
        assertFalse(pm().isUpdateQueued(bled));
        assertNull(pm().getPackageStatus(bled.getKey()));
        // Releasing the held tasks only now shows that the deselected download writes no POIs and
        // the manager falls back to STATUS_NO_UPDATES.
        tasks.runAll();
        idle();
        assertEquals("deselected download stopped", 0, pois(bled).size());
        assertEquals(STATUS_NO_UPDATES, pm().getStatus());

        // With no active network, tapping an unselected destination shows the no_connection toast.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        tap(list, "piran");
        assertEquals(app().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadStoresKnownCategoriesUpcomingEventsTimestampAndSkipsImagesOffWifi() throws Exception {
        MainActivity main = startMain();
        // The update action stays hidden until a download is queued; while it runs its action view
        // carries an animation, and once finished the action view is removed.
        MenuItem update = updateItem(main);
        assertFalse(update.isVisible());
        ShadowPausedAsyncTask.overrideExecutor(tasks);

        Package bled = tap(openDestinations(), "bled");
        assertTrue(update.isVisible());
        assertNotNull("spinning", MenuItemCompat.getActionView(update).getAnimation());
        tasks.runAll();
        waitFor("bled downloaded", () -> pm().getStatus() == STATUS_FINISHED);
        assertTrue(update.isVisible());
        assertNull("still", MenuItemCompat.getActionView(update));

        List<POI> pois = pois(bled);
        assertEquals(6, pois.size());
        // Categories are fetched through getPOI by row id, because the list from getAllPois is
        // matched only by iid; TreeSet sorts the keys so the string comparison does not depend on
        // DB order.
        TreeSet<String> gorgeCategories = new TreeSet<>();
        DB db = DB.getInstance(app());
        db.open();
        for (POI poi : pois) {
            if (poi.getIid().equals("bled-p5")) {
                for (Category category : db.getPOI((int) poi.getId()).getCategories()) {
                    gorgeCategories.add(category.getKey());
                }
            }
        }
        // Expects exactly the two event iids for bled, sorted by the TreeSet whatever order the DB
        // returns them in.
        TreeSet<String> events = new TreeSet<>();
        for (Event event : db.getAllEvents(bled.getPackageID())) {
            events.add(event.getIid());
        }
        db.close();
        assertEquals("[nature]", gorgeCategories.toString());
        assertEquals("[bled-e1, bled-e2]", events.toString());
        assertEquals(SERVER_TIME, (long) stored("bled").getTimestamp());

        // Robolectric's default network is a connected TYPE_MOBILE one, so images are skipped.
        PackageDownloadStatus status = pm().getPackageStatus(bled.getKey());
        assertEquals(STATUS_FINISHED, status.imagesStatus);
        assertEquals(RESULT_SKIP, status.imagesResult);
        // Both image files are absent because the image step was skipped.
        assertTrue(Storage.fileMissing(app(), "bled", "lake.png"));
        assertTrue(Storage.fileMissing(app(), "bled", "castle.png"));
    }

    @Test
    public void onWifiImagesAreSavedAndClearingDeletesTheDestinationsContent() throws Exception {
        startMain();
        // restartOnWifi comes before selecting, so the download runs on Wi-Fi and fetches images.
        restartOnWifi();
        Package bled = selectDestination("bled");
        waitFor("bled images", () -> pm().getStatus() == STATUS_FINISHED);

        PackageDownloadStatus status = pm().getPackageStatus(bled.getKey());
        assertEquals(RESULT_OK, status.imagesResult);
        // The progress count covers at least the two image files checked below.
        assertTrue("progress counts the saved images", status.downloaded >= 2);
        assertFalse(Storage.fileMissing(app(), "bled", "lake.png"));
        assertFalse(Storage.fileMissing(app(), "bled", "castle.png"));

        ListView list = openDestinations();
        int row = rowOf(list, "bled");
        // The long press is delivered by calling the listener directly with the row's view,
        // position and id, as the list would pass them.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, row), row, list.getItemIdAtPosition(row));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.clear_package_cache_title), shadowOf(confirm).getTitle().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // Clearing runs asynchronously; a zero timestamp signals that it is done, after which
        // status, POIs, events and image files are checked.
        waitFor("bled cleared", () -> stored("bled").getTimestamp() == 0);

        assertEquals(0, stored("bled").getStatus());
        assertEquals(0, pois(bled).size());
        DB db = DB.getInstance(app());
        db.open();
        assertEquals(0, db.getAllEvents(bled.getPackageID()).size());
        db.close();
        assertTrue(Storage.fileMissing(app(), "bled", "lake.png"));
        assertTrue(Storage.fileMissing(app(), "bled", "castle.png"));
    }

    @Test
    public void updateDialogListsStatusAndItsButtonCancelsDownloadsOrClears() throws Exception {
        MainActivity main = startMain();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The tap only queues bled's download, because tasks are held by the paused executor.
        tap(openDestinations(), "bled");

        AlertDialog dialog = openUpdateDialog(main);
        // Off Wi-Fi, processQueue marks the queued package's images skipped at once.
        assertEquals(Arrays.asList("Lake Bled", "Ready to download", "Skipped (no Wi-Fi)"), statusRow(dialog));
        // While a download is queued or running, the positive button reads Cancel; pressing it
        // keeps the dialog open, sets STATUS_CONFIRM_UPDATE and relabels the button Download.
        assertEquals("Cancel", positive(dialog).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue("the dialog stays open", dialog.isShowing());
        assertEquals(STATUS_CONFIRM_UPDATE, pm().getStatus());
        assertEquals("Download", positive(dialog).getText().toString());

        // Download restarts the queued work, so the label returns to Cancel until the released
        // tasks finish.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Cancel", positive(dialog).getText().toString());
        tasks.runAll();
        waitFor("bled downloaded", () -> pm().getStatus() == STATUS_FINISHED);
        idle();
        assertEquals(Arrays.asList("Lake Bled", "Finished", "Skipped (no Wi-Fi)"), statusRow(dialog));
        // Once everything has finished, the same button reads Clear.
        assertEquals("Clear", positive(dialog).getText().toString());

        // Clear removes the finished entries and returns the manager to STATUS_NO_UPDATES, while
        // the dialog stays open.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        for (PackageDownloadStatus status : pm().getDownloadStatus()) {
            assertNotEquals(STATUS_FINISHED, status.status);
        }
        assertEquals(STATUS_NO_UPDATES, pm().getStatus());
        assertTrue(dialog.isShowing());

        // Only the negative button closes the dialog.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void imagesOfSeveralDestinationsComeOneAtATimeSoCancelStopsThem() throws Exception {
        MainActivity main = startMain();
        // Both selections complete off Wi-Fi, so neither destination's images are saved.
        selectDestination("bled");
        selectDestination("ljubljana");
        // The next start is on Wi-Fi; clearing the finished entries leaves both destinations'
        // missing images awaiting Download.
        restartOnWifi();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        AlertDialog dialog = openUpdateDialog(main);
        // The first press clears the finished entries, which turns the button into Download.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Download", positive(dialog).getText().toString());

        // Download and then Cancel are pressed before any held task runs; releasing the tasks
        // afterwards saves neither destination's images.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(STATUS_CONFIRM_UPDATE, pm().getStatus());
        tasks.runAll();
        idle();
        assertTrue("cancelled", Storage.fileMissing(app(), "bled", "lake.png"));
        assertTrue("cancelled", Storage.fileMissing(app(), "ljubljana", "castle.png"));

        // runAll is repeated inside the polled condition, because new tasks may be queued after
        // earlier ones finish and would otherwise stay held.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor("both destinations' images", () -> {
            tasks.runAll();
            return pm().getStatus() == STATUS_FINISHED;
        });
        assertFalse(Storage.fileMissing(app(), "bled", "lake.png"));
        assertFalse(Storage.fileMissing(app(), "ljubljana", "castle.png"));
    }

    @Test
    public void downloadWithoutAnswerEndsFinishedWithDownloadError() throws Exception {
        startMain();
        ListView list = openDestinations();
        // The server is stopped only after the list has loaded, so only the download goes
        // unanswered; the finally block restarts it for later tests.
        stopServer();
        try {
            Package piran = tap(list, "piran");
            // A failed download still ends at STATUS_FINISHED; the failure shows only in the
            // package's result, and no timestamp or POIs are stored.
            waitFor("piran attempt", () -> pm().getStatus() == STATUS_FINISHED);
            assertEquals(RESULT_DOWNLOAD_ERROR, pm().getPackageStatus(piran.getKey()).result);
            assertEquals(0L, (long) stored("piran").getTimestamp());
            assertEquals(0, pois(piran).size());
        } finally {
            startServer();
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static PackagesManager pm() {
        return PackagesManager.instance();
    }

    private static void idle() {
        // Runs everything posted to the main looper, so listeners and async results delivered
        // there take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static ListView openDestinations() throws InterruptedException {
        // Builds a fresh DestinationList on each call and waits until its adapter reports the
        // three destinations, so callers never see an empty or partial list.
        DestinationList screen = Robolectric.buildActivity(DestinationList.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        waitFor("destinations listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    private static Package tap(ListView list, String name) {
        // The Package is read from the row before the click; idling afterwards makes sure the work
        // the click posts has run before the caller asserts.
        int row = rowOf(list, name);
        Package pkg = (Package) list.getItemAtPosition(row);
        shadowOf(list).performItemClick(row);
        idle();
        return pkg;
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for a new row view with no view to recycle, so the row reflects the
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(row(list, i), R.id.tvCity));
        }
        return names;
    }

    private static Package stored(String name) {
        DB db = DB.getInstance(app());
        db.open();
        try {
            // Packages are looked up by name in the English list; null is returned when none
            // matches, and the finally block closes the DB even on the early return.
            for (Package pkg : db.getAllPackages("eng")) {
                if (pkg.getName().equals(name)) {
                    return pkg;
                }
            }
            return null;
        } finally {
            db.close();
        }
    }

    private static List<POI> pois(Package pkg) {
        DB db = DB.getInstance(app());
        db.open();
        try {
            return db.getAllPois(pkg.getPackageID());
        } finally {
            db.close();
        }
    }

    private static MenuItem updateItem(MainActivity main) {
        // The update action is found through the toolbar's menu, the same item that MainActivity's
        // options handler receives.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_update);
    }

    private static AlertDialog openUpdateDialog(MainActivity main) {
        // Selects the update action directly, then returns the dialog that was shown most
        // recently.
        main.onOptionsItemSelected(updateItem(main));
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Button positive(AlertDialog dialog) {
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** AlertDialog buttons deliver their clicks through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The dialog's single row: package name, data status and image status. */
    private static List<String> statusRow(AlertDialog dialog) {
        ListView queue = (ListView) dialog.findViewById(R.id.download_queue);
        // Fails unless exactly one package is listed in the queue.
        assertEquals(1, queue.getAdapter().getCount());
        View row = row(queue, 0);
        return Arrays.asList(text(row, R.id.package_name), text(row, R.id.status), text(row, R.id.images_status));
    }
}
