/*
 * Edits the tap settings of one app entry, received as Intent extras, then saves them to the
 * default SharedPreferences and broadcasts a refresh request. The same five inputs serve two
 * modes: in standard mode they hold len, interval, duration and randomRate, and in record mode
 * they hold the playback fields, with recordMode choosing the set. readInputs copies the inputs
 * into whichever set is active, and refreshViews writes that set back and relabels the screen. A
 * mode switch must therefore read, flip and then refresh, in that order. Save validates the
 * lengths against three preference flags, clamps the values, writes every field and finishes.
 */
package com.pelrovik.repeatclick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrovik.automatictapping.R;

public class ContextMenuActivity extends Activity {
    /**
     * From the "app_num" extra; its decimal form is the suffix of every saved key and is sent back
     * in the refresh broadcast.
     */
    private int appNum;
    /**
     * From the "cur_slot" extra; slot 0 adds nothing to the playback keys, any other slot inserts
     * "-<slot>", e.g. slot 2, app 3 gives "playback_len-2_3".
     */
    private int slot;

    private boolean bright;
    /**
     * Chooses which field set the shared inputs show and which set readInputs writes into; save
     * re-reads it from checkBox2.
     */
    private boolean recordMode;

    /**
     * Input pairing by mode: lenInput is len or playbackLen, intervalInput is interval or
     * playbackNormalDuration, durationInput is duration or playbackDuration, randomRateInput is
     * randomRate or playbackRate; longpressInput is always playbackLongpressDuration.
     */
    private EditText lenInput, intervalInput, durationInput, randomRateInput, longpressInput;
    private int len, interval, duration, randomRate;
    private int playbackLen, playbackRate, playbackDuration, playbackNormalDuration, playbackLongpressDuration;

    /**
     * Loaded from the default preferences in onCreate and only read by the save checks that decide
     * whether an out-of-range length blocks saving.
     */
    private boolean paid = false;
    private boolean freeClicks = false;
    private boolean standardModeFree = false;

    /**
     * Reused to turn ints into strings; each use clears it first, and text keeps the latest
     * result.
     */
    private StringBuilder buffer = new StringBuilder(15);
    private String text;

    private TextView lengthLabel, lengthHint, intervalLabel, intervalHint, durationLabel, playbackPauseHint, rateLabel, swipeYLabel;

    private boolean landscape;

