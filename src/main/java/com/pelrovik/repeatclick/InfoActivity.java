/*
 * Displays one of four info texts and a matching action-bar title, chosen by the "mode" extra, in
 * a single TextView whose links can be tapped.
 */
package com.pelrovik.repeatclick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.pelrovik.automatictapping.R;

public class InfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // Defaults to 0, the first text, when the extra is absent.
        int mode = 0;
        Intent intent = getIntent();
        if (intent != null) {
            mode = intent.getIntExtra("mode", 0);
        }

        TextView textView = (TextView) findViewById(R.id.textMain);
        // LinkMovementMethod makes links inside the text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        switch (mode) {
            case 0:
                getActionBar().setTitle("Auto Tapper");
                textView.setText(R.string.info);
                break;
            case 1:
                getActionBar().setTitle("Auto Tap");
                textView.setText(R.string.info2);
                break;
            case 2:
                getActionBar().setTitle("Quick Guide");
                textView.setText(R.string.info3);
                break;
            case 3:
                getActionBar().setTitle("Xiaomi Users");
                textView.setText(R.string.info4);
                break;
            // For any other mode the layout's own text and the default title remain.
            default:
                break;
        }
    }
}
