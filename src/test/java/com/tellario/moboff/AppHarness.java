/*
 * Base class for the app's Robolectric tests. Before a test class runs, it reads the port from
 * webservice_url in strings.xml and starts a local ContentServer on it. After each test, it waits
 * for PackagesManager's loaders and downloads to end. It then clears the static state of the
 * manager, DB, the fetchers, the trackers and Events, so the next test begins like a first launch.
 * Its static helpers start MainActivity, pick destinations and idle the main looper until a
 * condition holds.
 */
package com.tellario.moboff;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.tellario.database.DB;
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.events.Events;
import com.tellario.moboff.object.Package;
import com.tellario.moboff.util.GPSTracker;
import com.tellario.moboff.util.OrientationTracker;
import com.tellario.stubs.ContentServer;
import com.tellario.webservice.GetCategories;
import com.tellario.webservice.GetData;
import com.tellario.webservice.GetLanguages;
import com.tellario.webservice.GetPackageImages;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the app under Robolectric against the content stand-in (content folder: system property
 * content.dir, else stubs/content) on the port that webservice_url names, and puts the app's
 * singletons back to a first start after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    private static ContentServer server;

    /** Before the application starts, since its start-up already fetches. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The path is relative, so tests must run with the module folder as working directory.
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), "UTF-8");
        Matcher url = Pattern.compile("webservice_url\">http://127\\.0\\.0\\.1:(\\d+)/").matcher(strings);
        assertTrue("webservice_url points at this machine", url.find());
        server = new ContentServer(new File(System.getProperty("content.dir", "stubs/content")));
        server.start(Integer.parseInt(url.group(1)));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds, for at most 15 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A deadline rather than a count of tries; the condition is checked after every idle
        // before the deadline is, so one met at the last moment still passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs work posted to the main thread, such as AsyncTask results, which the
            // conditions depend on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Starts MainActivity as Android does and waits for the default language's destinations. */
    static MainActivity startMain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-empty list counts as the fetch having ended, so a server with no destinations
        // would make this time out.
        waitFor("destinations", () -> PackagesManager.instance().getPackages().size() > 0);
        return activity;
    }

    /** Connects to Wi-Fi and starts the manager again, as the app's next start on Wi-Fi would. */
    static void restartOnWifi() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's connectivity shadow now reports a connected Wi-Fi network as the active
        // one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        PackagesManager.init(app);
    }

    /** Taps a destination in Destinations and waits until its data download has finished. */
    static Package selectDestination(String name) throws InterruptedException {
        ActivityController<DestinationList> controller = Robolectric.buildActivity(DestinationList.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.list);
        // The list fills asynchronously, so the row is looked up again after the wait and after
        // the click rather than kept.
        waitFor(name + " listed", () -> rowOf(list, name) >= 0);
        shadowOf(list).performItemClick(rowOf(list, name));
        Package pkg = (Package) list.getItemAtPosition(rowOf(list, name));
        // getPackageStatus can return null for the key, so the null check comes before reading
        // status.
        waitFor(name + " downloaded", () -> PackagesManager.instance().getPackageStatus(pkg.getKey()) != null
                && PackagesManager.instance().getPackageStatus(pkg.getKey()).status == PackagesManager.STATUS_FINISHED);
        controller.pause().stop().destroy();
        return pkg;
    }

    static int rowOf(ListView list, String packageName) {
        // The adapter check makes a list without an adapter give -1; names are compared exactly,
        // case included.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((Package) list.getItemAtPosition(i)).getName().equals(packageName)) {
                return i;
            }
        }
        return -1;
    }

    /** Lets the manager's fetches and downloads end first, so that none reaches the next test. */
    @After
    public void resetApp() throws InterruptedException {
        // Null when nothing created a manager during the test, and then there is nothing to wait
        // for.
        PackagesManager manager = ReflectionHelpers.getStaticField(PackagesManager.class, "instance");
        if (manager != null) {
            Timer timer = ReflectionHelpers.getField(manager, "checkGetDataTimer");
            if (timer != null) {
                // Cancelled first so that no further scheduled task starts while the loaders are
                // waited on.
                timer.cancel();
            }
            waitFor("the app's tasks to end", () -> {
                // Each named field holds an AsyncTask or null; null and FINISHED both count as
                // ended.
                for (String task : new String[]{"languagesLoader", "categoriesLoader", "packagesLoader", "currDownload", "currImagesDownload"}) {
                    AsyncTask<?, ?, ?> running = ReflectionHelpers.getField(manager, task);
                    if (running != null && running.getStatus() != AsyncTask.Status.FINISHED) {
                        return false;
                    }
                }
                return true;
            });
        }
        // The statics are cleared only after the tasks end, since a running task could otherwise
        // write into them after the reset.
        ReflectionHelpers.setStaticField(PackagesManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DB.class, "instance", null);
        // The counter goes back to 0 together with dropping the DB instance, so the next test's
        // database starts with no connections counted.
        ReflectionHelpers.setStaticField(DB.class, "connectionsCount", 0);
        ReflectionHelpers.setStaticField(GetLanguages.class, "fetched", false);
        ReflectionHelpers.setStaticField(GetCategories.class, "fetched", false);
        // Cleared like the fetched flags above, so no fetch state carries into the next test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(GetData.class, "fetchedTime").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(GetPackageImages.class, "fetchedTime").clear();
        ReflectionHelpers.setStaticField(GPSTracker.class, "gpsLocation", null);
        ReflectionHelpers.setStaticField(GPSTracker.class, "networkLocation", null);
        ReflectionHelpers.setStaticField(OrientationTracker.class, "azimuth", 0f);
        // Listeners registered during the finished test are dropped.
        for (String listeners : new String[]{"languagesListListeners", "languageListeners", "categoriesListeners"}) {
            ReflectionHelpers.<Map<?, ?>>getStaticField(Events.class, listeners).clear();
        }
    }
}
