/*
 * Shows the static instructions layout and sets the action-bar title; nothing on the screen is
 * interactive.
 */
package com.pelrovik.repeatclick;

import android.app.Activity;
import android.os.Bundle;

import com.pelrovik.automatictapping.R;

public class InstructionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);

        getActionBar().setTitle("Instructions");
    }
}
