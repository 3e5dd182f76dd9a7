/*
 * Registers a broadcast receiver when the accessibility service connects and unregisters it when
 * the service is destroyed. While registered, the receiver answers a "report" command by
 * broadcasting "ready" on a second action to this app's own package, and answers a "disable"
 * command by calling disableSelf. Accessibility events and interrupts are ignored.
 */
package com.pelrovik.repeatclick;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service's answers to the settings screen: "report" is answered with "ready",
 * and "disable" turns the service off. The tapping commands are not handled here.
 */
public class AccService extends AccessibilityService {
    /**
     * Null until onServiceConnected runs, which is why onDestroy checks it before unregistering.
     */
    private CommandReceiver commandReceiver;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        commandReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
        // From API 33 the receiver is marked not exported. Before that, only senders holding the
        // permission named after this package are delivered, so another app's commands do not
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, filter, getPackageName() + ".permission.SERVICE_BROADCASTS", null);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (commandReceiver != null) unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    // Broadcast receiver for commands sent by the settings screen and the click editor
    class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if ("report".equals(command)) {
                Intent reply = new Intent("com.pelrovik.repeatclick.ACT_LISTENER_SERVICE");
                reply.putExtra("message", "ready");
                // setPackage limits the reply to receivers in this app.
                reply.setPackage(getPackageName());
                sendBroadcast(reply);
            } else if ("disable".equals(command)) {
                disableSelf();
            }
        }
    }
}
