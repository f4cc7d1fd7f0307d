package com.tellario.moboff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.tellario.moboff.context.PackagesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppHarness {

    @Test
    public void firstStartFetchesDefinitionsAndShowsNoPackagesText() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        waitFor("packages of the default language", () -> PackagesManager.instance().getPackages().size() > 0);
        assertEquals("eng", PackagesManager.instance().getLanguage());

        TextView noPackages = (TextView) activity.findViewById(R.id.no_packages);
        assertEquals(View.VISIBLE, noPackages.getVisibility());
        assertFalse(activity.findViewById(R.id.menu_home).isEnabled());
        assertTrue(activity.findViewById(R.id.menu_destinations).isEnabled());
    }
}
