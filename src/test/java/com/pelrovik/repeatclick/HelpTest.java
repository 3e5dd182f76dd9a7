/*
 * Robolectric tests of the help items on the settings screen. open taps a preference, checks that
 * the started intent names the expected activity class, and builds that activity from the same
 * intent. info builds InfoActivity directly with a "mode" extra and joins its action bar title and
 * main text with " / ". One test checks that each item opens the right screen or dialog; the other
 * checks what each mode shows.
 */
package com.pelrovik.repeatclick;

import static com.pelrovik.repeatclick.Screens.dialogMessage;
import static com.pelrovik.repeatclick.Screens.tap;
import static com.pelrovik.repeatclick.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelrovik.automatictapping.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own freshly set-up
     * settings screen.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Activity open(String key, Class<? extends Activity> screen) {
        tap(main, key);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String info(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtra("mode", mode);
        Activity activity = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        return activity.getActionBar().getTitle() + " / " + ((TextView) activity.findViewById(R.id.textMain)).getText();
    }

    @Test
    public void helpItemsOpenTheirScreens() {
        assertEquals("Instructions", open("pref_instructions", InstructionsActivity.class).getActionBar().getTitle());

        Activity info = open("pref_info", InfoActivity.class);
        assertEquals("Auto Tapper", info.getActionBar().getTitle());
        assertEquals(text(R.string.info), ((TextView) info.findViewById(R.id.textMain)).getText().toString());
        assertEquals("Quick Guide", open("pref_info3", InfoActivity.class).getActionBar().getTitle());

        // pref_special_info shows a dialog instead of starting a screen.
        tap(main, "pref_special_info");
        assertEquals(text(R.string.special_info), dialogMessage());
    }

    @Test
    public void infoModeChoosesTitleAndText() {
        // Modes 1 and 3 each give their own title and text, while mode 4 gives the app name with
        // the same text that pref_info shows.
        assertEquals("Auto Tap / " + text(R.string.info2), info(1));
        assertEquals("Xiaomi Users / " + text(R.string.info4), info(3));
        assertEquals(text(R.string.app_name) + " / " + text(R.string.info), info(4));
    }
}
