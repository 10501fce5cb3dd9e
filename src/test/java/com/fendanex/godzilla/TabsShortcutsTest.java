/*
 * Exercises tab management and home screen shortcuts through the real views: cards in the tab
 * manager's RecyclerView, tiles in the home GridView, dialog fragments found by tag, and the
 * bottom menu grid. Each check pairs a result on screen with stored state, namely the LitePal Tab
 * and Shortcut rows and shared preferences such as current_tab, search_engine and theme. The
 * helpers force a layout before reading child views, because RecyclerView and GridView only create
 * children once laid out. Every click is followed by idle, so queued fragment transactions and
 * handlers run before the assertions.
 */
package com.fendanex.godzilla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fendanex.godzilla.controllers.ShortcutController;
import com.fendanex.godzilla.fragments.BrowserFragment;
import com.fendanex.godzilla.models.Shortcut;
import com.fendanex.godzilla.models.Tab;
import com.fendanex.godzilla.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Tab manager, restored tabs, shortcuts, background themes, bottom menu. */
public class TabsShortcutsTest extends AppTestCase {

    @Test
    public void tabManagerListsAddsSwitchesAndClosesOnBack() {
        MainActivity a = launch();
        openShortcut(a, 0);
        // The card title comes from the page rendered in the tab.
        renderPage(tab(a), "https://youtube.com/", "YouTube");
        openManager(a);
        View card = cards(a).get(0);
        assertEquals("YouTube", text(card, R.id.tab_item_title));
        // The current tab's card has the blue rounded background.
        assertTrue(isActive(card));

        // The add button makes a new home tab at index 1, makes it current and hides the manager.
        manager(a).requireView().findViewById(R.id.tabs_add).performClick();
        idle();
        assertEquals(2, a.getBrowserFragmentList().size());
        assertEquals(1, a.getCurBrowserIndex());
        assertTrue(tab(a).isVisible() && tab(a).getIsHome());
        assertFalse(manager(a).isVisible());

        openManager(a);
        List<View> cards = cards(a);
        assertEquals(2, cards.size());
        assertFalse(isActive(cards.get(0)));
        assertTrue(isActive(cards.get(1)));
        assertEquals(a.getString(R.string.new_tab), text(cards.get(1), R.id.tab_item_title));
        // The card shows the very bitmap the tab holds as its thumbnail, not a copy.
        assertSame(tab(a).getThumbnail(), thumbnail(cards.get(1)));
        cards.get(0).performClick();
        idle();
        assertEquals(0, a.getCurBrowserIndex());
        // Switching also stores the new index under current_tab.
        assertEquals(0, prefs().getInt("current_tab", -1));
        assertTrue(tab(a).isVisible());
        assertFalse(manager(a).isVisible());

        // Adds tabs until there are ten; the eleventh is refused with a toast and the count stays
        // at 10.
        for (int i = 2; i < 10; i++) {
            newTab(a);
        }
        assertEquals(10, a.getBrowserFragmentList().size());
        newTab(a);
        assertEquals("tabs limit 10", ShadowToast.getTextOfLatestToast());
        assertEquals(10, a.getBrowserFragmentList().size());

        // Back here neither brings the manager up nor finishes the activity; the tab stays shown.
        a.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(manager(a).isVisible());
        assertTrue(tab(a).isVisible());
        assertFalse(a.isFinishing());
    }

