/*
 * Robolectric tests of the click editor, ContextMenuActivity, opened with one app's values as
 * extras. They check which keys a save writes: each is suffixed with the app number, and the
 * per-slot playback keys also carry "-slot" when the slot is not 0. They check how out-of-range
 * values are clamped, how unpaid limits block the save until "paid" is set, that switching between
 * standard and record mode keeps what was typed in each, and the landscape layout.
 */
package com.pelrovik.repeatclick;

import static com.pelrovik.repeatclick.Screens.dialogMessage;
import static com.pelrovik.repeatclick.Screens.lastBroadcast;
import static com.pelrovik.repeatclick.Screens.lastCommand;
import static com.pelrovik.repeatclick.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelrovik.automatictapping.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuActivityTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Opens the editor as the tapping service does, with app 3's values in the extras. */
    private static Activity open(boolean recordMode, int len, int playbackLen, int slot) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContextMenuActivity.class)
                .putExtra("app_num", 3).putExtra("cur_slot", slot).putExtra("record_mode", recordMode)
                .putExtra("len", len).putExtra("interval", 100).putExtra("duration", 500)
                .putExtra("random_rate", 7).putExtra("playback_len", playbackLen).putExtra("playback_rate", 20)
                .putExtra("playback_duration", 30).putExtra("playback_normal_duration", 2)
                .putExtra("playback_longpress_duration", 70000);
        return Robolectric.buildActivity(ContextMenuActivity.class, intent).setup().get();
    }

    private static TextView view(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    private static ConstraintLayout.LayoutParams params(Activity activity, int id) {
        return (ConstraintLayout.LayoutParams) activity.findViewById(id).getLayoutParams();
    }

    @Test
    public void savesTheClampedValuesUnderTheAppAndSlotKeys() {
        // Slot 2 makes the playback keys read like playback_len-2_3. Slot 0 elsewhere gives
        // playback_len_3 with no slot part.
        Activity activity = open(false, 50, 0, 2);
        assertEquals("50", view(activity, R.id.editText).getText().toString());
        assertEquals("100", view(activity, R.id.editText2).getText().toString());
        assertEquals(text(R.string.context_len), view(activity, R.id.textView).getText().toString());

        view(activity, R.id.editText).setText("80");
        // Clicking textView4 must flip the bright option, which is then saved as bright_3 true.
        view(activity, R.id.textView4).performClick();
        view(activity, R.id.buttonSave).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(80, prefs.getInt("len_3", 0));
        assertEquals(100, prefs.getInt("interval_3", 0));
        // Out-of-range values are saved clamped. Duration 500 is saved as 95, playback length 0 as
        // 1, rate 20 as 50, duration 30 as 100, normal duration 2 as 5, and long-press 70000 as
        // 60000.
        assertEquals(95, prefs.getInt("duration_3", 0));
        assertEquals(7, prefs.getInt("random_rate_3", 0));
        assertTrue(prefs.getBoolean("bright_3", false));
        assertFalse(prefs.getBoolean("record_mode_3", true));
        assertEquals(1, prefs.getInt("playback_len-2_3", 0));
        assertEquals(50, prefs.getInt("playback_rate-2_3", 0));
        assertEquals(100, prefs.getInt("playback_duration-2_3", 0));
        assertEquals(5, prefs.getInt("playback_normal_duration-2_3", 0));
        assertEquals(60000, prefs.getInt("playback_longpress_duration-2_3", 0));
        // Saving must also broadcast refresh_app_setting with the app number, so the service
        // reloads this app's settings.
        assertEquals("refresh_app_setting", lastCommand());
        assertEquals(3, lastBroadcast().getIntExtra("app_num", 0));
    }

    @Test
    public void unpaidLimitsStopTheSave() {
        // Unpaid limits: a standard length of 20000 shows one upgrade dialog, and a record length
        // of 11 shows another. Each leaves the editor open, and cancel then closes it without
        // writing len_3.
        Activity standard = open(false, 20000, 1, 0);
        view(standard, R.id.buttonSave).performClick();
        assertEquals(text(R.string.upgrade_popup_text), dialogMessage());
        assertFalse(standard.isFinishing());

        Activity record = open(true, 50, 11, 0);
        view(record, R.id.buttonSave).performClick();
        assertEquals(text(R.string.upgrade_popup_text2), dialogMessage());
        view(record, R.id.buttonCancel).performClick();
        assertTrue(record.isFinishing());
        assertFalse(prefs.contains("len_3"));

        // With paid stored as true, the same lengths are saved unchanged, so the limits apply only
        // when unpaid.
        prefs.edit().putBoolean("paid", true).commit();
        Activity paid = open(false, 20000, 11, 0);
        view(paid, R.id.buttonSave).performClick();
        assertEquals(20000, prefs.getInt("len_3", 0));
        assertEquals(11, prefs.getInt("playback_len_3", 0));
    }

    @Test
    public void switchingModeKeepsWhatWasTypedInEach() {
        Activity activity = open(false, 50, 4, 0);
        CheckBox recordBox = (CheckBox) activity.findViewById(R.id.checkBox2);
        // In standard mode textView6 is anchored to textView3. In record mode it is anchored to
        // textView, so the constraints are rearranged on every mode change.
        assertEquals(R.id.textView3, params(activity, R.id.textView6).topToTop);

        view(activity, R.id.editText).setText("60");
        // Switching to record mode shows the playback length 4 in the shared field, while the 60
        // typed for standard mode is kept aside.
        recordBox.performClick();
        assertEquals("4", view(activity, R.id.editText).getText().toString());
        assertEquals(text(R.string.context_playback_len), view(activity, R.id.textView).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editText7).getVisibility());
        assertEquals(R.id.textView, params(activity, R.id.textView6).topToTop);

        view(activity, R.id.editText).setText("7");
        // textView5 also toggles the record box, here back to standard mode, where the 60 typed
        // earlier returns.
        view(activity, R.id.textView5).performClick();
        assertFalse(recordBox.isChecked());
        assertEquals("60", view(activity, R.id.editText).getText().toString());
        assertEquals(R.id.editText3, params(activity, R.id.editText6).topToTop);

        view(activity, R.id.buttonSave).performClick();
        // The save writes both modes' values, len 60 and playback_len 7, whichever mode is shown.
        assertEquals(60, prefs.getInt("len_3", 0));
        assertEquals(7, prefs.getInt("playback_len_3", 0));
        assertFalse(prefs.getBoolean("record_mode_3", true));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePutsTheBoxesBelowTheButtons() {
        // In landscape the save button's height is one fourteenth of the screen width, and the
        // check boxes sit below the buttons. A length of 0 is saved as 10000.
        Activity activity = open(true, 0, 5, 0);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width / 14, activity.findViewById(R.id.buttonSave).getLayoutParams().height);
        assertEquals(R.id.buttonCancel, params(activity, R.id.checkBox1).topToBottom);
        assertEquals(R.id.guideline2a, params(activity, R.id.textView4).startToStart);
        assertEquals(R.id.textView4, params(activity, R.id.checkBox1).startToEnd);

        view(activity, R.id.buttonSave).performClick();
        assertEquals(10000, prefs.getInt("len_3", 0));
        assertTrue(prefs.getBoolean("record_mode_3", false));
    }
}