    /**
     * Scales dp by the display density and truncates to int, e.g. 236 dp at density 2.0 gives 472
     * px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Shows the active field set in the inputs and swaps labels, hints and row anchoring; call it
     * after every change to recordMode so the screen matches the flag.
     */
    private void refreshViews() {
        buffer.delete(0, buffer.length());
        buffer.append(recordMode ? playbackLen : len);
        text = buffer.toString();
        runOnUiThread(new Runnable() {
            public void run() {
                lenInput.setText(text);
            }
        });

        buffer.delete(0, buffer.length());
        buffer.append(recordMode ? playbackNormalDuration : interval);
        text = buffer.toString();
        intervalInput.setText(text);

        buffer.delete(0, buffer.length());
        buffer.append(recordMode ? playbackDuration : duration);
        text = buffer.toString();
        durationInput.setText(text);

        buffer.delete(0, buffer.length());
        buffer.append(recordMode ? playbackRate : randomRate);
        text = buffer.toString();
        randomRateInput.setText(text);

        buffer.delete(0, buffer.length());
        // Filled in both modes, but the field is shown only in record mode.
        buffer.append(playbackLongpressDuration);
        text = buffer.toString();
        longpressInput.setText(text);

        lengthLabel.setText(recordMode ? R.string.context_playback_len : R.string.context_len);

        if (!recordMode) {
            lengthHint.setVisibility(View.VISIBLE);
            lengthHint.setText(R.string.context_len2);
        } else {
            lengthHint.setVisibility(View.GONE);
        }

        intervalLabel.setText(recordMode ? R.string.context_swipe_len_x : R.string.context_interval);
        if (!recordMode) {
            intervalHint.setText(R.string.context_interval2);
            intervalHint.setVisibility(View.VISIBLE);
        } else {
            intervalHint.setVisibility(View.GONE);
        }
        durationLabel.setText(recordMode ? R.string.context_playback_pause : R.string.context_duration);
        if (!recordMode) {
            playbackPauseHint.setVisibility(View.GONE);
        } else {
            playbackPauseHint.setText(R.string.context_playback_pause2);
            playbackPauseHint.setVisibility(View.VISIBLE);
        }

        // In portrait, anchor the rate row to a different row depending on the mode
        if (!recordMode) {
            rateLabel.setText(R.string.context_random_rate);
            if (!landscape) {
                ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.layout);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                // In standard mode the rate row lines up with the duration row.
                constraintSet.connect(R.id.textView6, ConstraintSet.TOP, R.id.textView3, ConstraintSet.TOP, 0);
                constraintSet.connect(R.id.editText6, ConstraintSet.TOP, R.id.editText3, ConstraintSet.TOP, 0);
                constraintSet.applyTo(constraintLayout);
            }
        } else {
            rateLabel.setText(R.string.context_playback_rate);
            if (!landscape) {
                ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.layout);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                // In record mode the rate row is anchored to the length row (textView / editText)
                // instead of the duration row.
                constraintSet.connect(R.id.textView6, ConstraintSet.TOP, R.id.textView, ConstraintSet.TOP, 0);
                constraintSet.connect(R.id.editText6, ConstraintSet.TOP, R.id.editText, ConstraintSet.TOP, 0);
                constraintSet.applyTo(constraintLayout);
            }
        }
        // INVISIBLE, not GONE, so the swipe-Y row keeps its space in the layout while hidden.
        if (!recordMode) {
            swipeYLabel.setVisibility(View.INVISIBLE);
            longpressInput.setVisibility(View.INVISIBLE);
        } else {
            swipeYLabel.setText(R.string.context_swipe_len_y);
            swipeYLabel.setVisibility(View.VISIBLE);
            longpressInput.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses each input into the field of the active mode. Empty text or text that Integer.valueOf
     * rejects (letters, or a number beyond int range) leaves the stored value unchanged, while
     * "-5" is accepted as -5; range limits are applied only on save.
     */
    private void readInputs() {
        String var = lenInput.getText().toString();
        if (var.length() != 0) {
            int val;
            try {
                val = Integer.valueOf(var);
                if (!recordMode)
                    len = val;
                else
                    playbackLen = val;
            } catch (NumberFormatException nfe) {
            }
        }

        var = intervalInput.getText().toString();
        if (var.length() != 0) {
            int val;
            try {
                val = Integer.valueOf(var);
                if (!recordMode)
                    interval = val;
                else
                    playbackNormalDuration = val;
            } catch (NumberFormatException nfe) {
            }
        }

        var = durationInput.getText().toString();
        if (var.length() != 0) {
            int val;
            try {
                val = Integer.valueOf(var);
                if (!recordMode)
                    duration = val;
                else
                    playbackDuration = val;
            } catch (NumberFormatException nfe) {
            }
        }

        var = randomRateInput.getText().toString();
        if (var.length() != 0) {
            int val;
            try {
                val = Integer.valueOf(var);
                if (!recordMode)
                    randomRate = val;
                else
                    playbackRate = val;
            } catch (NumberFormatException nfe) {
            }
        }

        // Not mode dependent: this input always feeds playbackLongpressDuration.
        var = longpressInput.getText().toString();
        if (var.length() != 0) {
            int val;
            try {
                val = Integer.valueOf(var);
                playbackLongpressDuration = val;
            } catch (NumberFormatException nfe) {
            }
        }
    }

    /**
     * Loads both field sets from the extras, reads the gating flags, wires the inputs, check boxes
     * and buttons, adjusts the layout for orientation and finally fills the inputs through
     * refreshViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_context_menu);
        getActionBar().hide();

        Intent intent = getIntent();
        // Any missing extra falls back to 0 or false.
        if (intent != null) {
            appNum = intent.getIntExtra("app_num", 0);
            slot = intent.getIntExtra("cur_slot", 0);
            interval = intent.getIntExtra("interval", 0);
            len = intent.getIntExtra("len", 0);
            duration = intent.getIntExtra("duration", 0);
            randomRate = intent.getIntExtra("random_rate", 0);
            bright = intent.getBooleanExtra("bright", false);
            recordMode = intent.getBooleanExtra("record_mode", false);

            playbackLen = intent.getIntExtra("playback_len", 0);
            playbackRate = intent.getIntExtra("playback_rate", 0);
            playbackDuration = intent.getIntExtra("playback_duration", 0);
            playbackNormalDuration = intent.getIntExtra("playback_normal_duration", 0);
            playbackLongpressDuration = intent.getIntExtra("playback_longpress_duration", 0);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        paid = sharedPref.getBoolean("paid", false);
        freeClicks = sharedPref.getBoolean("pref_free_clicks", false);
        standardModeFree = sharedPref.getBoolean("pref_standard_mode_free", false);

        lenInput = (EditText) findViewById(R.id.editText);
        lenInput.setFocusableInTouchMode(true);
        lenInput.setSelectAllOnFocus(true);
        // Starts with the length input focused, and with select-all-on-focus its whole value is
        // selected for replacement.
        lenInput.requestFocusFromTouch();
        intervalInput = (EditText) findViewById(R.id.editText2);
        intervalInput.setSelectAllOnFocus(true);
        durationInput = (EditText) findViewById(R.id.editText3);
        durationInput.setSelectAllOnFocus(true);
        randomRateInput = (EditText) findViewById(R.id.editText6);
        randomRateInput.setSelectAllOnFocus(true);
        longpressInput = (EditText) findViewById(R.id.editText7);
        longpressInput.setSelectAllOnFocus(true);

        lengthLabel = (TextView) findViewById(R.id.textView);
        lengthHint = (TextView) findViewById(R.id.textView1a);
        intervalLabel = (TextView) findViewById(R.id.textView2);
        intervalHint = (TextView) findViewById(R.id.textView2a);
        durationLabel = (TextView) findViewById(R.id.textView3);
        playbackPauseHint = (TextView) findViewById(R.id.textView3a);
        rateLabel = (TextView) findViewById(R.id.textView6);
        swipeYLabel = (TextView) findViewById(R.id.textView7);

        final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox1);
        checkBox.setChecked(bright);

        final CheckBox checkBox2 = (CheckBox) findViewById(R.id.checkBox2);
        // Order matters: reading the inputs after the flip would store the old mode's numbers into
        // the new mode's fields.
        checkBox2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                readInputs();
                recordMode = !recordMode;
                refreshViews();
            }
        });
        // setChecked does not fire the OnClickListener, so this only syncs the box with the loaded
        // mode without toggling recordMode.
        checkBox2.setChecked(recordMode);

        Button saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pulls the latest edits first, then takes bright and recordMode from the check
                // boxes rather than the fields.
                readInputs();
                CheckBox brightCheckBox = (CheckBox) findViewById(R.id.checkBox1);
                bright = brightCheckBox.isChecked();
                CheckBox recordModeCheckBox = (CheckBox) findViewById(R.id.checkBox2);
                recordMode = recordModeCheckBox.isChecked();
                // Standard mode with len outside 1..10000 (e.g. 0 or 20000) shows a dialog and
                // saves nothing, unless paid, freeClicks or standardModeFree is set; the activity
                // stays open for correction.
                if (!paid && !freeClicks && !standardModeFree && !recordMode && (len < 1 || len > 10000)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ContextMenuActivity.this);
                    builder.setTitle(R.string.upgrade_popup_title);
                    builder.setCancelable(true);
                    builder.setMessage(R.string.upgrade_popup_text);
                    builder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (!paid && !freeClicks && recordMode && (playbackLen < 1 || playbackLen > 10)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ContextMenuActivity.this);
                    builder.setTitle(R.string.upgrade_popup_title);
                    builder.setCancelable(true);
                    builder.setMessage(R.string.upgrade_popup_text2);
                    builder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // When not paid, the length of the mode not being saved is forced back into
                    // range, to 10000 for len and 1 for playbackLen, so the stored pair stays
                    // within the free limits.
                    if (!paid) {
                        if (recordMode && (len < 1 || len > 10000))
                            len = 10000;
                        if (!recordMode && (playbackLen < 1 || playbackLen > 10))
                            playbackLen = 1;
                    }
                    // The duration clamps run in this order, so the last one wins: with interval 3
                    // and duration 50, the interval cap gives -2 and the floor then gives 1.
                    // Interval is floored at 0 only afterwards.
                    if (duration > 60000)
                        duration = 60000;
                    if (duration > interval - 5)
                        duration = interval - 5;
                    if (duration < 1)
                        duration = 1;
                    if (interval < 0)
                        interval = 0;
                    // playbackRate is at least 50; a playbackDuration of 0 or below is kept as is,
                    // while 1..99 becomes 100.
                    if (playbackRate < 50)
                        playbackRate = 50;
                    if (playbackDuration > 0 && playbackDuration < 100)
                        playbackDuration = 100;
                    if (playbackNormalDuration < 5)
                        playbackNormalDuration = 5;
                    if (playbackNormalDuration > 60000)
                        playbackNormalDuration = 60000;
                    if (playbackLongpressDuration < 5)
                        playbackLongpressDuration = 5;
                    if (playbackLongpressDuration > 60000)
                        playbackLongpressDuration = 60000;
                    buffer.delete(0, buffer.length());
                    buffer.append(appNum);
                    String num = buffer.toString();

                    String num2;
                    buffer.delete(0, buffer.length());
                    buffer.append(slot);
                    num2 = buffer.toString();
                    String playbackSlotNum = (slot == 0) ? "" : ("-" + num2);

                    // Standard keys end in "_<app>", e.g. "interval_3"; playback keys put the slot
                    // part before that suffix.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ContextMenuActivity.this).edit();
                    editor.putInt("interval_" + num, interval);
                    editor.putInt("len_" + num, len);
                    editor.putInt("duration_" + num, duration);
                    editor.putInt("random_rate_" + num, randomRate);
                    editor.putBoolean("bright_" + num, bright);
                    editor.putBoolean("record_mode_" + num, recordMode);
                    editor.putInt("playback_len" + playbackSlotNum + "_" + num, playbackLen);
                    editor.putInt("playback_rate" + playbackSlotNum + "_" + num, playbackRate);
                    editor.putInt("playback_duration" + playbackSlotNum + "_" + num, playbackDuration);
                    editor.putInt("playback_normal_duration" + playbackSlotNum + "_" + num, playbackNormalDuration);
                    editor.putInt("playback_longpress_duration" + playbackSlotNum + "_" + num, playbackLongpressDuration);
                    // commit writes synchronously, so the values are stored before the broadcast
                    // below goes out.
                    editor.commit();

                    // Asks the component listening for this action to reload the settings of
                    // appNum, then closes the screen.
                    Intent it = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                    it.putExtra("command", "refresh_app_setting");
                    it.putExtra("app_num", appNum);
                    ContextMenuActivity.this.sendBroadcast(it);

                    finish();
                }
            }
        });

        // Closes without reading or saving the inputs.
        Button cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Tapping the label toggles the bright box as a click on the box would.
        TextView brightText = (TextView) findViewById(R.id.textView4);
        brightText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox brightCheckBox = (CheckBox) findViewById(R.id.checkBox1);
                brightCheckBox.setChecked(!brightCheckBox.isChecked());
            }
        });

        // Because setChecked does not trigger checkBox2's click listener, this handler repeats the
        // same read, flip and refresh steps itself.
        TextView recordText = (TextView) findViewById(R.id.textView5);
        recordText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox recordModeCheckBox = (CheckBox) findViewById(R.id.checkBox2);
                recordModeCheckBox.setChecked(!recordModeCheckBox.isChecked());
                readInputs();
                recordMode = !recordMode;
                refreshViews();
            }
        });

        // Landscape means the display is wider than tall. Button height derives from the width:
        // width/6 in portrait (1080 px gives 180) and width/14 in landscape (2340 px gives 167).
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        landscape = metrics.heightPixels < metrics.widthPixels;
        if (!landscape) {
            ViewGroup.LayoutParams params = saveButton.getLayoutParams();
            params.height = metrics.widthPixels / 6;
            saveButton.setLayoutParams(params);
            params = cancelButton.getLayoutParams();
            params.height = metrics.widthPixels / 6;
            cancelButton.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = saveButton.getLayoutParams();
            params.height = metrics.widthPixels / 14;
            saveButton.setLayoutParams(params);
            params = cancelButton.getLayoutParams();
            params.height = metrics.widthPixels / 14;
            cancelButton.setLayoutParams(params);
            // Landscape: place the check boxes and their labels below the buttons
            ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.layout);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.connect(R.id.textView5, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            constraintSet.connect(R.id.checkBox2, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            constraintSet.connect(R.id.textView4, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            constraintSet.connect(R.id.checkBox1, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            constraintSet.connect(R.id.textView4, ConstraintSet.START, R.id.guideline2a, ConstraintSet.START, 0);
            constraintSet.connect(R.id.checkBox1, ConstraintSet.START, R.id.textView4, ConstraintSet.END, 0);
            constraintSet.applyTo(constraintLayout);
            // The check-box rows get fixed top margins in dp, 236 for the labels and 230 for the
            // boxes.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) recordText.getLayoutParams();
            marginLayoutParams.setMargins(0, dpToPx(236), 0, 0);
            recordText.requestLayout();
            marginLayoutParams = (ViewGroup.MarginLayoutParams) checkBox2.getLayoutParams();
            marginLayoutParams.setMargins(0, dpToPx(230), 0, 0);
            checkBox2.requestLayout();
            marginLayoutParams = (ViewGroup.MarginLayoutParams) brightText.getLayoutParams();
            marginLayoutParams.setMargins(0, dpToPx(236), 0, 0);
            brightText.requestLayout();
            marginLayoutParams = (ViewGroup.MarginLayoutParams) checkBox.getLayoutParams();
            marginLayoutParams.setMargins(0, dpToPx(230), 0, 0);
            checkBox.requestLayout();
        }

        // Runs last because it needs landscape, set above, to decide whether to re-anchor the rate
        // row.
        refreshViews();
    }

    /**
     * Leaving the screen for any reason closes it, so unsaved edits are dropped and the next
     * opening starts again from the Intent extras.
     */
    @Override
    protected void onPause() {
        finish();
        super.onPause();
    }
}
