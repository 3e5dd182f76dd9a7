/*
 * Resolves the app's launcher intent through the package manager and builds the activity it names
 * under Robolectric. It then prints that activity's title and every preference, recursing into
 * groups with two more spaces of indent per level. It asserts nothing, and it fails only if the
 * launcher activity cannot be found or is not a MainActivity.
 */
package com.pelrovik.repeatclick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as the launcher does and prints the settings screen, each
 * title with its summary. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityInfo launcher = context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // Class.forName on the manifest's name makes the run follow whichever activity the
        // manifest marks as launcher.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launcher.name).asSubclass(Activity.class), intent).setup().get();
        System.out.println(activity.getTitle());
        print(activity.getPreferenceScreen(), "");
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // A preference without a summary prints its title alone.
            String summary = preference.getSummary() == null ? "" : ": " + preference.getSummary();
            System.out.println(indent + preference.getTitle() + summary);
            if (preference instanceof PreferenceGroup) print((PreferenceGroup) preference, indent + "  ");
        }
    }
}
