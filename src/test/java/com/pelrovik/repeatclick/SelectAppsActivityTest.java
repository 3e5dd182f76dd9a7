/*
 * Robolectric test of the app picker reached from the settings screen. Before each test, two
 * launcher activities labelled One and Two are registered with the shadow package manager.
 * openFromSettings taps pref_select_apps, checks the extras on the started intent and builds
 * SelectAppsActivity from it, and row finds a label's position. The test checks that each click
 * rewrites the stored set and that a reopened picker shows it.
 */
package com.pelrovik.repeatclick;

import static com.pelrovik.repeatclick.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SelectAppsActivityTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void installTwoApps() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String name : new String[] {"One", "Two"}) {
            ResolveInfo info = new ResolveInfo();
            // loadLabel returns nonLocalizedLabel when it is set, so the rows read One and Two.
            info.nonLocalizedLabel = name;
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example." + name.toLowerCase();
            info.activityInfo.name = info.activityInfo.packageName + ".Main";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
    }

    private SelectAppsActivity openFromSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, "pref_select_apps");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("whitelist_vertical", intent.getStringExtra("list_name"));
        // The default of true makes a missing paid extra fail as well as a true one.
        assertFalse(intent.getBooleanExtra("paid", true));
        return Robolectric.buildActivity(SelectAppsActivity.class, intent).setup().get();
    }

    private static int row(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) return i;
        }
        throw new AssertionError(label + " is not listed");
    }

    @Test
    public void pickedAppsAreStoredUnderTheListName() {
        ListView list = openFromSettings().getListView();
        // With both rows checked, the set holds both package names rather than the labels.
        list.performItemClick(null, row(list, "One"), 0);
        list.performItemClick(null, row(list, "Two"), 0);
        assertEquals(new HashSet<>(Arrays.asList("com.example.one", "com.example.two")),
                prefs.getStringSet("whitelist_vertical", null));

        // Clicking One again unchecks it, leaving only com.example.two stored.
        list.performItemClick(null, row(list, "One"), 0);
        assertEquals(Collections.singleton("com.example.two"), prefs.getStringSet("whitelist_vertical", null));

        // A fresh picker must restore its checks from the stored set alone.
        list = openFromSettings().getListView();
        assertFalse(list.isItemChecked(row(list, "One")));
        assertTrue(list.isItemChecked(row(list, "Two")));
    }
}
