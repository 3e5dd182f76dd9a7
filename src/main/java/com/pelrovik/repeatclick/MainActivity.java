/*
 * Runs the app's settings screen and links it to an accessibility service and in-app billing.
 * Preference edits reach onSharedPreferenceChanged, which refreshes list summaries and broadcasts
 * a "command" extra to the service, scoped to this package. The service answers through
 * MessageReceiver, which sets the shared running flag and turns the on/off switch on. A
 * BillingHelper created in onCreate checks whether "premium" is owned and runs the purchase flow.
 * The outcome is cached as the "paid" preference, which controls whether the upgrade entry is
 * enabled. onResume and onPause add and remove the preference listener, and onDestroy unregisters
 * the receiver and disposes billing.
 */
package com.pelrovik.repeatclick;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;

import com.pelrovik.automatictapping.R;
import com.pelrovik.repeatclick.billing.BillingHelper;
import com.pelrovik.repeatclick.billing.BillingResult;
import com.pelrovik.repeatclick.billing.Inventory;
import com.pelrovik.repeatclick.billing.Purchase;

/**
 * Also the SharedPreferences listener for its own preference screen, registered only between
 * onResume and onPause, so changes made while paused are not relayed to the service.
 */
public class MainActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Prefs stuff
    private SharedPreferences prefs;
    /**
     * Reassigned from prefs.edit() before each batch of writes; every use ends with apply(), so
     * the writes are committed asynchronously.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Set only when the service replies "ready", and cleared when the user turns the switch off.
     * onResume asks the service to report only while this is false, and turning the switch on
     * while it is false shows the accessibility prompt instead.
     */
    private boolean running = false;
    /**
     * Loaded from the "paid" preference in onCreate, then overwritten by the billing listeners. It
     * disables the upgrade entry, skips the inventory query, and is passed on to
     * SelectAppsActivity.
     */
    private boolean paid = false;
    /**
     * Set when the user is sent to the overlay permission screen. onResume clears it only once the
     * permission is granted, so a denial leaves it set for a later resume.
     */
    private boolean overlayPending = false;
    /**
     * Holds 2 and is not reassigned in this class, so the app list screen is always opened with
     * "whitelist_vertical".
     */
    private int listMode = 2;

    // Broadcast receiver for messages from the accessibility service
    private MessageReceiver messageReceiver;

    // Billing stuff
    String keyPart4 = "8YBkfWTVsJVM2WSObNh4bLPM8Q1tn9UYRK5I8O1Vpii1H/jjKXw+HfE5alLUTHiMv6KvnijiU4yw2E2pEponM9m6";
    String keyPart2 = "m4WaFzXqWNLmo+J/Cj0AB7RpyNtUE7ewXh9N2CU++e8TiLAiXjFC1Zi7Oc4Q8u/FcPKGj3oGf0xXqhcgbQLbQuj6";
    String keyPart1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAitbkN1tJ6h45J5eTVVNSeZcHaTZ56O7MGjXTCCeOBxIJ";
    String keyPart5 = "W0syGv3vSTmJlWjHtD01Nqq9+weNRCpf/QIDAQAB";
    String keyPart3 = "9gN6S2lIhyMNdOOzIj9owxN1az49WHedTePnzGyTA6W78T0EimOos0OirwSdt2L/kT7tb04HApjRvf+GRENMEz3e";
    /**
     * Built in onCreate by joining keyPart1 through keyPart5 in numeric order, not declaration
     * order, and passed to the BillingHelper constructor.
     */
    String base64PublicKey;
    /**
     * Nulled in onDestroy after dispose(). Every callback below checks for null first, so a result
     * arriving after destruction does nothing.
     */
    BillingHelper billingHelper;

    // Listener that's called when we finish querying the items we own
    BillingHelper.InventoryFinishedListener inventoryListener = new BillingHelper.InventoryFinishedListener() {
        // Runs after the setup callback calls queryInventoryAsync. A non-null "premium" purchase
        // marks the user as paid, and that result is written to preferences.
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                // A failed query changes nothing, so paid keeps the value loaded from preferences.
                return;
            }

            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase("premium");
            // Update the UI
            paid = (premiumPurchase != null);

            // Persisting the flag lets the next onCreate read it back and skip the inventory query
            // once it is true.
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("paid", paid);
            prefsEditor.apply();

            // The upgrade entry stays clickable only while not paid, so a paid user cannot start a
            // second purchase from here.
            findPreference("pref_upgrade").setEnabled(!paid);
        }
    };

    // Listener that's called when we finish a purchase
    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        // Called through handleActivityResult once the purchase screen returns to
        // onActivityResult.
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // Skips the result once onDestroy has disposed the helper, which avoids showing
            // dialogs on a destroyed activity.
            if (billingHelper == null) return;

            // On failure, only a dismissible dialog is shown and paid is left unchanged.
            if (result.isFailure()) {
                // Handle error
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.upgrade_popup_title);
                builder.setCancelable(true);
                builder.setMessage(R.string.upgrade_failed_popup_text);
                builder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
            else if (purchase.getSku().equals("premium")) {
                // Give user premium content
                paid = true;

                // Same persistence as the inventory path, so the unlock survives restarts without
                // another query.
                prefsEditor = prefs.edit();
                prefsEditor.putBoolean("paid", paid);
                prefsEditor.apply();

                // Disables the upgrade entry right away, before the success dialog appears.
                findPreference("pref_upgrade").setEnabled(!paid);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.upgrade_popup_title);
                builder.setCancelable(true);
                builder.setMessage(R.string.upgrade_success_popup_text);
                builder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        }
    };

    /**
     * Purchase entry point used by the upgrade preference and by the service's "launch_purchase"
     * message. Every BillingException and NullPointerException is swallowed, so a failed launch
     * shows the user nothing.
     */
    private void buyPremium() {
        try {
            // Clears any async operation the helper still marks as running before a new purchase
            // flow starts.
            if (billingHelper != null) billingHelper.flagEndAsync();
            // Request code 1 and an empty payload string are passed. The result returns through
            // onActivityResult to purchaseListener.
            billingHelper.launchPurchaseFlow(this, "premium", 1, purchaseListener, "");
        } catch (BillingHelper.BillingException e) {
        } catch (NullPointerException e) {
        }
    }

    /**
     * Hands the purchase screen's result to the billing helper first, and falls back to the
     * default handling only when the helper is gone or does not claim the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MotionScroll", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the Billing Lib for processing.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // The result was consumed by the helper, which then calls purchaseListener.
            Log.d("MotionScroll", "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Builds the screen from R.xml.preferences, fills list summaries, wires click handlers,
     * registers the service receiver, and starts billing setup. If the launching intent carried
     * popup=true, it ends by showing the upgrade notice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // The "popup" extra is read from the launching intent, and a missing intent or extra means
        // false.
        boolean popup = false;
        Intent startintent = getIntent();
        if (startintent != null) {
            popup = startintent.getBooleanExtra("popup", false);
        }

        // Writes XML defaults only for keys not yet stored, so the getString calls below find the
        // list values instead of the "" fallback that Integer.parseInt would reject.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        running = prefs.getBoolean("pref_running", false);
        paid = prefs.getBoolean("paid", false);

        findPreference("pref_upgrade").setEnabled(!paid);

        // Rewrites pref_standard_clicks as 10000 on every creation, so any other stored value is
        // replaced.
        prefsEditor = prefs.edit();
        prefsEditor.putInt("pref_standard_clicks", 10000);
        prefsEditor.apply();

        // List values are stored as numeric strings and mapped to the label shown as the summary.
        // pref_size and pref_ratio use the value directly as a 0-based index, so a stored "0"
        // shows the first entry.
        Preference sizePref = findPreference("pref_size");
        String sizeStr = prefs.getString("pref_size", "");
        sizePref.setSummary(getResources().getStringArray(R.array.pref_size_entries)[Integer.parseInt(sizeStr)]);

        Preference ratioPref = findPreference("pref_ratio");
        String ratioStr = prefs.getString("pref_ratio", "");
        ratioPref.setSummary(getResources().getStringArray(R.array.pref_ratio_entries)[Integer.parseInt(ratioStr)]);

        Preference opacPref = findPreference("pref_opac");
        String opacStr = prefs.getString("pref_opac", "");
        // These lists store values starting at 1, hence the minus one. For example, a pref_opac
        // value of "3" gives index 2, the third entry. The next three summaries follow the same
        // rule.
        opacPref.setSummary(getResources().getStringArray(R.array.pref_opac_entries)[Integer.parseInt(opacStr) - 1]);

        Preference recorderSizePref = findPreference("pref_recorder_size");
        String recorderSizeStr = prefs.getString("pref_recorder_size", "");
        recorderSizePref.setSummary(getResources().getStringArray(R.array.pref_recorder_size_entries)[Integer.parseInt(recorderSizeStr) - 1]);

        Preference swipeSpeedPref = findPreference("pref_swipe_speed");
        String swipeSpeedStr = prefs.getString("pref_swipe_speed", "");
        swipeSpeedPref.setSummary(getResources().getStringArray(R.array.pref_swipe_speed_entries)[Integer.parseInt(swipeSpeedStr) - 1]);

        Preference randomRatePref = findPreference("pref_random_rate");
        String randomRateStr = prefs.getString("pref_random_rate", "");
        randomRatePref.setSummary(getResources().getStringArray(R.array.pref_random_rate_entries)[Integer.parseInt(randomRateStr) - 1]);

        // Opens SelectAppsActivity with the list name chosen from listMode and the current paid
        // flag.
        findPreference("pref_select_apps").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent intent = new Intent(MainActivity.this, SelectAppsActivity.class);
                intent.putExtra("list_name", (listMode == 1) ? "blacklist_vertical" : "whitelist_vertical");
                intent.putExtra("paid", paid);
                startActivity(intent);
                // Every click handler here returns false, so any default click handling for the
                // preference still runs after the handler.
                return false;
            }
        });

        // Each informational entry opens its own screen or dialog and changes no preference.
        findPreference("pref_instructions").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent intent = new Intent(MainActivity.this, InstructionsActivity.class);
                startActivity(intent);
                return false;
            }
        });

        // InfoActivity receives mode 0 here and mode 2 for pref_info3 below.
        findPreference("pref_info").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                intent.putExtra("mode", 0);
                startActivity(intent);
                return false;
            }
        });

        findPreference("pref_info3").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                intent.putExtra("mode", 2);
                startActivity(intent);
                return false;
            }
        });

        findPreference("pref_special_info").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.special_info_title);
                builder.setCancelable(true);
                builder.setMessage(R.string.special_info);
                builder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return false;
            }
        });

        // Clicks are only possible while the entry is enabled, which the billing listeners tie to
        // !paid.
        findPreference("pref_upgrade").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                buyPremium();
                return false;
            }
        });

        // Removes the action bar's shadow so it sits flush with the preference list.
        getActionBar().setElevation(0F);

        // Register receiver for messages from the accessibility service
        messageReceiver = new MessageReceiver();
        // Only broadcasts with this action reach MessageReceiver. Requests to the service use a
        // different action, ACC_LISTENER_SERVICE.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrovik.repeatclick.ACT_LISTENER_SERVICE");
        // RECEIVER_NOT_EXPORTED exists from API 33. It keeps broadcasts from other apps out of
        // this receiver. Older versions take only senders holding the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, filter, getPackageName() + ".permission.SERVICE_BROADCASTS", null);
        }

        // The parts are joined in the order 1, 2, 3, 4, 5, which differs from the order of the
        // field declarations.
        base64PublicKey = keyPart1 + keyPart2 + keyPart3 + keyPart4 + keyPart5;

        // Setup runs asynchronously. If it fails, or the activity was destroyed first, the
        // callback returns early and no query is made.
        billingHelper = new BillingHelper(this, base64PublicKey);
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                try {
                    // Queries ownership only when the cached flag is false, so a paid user causes
                    // no query. A BillingException from the call is ignored.
                    if (!paid) billingHelper.queryInventoryAsync(inventoryListener);
                } catch (BillingHelper.BillingException e) {
                }
            }
        });

        // Shown after billing setup has started, so it does not wait for the inventory result.
        if (popup) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.upgrade_popup_title);
            builder.setCancelable(true);
            builder.setMessage(R.string.upgrade_panel_popup_text);
            builder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Tears down in the reverse order of onCreate. Nulling billingHelper is what the pending
     * billing callbacks check before doing anything.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate, so the receiver is released with the
        // activity.
        unregisterReceiver(messageReceiver);
        if (billingHelper != null) billingHelper.dispose();
        billingHelper = null;
    }

    /**
     * Pairs with the registration in onResume, so no change events arrive while the screen is in
     * the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Removes this activity as a preference change listener.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only delegates to the superclass, which restores the preference views. Fields such as
     * overlayPending are not saved in the Bundle.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts listening for preference changes again. It also covers two cases of coming back from
     * system settings: checking whether the service is now running, and finishing the overlay
     * permission flow.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // While running is false, the service is asked to report its state. If it is active, it
        // replies "ready", and MessageReceiver then checks the switch.
        if (!running) { // Accessibility is disabled
            // Ask Accessibility Service to report if it's running or not
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "report");
            // Limits delivery to receivers inside this app's own package.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

        // Returning from drawing over other apps screen
        if (overlayPending && Settings.canDrawOverlays(MainActivity.this)) {
            // Checking the switch saves the value. By now the overlay permission check passes, so
            // onSharedPreferenceChanged takes the branch that sends "refresh_values" to the
            // service.
            SwitchPreference symbolsPref = (SwitchPreference) findPreference("pref_symbols");
            symbolsPref.setChecked(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.list_popup_title);
            builder.setCancelable(true);
            builder.setMessage(R.string.list_popup_text);
            builder.setPositiveButton(R.string.list_popup_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            // Cleared only on this path, so the dialog and the show_overlay request happen once
            // for each trip to the permission screen.
            overlayPending = false;

            // Ask Accessibility Service to show the overlay
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            // Requests the overlay directly, in addition to the refresh caused by checking the
            // switch above.
            intent.putExtra("command", "show_overlay");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * Only delegates to the superclass. No extra state is added to the Bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Dispatches on the changed key. pref_running and pref_symbols need extra setup before they
     * take effect. List keys refresh their summary and then notify the service. Other listed keys
     * only send "refresh_graphics" or "refresh_values", and any key not listed is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
        // The switch follows what the service has actually reported, and not just what the user
        // tapped.
        if (key.equals("pref_running")) {
            SwitchPreference runningPref = (SwitchPreference) findPreference("pref_running");

            // isChecked reflects the new value, since this method runs after the change has been
            // saved.
            if (runningPref.isChecked()) {
                // If the service has not reported "ready", the user must enable it in system
                // settings first. After a "ready" reply, running is already true, so checking the
                // switch from MessageReceiver passes through this branch without showing a dialog.
                if (!running) {
                    // Reverts the switch so it never shows on for a service that is not running.
                    // The dialog then offers the settings screen.
                    runningPref.setChecked(false);

                    // Get accessibility access
                    // Inform user they need to enable Accessibility to proceed and give option to open settings page or cancel
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.accservice_popup_title);
                    builder.setCancelable(true);
                    builder.setMessage(R.string.accservice_popup_text);
                    // Opens the system accessibility settings. Once the user returns, onResume
                    // asks the service to report again.
                    builder.setPositiveButton(R.string.accservice_popup_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(R.string.accservice_popup_negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            } else {
                // Compile common intent and send to Accessibility Service
                Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                // Turning the switch off tells the service to stop, and this does not wait for any
                // reply.
                intent.putExtra("command", "disable");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                // Clearing running here makes the next onResume ask the service to report again.
                running = false;
                // The symbols switch can only be changed while the service is running.
                // MessageReceiver enables it again on "ready".
                findPreference("pref_symbols").setEnabled(false);
            }
        } else if (key.equals("pref_symbols")) {
            SwitchPreference symbolsPref = (SwitchPreference) findPreference("pref_symbols");
            // Turning symbols on without the overlay permission sends the user to grant it first.
            // Turning it off, or turning it on with the permission granted, just refreshes the
            // service.
            if (symbolsPref.isChecked() && !Settings.canDrawOverlays(MainActivity.this)) {
                // Reverted until the permission is granted. onResume checks it again on return.
                symbolsPref.setChecked(false);

                // Open draw over other apps settings menu, listen for completion
                Intent permIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // The package: URI opens the permission page for this app only.
                permIntent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(permIntent);

                // Set flag to signal that we need to show a message dialogue when we get back
                overlayPending = true;
            } else {
                // Send refresh info to Accessibility Service
                Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                // Sent both when symbols are turned off and when they are turned on with the
                // permission already granted.
                intent.putExtra("command", "refresh_values");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        } else if (key.equals("pref_size")) {

            // The same 0-based index rule as onCreate. Size, ratio, opacity and recorder size send
            // "refresh_graphics", while swipe speed and random rate send "refresh_values".
            Preference sizePref = findPreference(key);
            String sizeStr = prefs.getString(key, "");
            sizePref.setSummary(getResources().getStringArray(R.array.pref_size_entries)[Integer.parseInt(sizeStr)]);

            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

        } else if (key.equals("pref_ratio")) {
            Preference ratioPref = findPreference(key);
            String ratioStr = prefs.getString(key, "");
            ratioPref.setSummary(getResources().getStringArray(R.array.pref_ratio_entries)[Integer.parseInt(ratioStr)]);

            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_opac")) {
            Preference opacPref = findPreference(key);
            String opacStr = prefs.getString(key, "");
            // Stored values start at 1 here, as in onCreate, so "1" maps to the first entry.
            opacPref.setSummary(getResources().getStringArray(R.array.pref_opac_entries)[Integer.parseInt(opacStr) - 1]);

            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_recorder_size")) {
            Preference recorderSizePref = findPreference(key);
            String recorderSizeStr = prefs.getString(key, "");
            recorderSizePref.setSummary(getResources().getStringArray(R.array.pref_recorder_size_entries)[Integer.parseInt(recorderSizeStr) - 1]);

            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_swipe_speed")) {
            Preference swipeSpeedPref = findPreference(key);
            String swipeSpeedStr = prefs.getString(key, "");
            swipeSpeedPref.setSummary(getResources().getStringArray(R.array.pref_swipe_speed_entries)[Integer.parseInt(swipeSpeedStr) - 1]);

            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            // Swipe speed changes settings that are not graphics, so it sends "refresh_values"
            // rather than "refresh_graphics".
            intent.putExtra("command", "refresh_values");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_random_rate")) {
            Preference randomRatePref = findPreference(key);
            String randomRateStr = prefs.getString(key, "");
            randomRatePref.setSummary(getResources().getStringArray(R.array.pref_random_rate_entries)[Integer.parseInt(randomRateStr) - 1]);

            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_mini")) {

            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            // Switch keys that have no summary only notify the service. pref_mono is the only one
            // that sends "refresh_graphics".
            intent.putExtra("command", "refresh_values");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_mono")) {
            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            // Monochrome affects how things are drawn, so it sends "refresh_graphics" like the
            // size and opacity keys.
            intent.putExtra("command", "refresh_graphics");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_bright")) {
            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_record")) {
            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_wakelock")) {
            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_orientation")) {
            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_boundaries")) {
            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_start_on_tap")) {
            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_swipes")) {
            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_irregular")) {
            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_fullscreen")) {
            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (key.equals("pref_hide_top")) {
            // Compile common intent and send to Accessibility Service
            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    // Broadcast receiver for messages sent by the accessibility service
    class MessageReceiver extends BroadcastReceiver {

        /**
         * Handles the service's replies to this activity's broadcasts: "ready" confirms the
         * service is running, and "launch_purchase" starts the upgrade flow.
         */
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // The service replies "ready" to a "report" request when it is active, and this
            // updates the on/off switch to match.
            if (intent.getStringExtra("message").equals("ready")) {
                // Set before the switch is checked, so the resulting preference change sees
                // running as true and does not show the accessibility prompt.
                running = true;
                ((SwitchPreference) findPreference("pref_running")).setChecked(true);
                // Allows the symbols switch again after onSharedPreferenceChanged disabled it when
                // the service was turned off.
                findPreference("pref_symbols").setEnabled(true);
            } else if (intent.getStringExtra("message").equals("launch_purchase")) {
                // Lets the service start the same purchase flow as the upgrade entry, and it
                // ignores whether paid is already set.
                buyPremium();
            }
        }
    }

}
