/*
 * Exercises start-up through the shared harness: a first start with no downloaded packages, a
 * default language taken from the device locale, and a fallback when the server stops offering
 * that language. It also checks that the home list fills once a destination is selected. Category
 * texts are read straight from the database helper to confirm that translations for both languages
 * were stored. The third test swaps the content folder and restarts the server, then restores both
 * in a finally block so later tests get the usual stub content.
 */
package com.tellario.moboff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tellario.database.DB;
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.object.Package;
import com.tellario.moboff.object.Translation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppHarness {

    @Test
    public void firstStartShowsNoPackagesTextThatOpensDestinations() throws Exception {
        MainActivity activity = startMain();

        assertEquals("eng", PackagesManager.instance().getLanguage());
        // Polls until nine English texts are stored, since the definitions are stored only after
        // the activity is up.
        waitFor("categories", () -> translations("eng").size() == 9);
        assertTrue(translations("eng").contains("Culture and history"));
        assertTrue(translations("slv").contains("Kultura in zgodovina"));

        View noPackages = activity.findViewById(R.id.no_packages);
        assertEquals(View.VISIBLE, noPackages.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_placeholder).getVisibility());
        assertFalse(activity.findViewById(R.id.menu_home).isEnabled());
        assertFalse(activity.findViewById(R.id.menu_offers).isEnabled());
        assertFalse(activity.findViewById(R.id.menu_events).isEnabled());

        noPackages.performClick();
        // getNextStartedActivity hands back the intent the click queued, so the target class is
        // checked without starting that screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DestinationList.class.getName(), next.getComponent().getClassName());
    }

    private static List<String> translations(String lang) {
        // The helper is opened just for this read and closed before the list is returned.
        DB db = DB.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        List<String> texts = new ArrayList<>();
        for (Translation translation : db.getTranslations(lang)) {
            texts.add(translation.getText());
        }
        db.close();
        return texts;
    }

    /**
     * The "sl" qualifier runs this test under a Slovenian device locale, which the app turns into
     * its "slv" key.
     */
    @Test
    @Config(qualifiers = "sl")
    public void defaultLanguageFollowsTheDeviceLocale() throws Exception {
        startMain();

        assertEquals("slv", PackagesManager.instance().getLanguage());
        assertEquals("Blejsko jezero", PackagesManager.instance().getPackages().get(0).getFullName());
    }

    @Test
    @Config(qualifiers = "sl")
    public void languageTheServerDropsIsNoLongerTheDefaultOnTheNextStart() throws Exception {
        startMain();
        assertEquals("slv", PackagesManager.instance().getLanguage());

        Path content = Files.createTempDirectory("content");
        // The new folder offers only English, so Slovenian, the current default, disappears from
        // the server.
        Files.write(content.resolve("languages.json"), "[{\"langKey\": \"eng\", \"text\": \"English\"}]".getBytes("UTF-8"));
        String before = System.getProperty("content.dir", "stubs/content");
        // The folder is switched before the server restart and switched back in the finally block.
        System.setProperty("content.dir", content.toString());
        stopServer();
        startServer();
        try {
            // A reset and a fresh init act as the next start; the language is polled because the
            // change to English waits on the fetch.
            resetApp();
            PackagesManager.init(RuntimeEnvironment.getApplication());
            waitFor("English as default", () -> "eng".equals(PackagesManager.instance().getLanguage()));
        } finally {
            System.setProperty("content.dir", before);
            stopServer();
            startServer();
        }
    }

    @Test
    public void activeDownloadedDestinationFillsHome() throws Exception {
        startMain();
        Package bled = selectDestination("bled");

        // The second start, after a destination has been selected, is the one expected to show
        // home rows.
        MainActivity activity = startMain();
        ListView home = (ListView) activity.findViewById(R.id.listView1);
        waitFor("home rows", () -> home.getAdapter() != null && home.getAdapter().getCount() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.no_packages).getVisibility());
        assertTrue(activity.findViewById(R.id.menu_home).isEnabled());
        assertEquals(1, PackagesManager.instance().getActivePackages().size());
        assertEquals(bled.getKey(), PackagesManager.instance().getActivePackages().get(0).getKey());
    }
}