    @Test
    public void closingTabsDeletesTheirRowsAndTheLastIsReplacedByAFreshTab() {
        MainActivity a = launch();
        // Five new tabs plus the first make six, indices 0 to 5, and the last one added is
        // current.
        for (int i = 0; i < 5; i++) {
            newTab(a);
        }
        // A copy, because the activity's own list shrinks as tabs close.
        List<BrowserFragment> tabs = new ArrayList<>(a.getBrowserFragmentList());

        // The remove button on the first card: its row goes, the active tab keeps its place.
        openManager(a);
        // Removing card 0 deletes its row. The active tab, tabs.get(5), moves from index 5 to 4,
        // and current_tab follows.
        remove(a, 0);
        assertNull(LitePal.find(Tab.class, tabs.get(0).getTabId()));
        assertSame(tabs.get(5), tab(a));
        assertEquals(4, prefs().getInt("current_tab", -1));

        // A swipe closes the active card; the last tab becomes the active one.
        swipe(a, cards(a).get(4));
        // Card 4 was the active tabs.get(5). After the swipe, tabs.get(4), now last, becomes
        // current and four cards remain.
        assertNull(LitePal.find(Tab.class, tabs.get(5).getTabId()));
        assertSame(tabs.get(4), tab(a));
        assertEquals(4, cards(a).size());

        // Cards after the active one close (the remove button, a swipe) and it stays active.
        cards(a).get(1).performClick();
        // Clicking card 1 makes tabs.get(2) current, since the cards now hold tabs 1 to 4, and
        // closes the manager, so it is opened again.
        idle();
        openManager(a);
        // Card 3 is tabs.get(4), after the active card. The swipe that follows on card 2 closes
        // tabs.get(3), and the current index stays 1.
        remove(a, 3);
        assertSame(tabs.get(2), tab(a));
        swipe(a, cards(a).get(2));
        assertSame(tabs.get(2), tab(a));
        assertEquals(1, prefs().getInt("current_tab", -1));

        // Removing the active last card marks the card before it.
        remove(a, 1);
        // Cards hold tabs 1 and 2, with tabs.get(2) active on card 1. Removing it makes
        // tabs.get(1), on card 0, current.
        assertSame(tabs.get(1), tab(a));
        assertTrue(isActive(cards(a).get(0)));

        // Closing the last tab leaves one fresh tab.
        BrowserFragment last = tab(a);
        // Removing the only card leaves a new home tab in its place, with a single row.
        remove(a, 0);
        assertEquals(1, a.getBrowserFragmentList().size());
        assertTrue(tab(a) != last && tab(a).isVisible() && tab(a).getIsHome());
        assertEquals(1, LitePal.findAll(Tab.class).size());

        // The trash clears every tab and leaves one new tab.
        newTab(a);
        openManager(a);
        // The trash clears all tabs. The one row left must belong to the new tab.
        manager(a).requireView().findViewById(R.id.tabs_trash).performClick();
        idle();
        assertEquals(1, a.getBrowserFragmentList().size());
        List<Tab> rows = LitePal.findAll(Tab.class);
        assertEquals(1, rows.size());
        assertEquals(tab(a).getTabId(), rows.get(0).getId());
        assertFalse(manager(a).isVisible());
        assertTrue(tab(a).isVisible());
    }

    @Test
    public void tabsAndCurrentIndexAreRestoredAndAViewIntentTabGoesFirst() {
        MainActivity a = launch();
        openShortcut(a, 0);
        renderPage(tab(a), "https://one.example/", "One");
        newTab(a);
        openShortcut(a, 1);
        renderPage(tab(a), "https://two.example/", "Two");

        // The added tab is current: it comes back current and loads its page; the other waits.
        MainActivity b = launch();
        // A fresh launch restores both tabs from their rows.
        List<BrowserFragment> tabs = b.getBrowserFragmentList();
        assertEquals(2, tabs.size());
        assertEquals("One", tabs.get(0).getPageTitle());
        assertEquals("https://one.example/", tabs.get(0).getUrl());
        // The tab that is not current is not loaded: title and URL come from its row, and it has
        // no AgentWeb yet.
        assertNull(tabs.get(0).getAgentWeb());
        assertEquals("Two", tabs.get(1).getPageTitle());
        // The current tab, index 1, loads its stored URL.
        assertEquals("https://two.example/", lastUrl(b));
        assertEquals(1, b.getCurBrowserIndex());

        // A launch with a link puts a new tab at index 0 and makes it current; the restored tabs
        // follow it.
        MainActivity c = launch("https://three.example/");
        tabs = c.getBrowserFragmentList();
        assertEquals(3, tabs.size());
        assertEquals("https://three.example/", shadowOf(webView(tabs.get(0))).getLastLoadedUrl());
        assertTrue(tab(c) == tabs.get(0) && tabs.get(0).isVisible() && !tabs.get(1).isVisible());
        assertEquals("One", tabs.get(1).getPageTitle());
    }

