/*
 * Checks the first launch and a launch from a VIEW intent. It reads the tab list, the stored Tab
 * rows and the seeded shortcuts through MainActivity getters and LitePal. Within a test, each
 * launch starts a new MainActivity over the data the earlier ones stored, which is how a second
 * start is observed.
 */
package com.fendanex.godzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendanex.godzilla.models.Shortcut;
import com.fendanex.godzilla.models.Tab;

import org.junit.Test;
import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

/** Launch and a link opened from outside. */
public class StartTest extends AppTestCase {

    @Test
    public void launchShowsOneHomeTabWithSeededShortcutsOnce() {
        MainActivity activity = launch();
        assertEquals(1, activity.getBrowserFragmentList().size());
        assertTrue(tab(activity).getIsHome());
        assertEquals("1", ((TextView) activity.findViewById(R.id.txt_bt_tab_num)).getText().toString());
        // Four seeded sites and then the add tile, always last.
        assertEquals(List.of("Youtube", "Facebook", "Twitter", "Google", activity.getString(R.string.add)),
                titles(activity.getShortcuts()));
        // The theme sheet is showing after the first start.
        DialogFragment themes = fragment(activity, "Theme Sheet");
        assertTrue(themes.requireDialog().isShowing());

        MainActivity second = launch();
        // Seeding happens only once: the second launch still has five entries, not nine.
        assertEquals(5, second.getShortcuts().size());

        // Started by an explicit intent, with no action.
        MainActivity plain = launch(new Intent());
        // An intent with no action and no data still yields one tab.
        assertEquals(1, plain.getBrowserFragmentList().size());
    }

    @Test
    public void viewIntentLoadsTheLinkInTheCurrentTab() {
        launch();
        // The second launch carries a URL and loads it in the current tab.
        MainActivity activity = launch("https://example.com/page");
        assertEquals("https://example.com/page", shadowOf(webView(tab(activity))).getLastLoadedUrl());
        assertFalse(tab(activity).getIsHome());
        // The blank tab of the first start gives way to the link's tab, its row too.
        assertEquals(1, activity.getBrowserFragmentList().size());
        // The database also keeps only one Tab row.
        assertEquals(1, LitePal.findAll(Tab.class).size());
    }

    /**
     * Flattens the shortcuts to their titles in list order, so the whole order is compared in one
     * assertion.
     */
    private static List<String> titles(List<Shortcut> shortcuts) {
        List<String> titles = new ArrayList<>();
        for (Shortcut shortcut : shortcuts) {
            titles.add(shortcut.getTitle());
        }
        return titles;
    }
}
