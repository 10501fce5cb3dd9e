package com.fendanex.godzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.fendanex.godzilla.models.Shortcut;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** J1 launch and J2 a link opened from outside. */
public class StartTest extends AppTestCase {

    @Test
    public void launchShowsOneHomeTabWithSeededShortcutsOnce() {
        MainActivity activity = launch();
        assertEquals(1, activity.getBrowserFragmentList().size());
        assertTrue(tab(activity).getIsHome());
        assertEquals("1", ((TextView) activity.findViewById(R.id.txt_bt_tab_num)).getText().toString());
        assertEquals(List.of("Youtube", "Facebook", "Twitter", "Google", activity.getString(R.string.add)),
                titles(activity.getShortcuts()));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Theme Sheet"));

        MainActivity second = launch();
        assertEquals(5, second.getShortcuts().size());
    }

    @Test
    public void viewIntentLoadsTheLinkInTheCurrentTab() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page")));
        assertEquals("https://example.com/page", shadowOf(webView(tab(activity))).getLastLoadedUrl());
        assertTrue(!tab(activity).getIsHome());
    }

    private static List<String> titles(List<Shortcut> shortcuts) {
        List<String> titles = new ArrayList<>();
        for (Shortcut shortcut : shortcuts) {
            titles.add(shortcut.getTitle());
        }
        return titles;
    }
}
