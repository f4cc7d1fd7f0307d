/*
 * Checks that screens opened with no definitions on hand fill in later. The class setup stops the
 * server before the test runs. The test then opens the main screen, its Offers tab and the
 * destination list, and confirms they start empty. Then it starts the server again and polls until
 * each view shows the fetched counts. The spinner property is cleared after the class so it does
 * not carry over into other test classes in the same JVM.
 */
package com.tellario.moboff;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Screens opened while the content server can't be reached fill in once the timer's fetch works. */
public class LateDefinitionsTest extends AppHarness {

    /** Robolectric's own spinner would report a selection in the still empty language list. */
    @BeforeClass
    public static void serverDownAtStart() {
        stopServer();
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void spinnerAsBefore() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void openScreensFillWhenTheDefinitionsArrive() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_offers).performClick();
        DestinationList destinations = Robolectric.buildActivity(DestinationList.class).setup().get();
        Spinner languages = (Spinner) destinations.findViewById(R.id.language_choice);
        ListView packages = (ListView) destinations.findViewById(R.id.list);
        GridView categories = (GridView) main.findViewById(R.id.gridViewCategories);
        // Waiting for the adapter first makes the zero counts below mean an attached but empty
        // adapter, not a missing one.
        waitFor("offers shown", () -> categories.getAdapter() != null);
        assertEquals(0, languages.getCount());
        assertEquals(0, categories.getCount());

        startServer();
        waitFor("languages in the spinner", () -> languages.getCount() == 2);
        waitFor("destinations in the list", () -> packages.getCount() == 3);
        waitFor("categories on Offers", () -> categories.getCount() == 9);
        // The selection is checked only after the spinner holds both languages, so it comes from
        // the fetched list.
        assertEquals("English", languages.getSelectedItem().toString());
    }
}