    @Test
    public void addShortcutChecksFieldsMakesUrlsOrSearchesStoresTheFaviconAndRefusesDuplicates() {
        MainActivity a = launch();
        List<Shortcut> shortcuts = a.getShortcuts();
        // The last shortcut is the add tile. Tapping it opens the form tagged lose.
        openShortcut(a, shortcuts.size() - 1);
        DialogFragment form = dialog(a, "lose");
        View confirm = form.requireDialog().findViewById(R.id.confirm);
        // Confirming with both fields empty sets both errors and adds nothing.
        confirm.performClick();
        idle();
        assertEquals(a.getString(R.string.name_required), layoutError(form, R.id.edt_name_layout));
        assertEquals(a.getString(R.string.url_required), layoutError(form, R.id.edt_url_layout));
        assertEquals(5, shortcuts.size());

        type(form, R.id.edt_site_name, "Example");
        type(form, R.id.edt_site_url, "example.com");
        confirm.performClick();
        idle();
        assertEquals(6, shortcuts.size());
        // The new entry takes index 4, before the add tile, which moves to index 5.
        Shortcut added = shortcuts.get(4);
        assertEquals("Example", added.getTitle());
        assertEquals("http://example.com", added.getUrl());
        assertNotNull(LitePal.where("url=?", "http://example.com").findFirst(Shortcut.class));
        assertTrue(shortcuts.get(5).getAddBtn());
        assertFalse(form.isAdded());

        // A hidden WebView loads the new URL. The icon it receives is stored as bytes in that
        // shortcut's row.
        WebView hidden = findWebView(a.findViewById(R.id.hidden_webview));
        assertEquals("http://example.com", shadowOf(hidden).getLastLoadedUrl());
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        shadowOf(hidden).getWebChromeClient().onReceivedIcon(hidden, icon);
        assertArrayEquals(Utils.Bitmap2Bytes(icon),
                LitePal.where("url=?", "http://example.com").findFirst(Shortcut.class).getIcon());

        // Words become a search with the chosen engine; a URL already there gives a toast.
        prefs().edit().putString("search_engine", "bing").commit();
        addShortcut(a, "Cats", "cute cats");
        assertEquals("https://www.bing.com/search?q=cute%20cats", shortcuts.get(5).getUrl());
        // youtube.com is a seeded shortcut, so this add is refused with a toast; the count stays 7
        // and the URL keeps one row.
        addShortcut(a, "Tube", "https://youtube.com");
        assertEquals(a.getString(R.string.shortcut_added), ShadowToast.getTextOfLatestToast());
        assertEquals(7, shortcuts.size());
        assertEquals(1, LitePal.where("url=?", "https://youtube.com").find(Shortcut.class).size());
    }

    @Test
    public void shortcutsAreEditedAndDeletedFromThePopupAndTheBadges() {
        MainActivity a = launch();
        List<Shortcut> shortcuts = a.getShortcuts();
        // Tile 0 is YouTube. The long press opens a popup with edit and delete.
        longPressTile(a, 0);
        popup().findViewById(R.id.edit_shortcut).performClick();
        idle();
        DialogFragment form = dialog(a, "lose");
        // The form is filled in with the shortcut's data. Only the name changes, so the row is
        // looked up by its unchanged URL.
        assertEquals("https://youtube.com", ((EditText) form.requireDialog().findViewById(R.id.edt_site_url))
                .getText().toString());
        type(form, R.id.edt_site_name, "YT");
        form.requireDialog().findViewById(R.id.confirm).performClick();
        idle();
        assertEquals("YT", LitePal.where("url=?", "https://youtube.com").findFirst(Shortcut.class).getTitle());
        assertEquals("YT", text(tiles(a).getChildAt(0), R.id.site_name));

        // Tile 1 is Facebook.
        longPressTile(a, 1);
        popup().findViewById(R.id.delete_shortcut).performClick();
        idle();
        assertNull(LitePal.where("url=?", "https://facebook.com").findFirst(Shortcut.class));
        assertEquals(4, shortcuts.size());

        // Tapping the home background shows a delete badge on the tiles.
        tab(a).requireView().findViewById(R.id.home_layout).performClick();
        idle();
        View badge = tiles(a).getChildAt(0).findViewById(R.id.delete_site);
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        idle();
        assertNull(LitePal.where("url=?", "https://youtube.com").findFirst(Shortcut.class));
        assertEquals(3, shortcuts.size());
        // After two deletions Twitter is first. The add tile, at position 2, has no badge.
        assertEquals("Twitter", text(tiles(a).getChildAt(0), R.id.site_name));
        assertEquals(View.GONE, tiles(a).getChildAt(2).findViewById(R.id.delete_site).getVisibility());

        // A second tap on the background hides the badges: tiles open again.
        tab(a).requireView().findViewById(R.id.home_layout).performClick();
        idle();
        openShortcut(a, 0);
        assertEquals("https://twitter.com", lastUrl(a));
    }

