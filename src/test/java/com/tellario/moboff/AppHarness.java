package com.tellario.moboff;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellario.database.DB;
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.events.Events;
import com.tellario.stubs.ContentServer;
import com.tellario.webservice.GetCategories;
import com.tellario.webservice.GetData;
import com.tellario.webservice.GetLanguages;
import com.tellario.webservice.GetPackageImages;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the content stand-in on the port that webservice_url
 * names, and puts the app's singletons back to a first start after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    static final int PORT = 8765;
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        server.start(PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds, for at most 15 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @After
    public void resetApp() {
        PackagesManager manager = ReflectionHelpers.getStaticField(PackagesManager.class, "instance");
        if (manager != null) {
            Timer timer = ReflectionHelpers.getField(manager, "checkGetDataTimer");
            if (timer != null) {
                timer.cancel();
            }
        }
        ReflectionHelpers.setStaticField(PackagesManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DB.class, "instance", null);
        ReflectionHelpers.setStaticField(DB.class, "connectionsCount", 0);
        ReflectionHelpers.setStaticField(GetLanguages.class, "fetched", false);
        ReflectionHelpers.setStaticField(GetCategories.class, "fetched", false);
        ReflectionHelpers.<Map<?, ?>>getStaticField(GetData.class, "fetchedTime").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(GetPackageImages.class, "fetchedTime").clear();
        for (String listeners : new String[]{"languagesListListeners", "languageListeners", "categoriesListeners"}) {
            ReflectionHelpers.<Map<?, ?>>getStaticField(Events.class, listeners).clear();
        }
    }
}
