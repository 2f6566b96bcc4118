/*
 * Tests the main screen's tab host and its exits. The Chat tab is shown at start, each radio
 * button brings its own tab's activity forward, and both the Quit menu item and the back key
 * finish the screen.
 */
package com.syvenia.ivm;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainIvmTest extends AppTest {
    @Test
    public void radioButtonsSwitchTheFourTabs() throws Exception {
        signIn("alice");
        MainIvm main = start(MainIvm.class, new Intent());
        assertEquals(Chat.class, main.getLocalActivityManager().getCurrentActivity().getClass());
        // The order ends on Chat, so its button is also checked after another tab has been shown.
        Class<?>[] tabs = { Scroll.class, Movie.class, Setting.class, Chat.class };
        int[] buttons = { R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button0 };
        for (int i = 0; i < tabs.length; i++) {
            ((RadioButton) main.findViewById(buttons[i])).setChecked(true);
            assertEquals(tabs[i], main.getLocalActivityManager().getCurrentActivity().getClass());
        }
    }

    @Test
    public void quitMenuAndBackExit() throws Exception {
        signIn("alice");
        MainIvm main = start(MainIvm.class, new Intent());
        // Menu item id 1 is the Quit entry.
        main.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(main.isFinishing());

        // A second instance is needed because the first is already finishing.
        MainIvm again = Robolectric.buildActivity(MainIvm.class).setup().get();
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }
}
