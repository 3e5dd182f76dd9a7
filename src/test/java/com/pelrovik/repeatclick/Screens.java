/*
 * Static helpers shared by the tests. tap clicks a preference's row in the settings list. The
 * broadcast readers take the last intent Robolectric recorded as sent by the application, and
 * dialogMessage reads the latest alert dialog. otherAppBeforeApi33 sets up a second installed
 * package to send broadcasts from, on an older Android.
 */
package com.pelrovik.repeatclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** What the tests do on the settings screen and read back from it. */
final class Screens {
    private Screens() {
    }

    /** Taps the preference's row in the settings list, as a user does. */
    static void tap(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the preference object, so the key must belong to a
            // preference shown in this list; otherwise the loop ends and the test fails.
            if (adapter.getItem(i) == activity.findPreference(key)) {
                // The click goes through the list's item-click path, as a real tap does, rather
                // than setting the preference directly.
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        fail("no row for " + key);
    }

    /** The last broadcast, which must be one to the accessibility service. */
    static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Throws if nothing has been broadcast yet, and the action check fails the test if the
        // last broadcast went to any other action.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE", last.getAction());
        return last;
    }

    /** The command of the last broadcast to the accessibility service. */
    static String lastCommand() {
        return lastBroadcast().getStringExtra("command");
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Another installed app on an Android older than 33, which can't mark receivers not exported. */
    static Context otherAppBeforeApi33() throws Exception {
        // Lowers SDK_INT for the rest of the test, so the service and the screen register their
        // receivers on the pre-33 permission branch. It must therefore run before they are
        // created.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        return RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0);
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
