/*
 * Robolectric tests of the main settings screen. They cover the defaults written on first open,
 * list summaries, the command broadcast to the accessibility service after each change, the
 * overlay permission flow for the symbols switch, and the "popup" extra. Each change is checked
 * through lastCommand, which reads the latest broadcast on the service's action.
 */
package com.pelrovik.repeatclick;

import static com.pelrovik.repeatclick.Screens.dialogMessage;
import static com.pelrovik.repeatclick.Screens.lastCommand;
import static com.pelrovik.repeatclick.Screens.tap;
import static com.pelrovik.repeatclick.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.pelrovik.automatictapping.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void opensWithDefaultsWrittenAndEachListsChosenEntry() {
        // A value stored before opening must survive the defaults, while unset keys such as
        // pref_opac and pref_standard_clicks receive theirs.
        prefs.edit().putString("pref_size", "2").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("2", prefs.getString("pref_size", null));
        assertEquals("3", prefs.getString("pref_opac", null));
        assertEquals(10000, prefs.getInt("pref_standard_clicks", 0));
        // Each list's summary is the text of its chosen entry; for example, size "2" shows Large.
        assertEquals("Large", activity.findPreference("pref_size").getSummary());
        assertEquals("Round", activity.findPreference("pref_ratio").getSummary());
        assertEquals("Solid", activity.findPreference("pref_opac").getSummary());
        assertEquals("Medium", activity.findPreference("pref_recorder_size").getSummary());
        assertEquals("Normal", activity.findPreference("pref_swipe_speed").getSummary());
        assertEquals("Low", activity.findPreference("pref_random_rate").getSummary());
    }

    @Test
    public void changedSettingUpdatesItsSummaryAndTellsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row holds the key, the value to set, the expected summary and the expected command.
        // The first four rows expect refresh_graphics and the last two expect refresh_values.
        String[][] lists = {
                {"pref_size", "0", "Small", "refresh_graphics"},
                {"pref_ratio", "2", "Wide", "refresh_graphics"},
                {"pref_opac", "1", "Light", "refresh_graphics"},
                {"pref_recorder_size", "3", "Large", "refresh_graphics"},
                {"pref_swipe_speed", "3", "Fast", "refresh_values"},
                {"pref_random_rate", "2", "Medium", "refresh_values"}};
        for (String[] row : lists) {
            ListPreference list = (ListPreference) activity.findPreference(row[0]);
            // The summary and the command must follow from setValue alone, with no tap on the row.
            list.setValue(row[1]);
            assertEquals(row[0], row[2], list.getSummary());
            assertEquals(row[0], row[3], lastCommand());
        }
        tap(activity, "pref_mono");
        assertEquals("refresh_graphics", lastCommand());
        // Every one of these, when tapped, must broadcast refresh_values.
        String[] values = {"pref_mini", "pref_bright", "pref_record", "pref_wakelock", "pref_orientation",
                "pref_boundaries", "pref_start_on_tap", "pref_swipes", "pref_irregular", "pref_fullscreen",
                "pref_hide_top"};
        for (String key : values) {
            tap(activity, key);
            assertEquals(key, "refresh_values", lastCommand());
        }
    }

    @Test
    public void symbolsSwitchWaitsForTheOverlayPermission() {
        // With overlays not allowed, tapping pref_symbols must leave it off and open this
        // package's overlay permission page instead.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SwitchPreference symbols = (SwitchPreference) activity.findPreference("pref_symbols");

        tap(activity, "pref_symbols");
        assertFalse(symbols.isChecked());
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        assertEquals("package:com.pelrovik.automatictapping", page.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming acts as the return from the permission page. Now that overlays are
        // allowed, the switch must turn on, show its dialog and broadcast show_overlay.
        controller.pause().resume();
        assertTrue(symbols.isChecked());
        assertEquals(text(R.string.list_popup_text), dialogMessage());
        assertEquals("show_overlay", lastCommand());

        tap(activity, "pref_symbols");
        assertFalse(symbols.isChecked());
        assertEquals("refresh_values", lastCommand());
    }

    @Test
    public void popupExtraShowsTheUpgradeDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The "popup" extra must make the screen show the upgrade dialog as it opens.
        intent.putExtra("popup", true);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals(text(R.string.upgrade_panel_popup_text), dialogMessage());
    }
}
