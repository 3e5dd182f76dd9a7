/*
 * Robolectric tests of the accessibility service as the settings screen sees it. connectService
 * builds a real AccService and connects it through a proxy implementing the system connection
 * interface. The proxy records any disableSelf call in the disabled field, and the main looper is
 * then idled so the receiver registered on connection is live. The tests check the manifest entry
 * and the settings switch with and without a connected service. They also check that, before API
 * 33, another app's "disable" broadcast is kept out by the receiver's permission.
 */
package com.pelrovik.repeatclick;

import static com.pelrovik.repeatclick.Screens.dialogMessage;
import static com.pelrovik.repeatclick.Screens.otherAppBeforeApi33;
import static com.pelrovik.repeatclick.Screens.tap;
import static com.pelrovik.repeatclick.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.pelrovik.automatictapping.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccServiceTest {
    /**
     * Set only by the proxy in connectService, when the service asks its connection to disable it.
     */
    private boolean disabled;

    /** Binds the service and connects it, as the system does once the user turns it on. */
    private void connectService() throws Exception {
        // Every method of the proxied connection returns null; only disableSelf is noted.
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IAccessibilityServiceConnection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("disableSelf")) disabled = true;
                    return null;
                });
        AccService service = Robolectric.buildService(AccService.class).create().get();
        // The looper is idled after init so that the connection work it queues, and with it the
        // receiver's registration, runs before the test continues.
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent()))
                .init(connection, 1, new Binder());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutTheServiceTheSwitchGoesBackOffAndOffersTheSettings() {
        List<ResolveInfo> listed = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE), 0);
        // AccService must be the first service found for the accessibility interface, and it must
        // require the bind permission that only the system holds.
        assertEquals(AccService.class.getName(), listed.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, listed.get(0).serviceInfo.permission);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No service is connected here, so tapping the switch must leave it off and raise a dialog
        // whose positive button opens the accessibility settings.
        tap(activity, "pref_running");
        assertFalse(((SwitchPreference) activity.findPreference("pref_running")).isChecked());

        assertEquals(text(R.string.accservice_popup_text), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void connectedServiceTurnsTheSwitchOnAndTurnsItselfOff() throws Exception {
        connectService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling delivers any broadcasts between the screen and the connected service before the
        // switch is read.
        shadowOf(Looper.getMainLooper()).idle();
        SwitchPreference running = (SwitchPreference) activity.findPreference("pref_running");
        assertTrue(running.isChecked());
        assertTrue(activity.findPreference("pref_symbols").isEnabled());

        tap(activity, "pref_running");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(running.isChecked());
        assertFalse(activity.findPreference("pref_symbols").isEnabled());
        // Turning the switch off must end in the service's disableSelf call, seen through the
        // proxy.
        assertTrue(disabled);
    }

    @Test
    public void beforeApi33OnlyThisAppCanTurnTheServiceOff() throws Exception {
        Context otherApp = otherAppBeforeApi33();
        connectService();
        Intent disable = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
        disable.putExtra("command", "disable");
        // The other app's broadcast, sent at API 32 without the permission, must not reach the
        // receiver; the same intent sent from this app must.
        otherApp.sendBroadcast(disable);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(disabled);

        RuntimeEnvironment.getApplication().sendBroadcast(disable);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(disabled);
    }
}