    @Test
    public void tappingAShortcutOpensIt() {
        MainActivity a = launch();
        // After seeding, index 2 is Twitter.
        openShortcut(a, 2);
        assertEquals("https://twitter.com", lastUrl(a));
        assertFalse(tab(a).getIsHome());

        // In a grid scrolled down, the tapped tile opens.
        for (int i = 0; i < 60; i++) {
            // Sixty rows are added through the controller, and the next launch reads them. The
            // grid becomes taller than the screen.
            new ShortcutController(a).add("Site " + i, "https://s" + i + ".example/", null);
        }
        MainActivity b = launch();
        GridView grid = tiles(b);
        // Scrolling to item 60 shifts child views away from adapter positions, so the tapped child
        // is found by subtracting the first visible position.
        grid.setSelection(60);
        layout(grid.getRootView());
        assertTrue(grid.getFirstVisiblePosition() > 0);
        grid.performItemClick(grid.getChildAt(60 - grid.getFirstVisiblePosition()), 60, 60);
        idle();
        // Checking position 60 tells the adapter position apart from the child index, which differ
        // once the grid has scrolled.
        assertEquals(b.getShortcuts().get(60).getUrl(), lastUrl(b));
    }

    @Test
    public void themeSheetStoresTheBackgroundAndEveryTabShowsIt() {
        MainActivity a = launch();
        newTab(a);
        // A new tab starts with the hills background.
        assertTrue(shows(tab(a), R.drawable.hills));
        Dialog sheet = dialog(a, "Theme Sheet").requireDialog();
        // Laying out the sheet's decor view makes the RecyclerView create its two theme rows.
        RecyclerView themes = layout(sheet.getWindow().getDecorView()).findViewById(R.id.theme_list);
        assertEquals(2, themes.getChildCount());
        themes.getChildAt(1).performClick();
        idle();
        // Picking the second theme stores 1 under theme, and every open tab, not only the current
        // one, switches to nature.
        assertEquals(1, prefs().getInt("theme", -1));
        for (BrowserFragment fragment : a.getBrowserFragmentList()) {
            assertTrue(shows(fragment, R.drawable.nature));
        }
    }

    @Test
    public void bottomMenuShowsBothGridsAndQuits() {
        MainActivity a = launch();
        GridView grid = menu(a);
        Dialog dialog = dialog(a, "dialog").requireDialog();
        // The main grid has ten items. Toolbox swaps in eight items and shows the back button;
        // back restores the ten.
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals(a.getString(R.string.toolbox), text(gridItem(dialog, TOOLBOX), R.id.bt_menu_txt));
        grid.performItemClick(gridItem(dialog, TOOLBOX), TOOLBOX, TOOLBOX);
        idle();
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(a.getString(R.string.share), text(gridItem(dialog, SHARE), R.id.bt_menu_txt));
        View back = dialog.findViewById(R.id.bt_menu_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        idle();
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals(View.GONE, back.getVisibility());

        dialog.findViewById(R.id.bt_menu_down).performClick();
        // The down button closes the dialog after a delay, which a second of idle covers.
        idle(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());

        menu(a, QUIT);
        // Quit finishes the activity.
        assertTrue(a.isFinishing());
    }

    // --- helpers ---

    private static Fragment manager(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("TAB_MANAGE_FRAGMENT");
    }

    private static void remove(MainActivity a, int card) {
        // Clicks the card's remove control. idle lets the removal and its row deletion finish.
        cards(a).get(card).findViewById(R.id.tab_item_remove_Linear).performClick();
        idle();
    }

    private static List<View> cards(MainActivity a) {
        // RecyclerView has child views only for laid-out, visible items, so a child index is a
        // card position only while all cards fit on screen.
        layout(a.getWindow().getDecorView());
        RecyclerView list = manager(a).requireView().findViewById(R.id.tab_list);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            cards.add(list.getChildAt(i));
        }
        return cards;
    }

