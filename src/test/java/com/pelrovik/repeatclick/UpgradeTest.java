/*
 * Robolectric tests of the upgrade purchase as seen on the settings screen.
 * BillingHelper.setOwnedForTest chooses which product counts as owned. serviceAsksForPurchase
 * sends a "launch_purchase" message to this package on the action AccService replies on, then
 * idles the looper so the screen's receiver runs. The tests check the failure and success dialogs,
 * the stored paid flag, the upgrade item's state, and the permission check on receivers before API
 * 33.
 */
package com.pelrovik.repeatclick;

import static com.pelrovik.repeatclick.Screens.dialogMessage;
import static com.pelrovik.repeatclick.Screens.otherAppBeforeApi33;
import static com.pelrovik.repeatclick.Screens.tap;
import static com.pelrovik.repeatclick.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelrovik.automatictapping.R;
import com.pelrovik.repeatclick.billing.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void ownNothing() {
        // The owned product is set through a static call, so it is cleared after every test to
        // keep one test's purchase from reaching the next.
        BillingHelper.setOwnedForTest(null);
    }

    /**
     * sender decides which app the broadcast comes from, so the same message can come from this
     * app or from another.
     */
    private static void serviceAsksForPurchase(Context sender) {
        Intent message = new Intent("com.pelrovik.repeatclick.ACT_LISTENER_SERVICE");
        message.putExtra("message", "launch_purchase");
        message.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        sender.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidPurchaseEndsInTheFailureDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findPreference("pref_upgrade").isEnabled());
        assertFalse(prefs.getBoolean("paid", true));

        // With nothing owned, both the tap and the later service request end in the failure
        // dialog, and paid stays false.
        tap(activity, "pref_upgrade");
        assertEquals(text(R.string.upgrade_failed_popup_text), dialogMessage());

        AlertDialog tapped = ShadowAlertDialog.getLatestAlertDialog();
        serviceAsksForPurchase(activity);
        // assertNotSame shows that the broadcast opened a new dialog, so the following check is
        // not reading the tapped one again.
        assertNotSame(tapped, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(text(R.string.upgrade_failed_popup_text), dialogMessage());
        assertFalse(prefs.getBoolean("paid", true));
    }

    @Test
    public void purchaseOfPremiumUnlocksIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Owning premium makes the requested purchase succeed: paid is stored as true and the
        // upgrade item is disabled.
        BillingHelper.setOwnedForTest("premium");
        serviceAsksForPurchase(activity);

        assertEquals(text(R.string.upgrade_success_popup_text), dialogMessage());
        assertTrue(prefs.getBoolean("paid", false));
        assertFalse(activity.findPreference("pref_upgrade").isEnabled());
    }

    @Test
    public void ownedPremiumIsFoundAtStart() {
        // Set before the screen is built, so the check made on opening finds the product without
        // any purchase.
        BillingHelper.setOwnedForTest("premium");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(prefs.getBoolean("paid", false));
        assertFalse(activity.findPreference("pref_upgrade").isEnabled());
    }

    @Test
    public void beforeApi33OnlyThisAppCanAskForThePurchase() throws Exception {
        Context otherApp = otherAppBeforeApi33();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before API 33 the screen's receiver must ignore the other app's request, so no dialog
        // appears at all; the same message from this app opens one.
        serviceAsksForPurchase(otherApp);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        serviceAsksForPurchase(activity);
        assertEquals(text(R.string.upgrade_failed_popup_text), dialogMessage());
    }
}