    private static boolean isActive(View card) {
        // Two drawables loaded from the same resource share a constant state, so comparing states
        // tells whether the blue shape is set.
        return card.findViewById(R.id.tab_item_layout).getBackground().getConstantState()
                == card.getContext().getDrawable(R.drawable.shape_corner_blue).getConstantState();
    }

    private static boolean shows(BrowserFragment fragment, int drawable) {
        // Same constant-state test for the tab's background drawable.
        return fragment.requireView().findViewById(R.id.theme_background).getBackground().getConstantState()
                == fragment.requireContext().getDrawable(drawable).getConstantState();
    }

    private static Bitmap thumbnail(View card) {
        // The cast throws if the thumbnail is not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) card.findViewById(R.id.tab_item_thumbnail)).getDrawable()).getBitmap();
    }

    /** Drags the card to the right past the swipe threshold and lets the swipe settle. */
    private static void swipe(MainActivity a, View card) {
        // Events go to the list, not to the card, so the list's swipe handling receives them.
        RecyclerView list = (RecyclerView) card.getParent();
        float y = card.getTop() + card.getHeight() / 2f;
        float x = card.getLeft() + 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 60 px, 50 ms apart, carry the finger 600 px to the right.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_MOVE,
                    x + i * 60, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x + 600, y, 0));
        // Twenty rounds of 100 ms, each with a relayout, give two seconds for the swipe to finish
        // and the card to leave.
        for (int i = 0; i < 20; i++) {
            idle(Duration.ofMillis(100));
            layout(a.getWindow().getDecorView());
        }
    }

    private static GridView tiles(MainActivity a) {
        // Lays the window out first, so the grid has its child views.
        layout(a.getWindow().getDecorView());
        return tab(a).requireView().findViewById(R.id.sites_grid);
    }

    private static void longPressTile(MainActivity a, int position) {
        GridView grid = tiles(a);
        // Calls the long-click listener directly with the child at that position, which matches
        // the position only while the grid is not scrolled.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        idle();
    }

    private static DialogFragment dialog(MainActivity a, String tag) {
        DialogFragment fragment = fragment(a, tag);
        // Fails at once if the dialog is not showing.
        assertTrue(fragment.requireDialog().isShowing());
        return fragment;
    }

    private static void type(DialogFragment form, int id, String text) {
        ((EditText) form.requireDialog().findViewById(id)).setText(text);
    }

    private static String layoutError(DialogFragment form, int id) {
        CharSequence error = ((TextInputLayout) form.requireDialog().findViewById(id)).getError();
        // null when the field has no error.
        return error == null ? null : error.toString();
    }

    private static void addShortcut(MainActivity a, String name, String url) {
        // Opens the add tile, which is always last.
        openShortcut(a, a.getShortcuts().size() - 1);
        DialogFragment form = dialog(a, "lose");
        type(form, R.id.edt_site_name, name);
        type(form, R.id.edt_site_url, url);
        form.requireDialog().findViewById(R.id.confirm).performClick();
        idle();
    }

    private static WebView findWebView(View view) {
        // Depth-first search of the view tree. It returns the first WebView met, or null.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View gridItem(Dialog dialog, int position) {
        // Lays the dialog out so the grid has child views to return.
        layout(dialog.getWindow().getDecorView());
        return ((GridView) dialog.findViewById(R.id.bt_menu_grid)).getChildAt(position);
    }
}
