/*
 * Drives the bookmark and history flows of MainActivity through its UI and checks both the LitePal
 * tables and the lists on screen. Rows are written straight into the database with chosen creation
 * times before the bookmarks and history screen is opened from the menu. page reaches each pager
 * page, list lays it out so the RecyclerView binds its rows, and row looks a bound row up by
 * adapter position. Deletions go through confirm, which taps the positive button of the latest
 * alert dialog. Backup is checked by comparing id, title, URL and time strings before and after
 * restore.
 */
package com.fendanex.godzilla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fendanex.godzilla.fragments.BookmarkFragment;
import com.fendanex.godzilla.fragments.BookmarkHistoryFragment;
import com.fendanex.godzilla.fragments.HistoryFragment;
import com.fendanex.godzilla.models.Bookmark;
import com.fendanex.godzilla.models.History;
import com.fendanex.godzilla.models.InputHistory;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Bookmark a page, the bookmarks and history screen, edit, delete, clear data, backup. */
public class BookmarksHistoryTest extends AppTestCase {

    /**
     * One day in milliseconds: 24 x 3600 x 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void menuBookmarksThePageWithItsIconOnceAndNeverABlankPage() {
        // The first launch shows the home page and no web page, so the menu's bookmark item adds
        // no row.
        menu(launch(), BOOKMARK);
        assertTrue(LitePal.findAll(Bookmark.class).isEmpty());

        MainActivity activity = launch("https://example.com/a");
        // The favicon is put on the shadow before rendering, so the bookmark can store it as icon
        // bytes.
        shadowOf(webView(tab(activity))).setFavicon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        renderPage(tab(activity), "https://example.com/a", "Page A");
        menu(activity, BOOKMARK);
        assertEquals(activity.getString(R.string.add_bookmark_success), ShadowToast.getTextOfLatestToast());
        List<Bookmark> rows = LitePal.findAll(Bookmark.class);
        assertEquals(1, rows.size());
        assertEquals("Page A", rows.get(0).getTitle());
        assertEquals("https://example.com/a", rows.get(0).getUrl());
        assertTrue(rows.get(0).getIcon().length > 0);

        // A second bookmark of the same URL only shows the "already exists" toast, and the table
        // keeps one row.
        menu(activity, BOOKMARK);
        assertEquals(activity.getString(R.string.bookmark_existed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LitePal.findAll(Bookmark.class).size());
    }

    @Test
    public void screenListsHistoryByDayAndBookmarksNewestFirstAndOpensATappedRow() {
        MainActivity activity = launch();
        menu(activity, BOOKMARKS_HISTORY);
        // The history page is 0 and the bookmarks page is 1. Both show their empty state while the
        // tables are empty.
        assertEmpty(page(activity, 0), R.string.no_browsing_history);
        assertEmpty(page(activity, 1), R.string.no_bookmark);
        // Back closes the screen, so screen() finds no fragment, and the pages hosted by its pager
        // go with it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(screen(activity));
        // Its pages went with it.
        for (Fragment left : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(left instanceof HistoryFragment || left instanceof BookmarkFragment);
        }

        // Noon keeps "now - 1000" on the same day. Just after midnight, a second earlier would be
        // yesterday and would split the day group.
        long now = noon();
        save(new History(), "Old", "https://example.com/old", now - DAY);
        save(new History(), "Mid", "https://example.com/mid", now - 1000);
        save(new History(), "New", "https://example.com/new", now);
        save(new Bookmark(), "B1", "https://example.com/b1", now - DAY);
        save(new Bookmark(), "B2", "https://example.com/b2", now);
        menu(activity, BOOKMARKS_HISTORY);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // History is grouped by day, newest day first and newest entry first within it, with a
        // header row holding the date: [today, New, Mid, yesterday, Old]. Row 2 is therefore
        // "Mid".
        assertEquals(List.of(day.format(new Date(now)), "New", "Mid", day.format(new Date(now - DAY)), "Old"),
                rowTexts(list(page(activity, 0))));
        assertEquals(List.of("B2", "B1"), rowTexts(list(page(activity, 1))));

        // Tapping an entry loads its URL in the current tab and closes the screen.
        row(list(page(activity, 0)), 2).performClick();
        idle();
        assertEquals("https://example.com/mid", lastUrl(activity));
        assertNull(screen(activity));

        menu(activity, BOOKMARKS_HISTORY);
        ((TabLayout) screen(activity).requireView().findViewById(R.id.bookmark_tab)).getTabAt(1).view.performClick();
        idle();
        // Bookmarks are newest first, [B2, B1], so row 1 is B1. The tab tap above made page 1 the
        // shown page.
        row(list(page(activity, 1)), 1).performClick();
        idle();
        assertEquals("https://example.com/b1", lastUrl(activity));
        assertNull(screen(activity));
    }

    @Test
    public void editBookmarkNeedsBothFieldsAndSavesAGoodEdit() {
        MainActivity activity = launch();
        save(new Bookmark(), "Old name", "https://example.com/old", System.currentTimeMillis());
        menu(activity, BOOKMARKS_HISTORY);
        RecyclerView list = list(page(activity, 1));
        // A long press turns on the editing mode, in which each row shows its edit button.
        row(list, 0).performLongClick();
        idle();
        row(list, 0).findViewById(R.id.bookmark_edit).performClick();
        idle();
        DialogFragment edit = fragment(activity, "edit_bookmark_fragment");
        View view = edit.requireView();
        ((TextView) view.findViewById(R.id.edt_site_name)).setText("");
        ((TextView) view.findViewById(R.id.edt_site_url)).setText("");
        // With both fields empty, each layout shows its own error, the stored row keeps its old
        // title, and the dialog stays open.
        view.findViewById(R.id.confirm).performClick();
        idle();
        assertEquals(activity.getString(R.string.name_required),
                ((TextInputLayout) view.findViewById(R.id.edt_name_layout)).getError().toString());
        assertEquals(activity.getString(R.string.url_required),
                ((TextInputLayout) view.findViewById(R.id.edt_url_layout)).getError().toString());
        assertEquals("Old name", LitePal.findAll(Bookmark.class).get(0).getTitle());
        assertTrue(edit.isAdded());

        ((TextView) view.findViewById(R.id.edt_site_name)).setText("New name");
        ((TextView) view.findViewById(R.id.edt_site_url)).setText("example.org/new");
        view.findViewById(R.id.confirm).performClick();
        idle();
        List<Bookmark> rows = LitePal.findAll(Bookmark.class);
        assertEquals(1, rows.size());
        assertEquals("New name", rows.get(0).getTitle());
        assertEquals("http://example.org/new", rows.get(0).getUrl());
        assertFalse(edit.isAdded());
    }

    @Test
    public void deleteOnlyTheCheckedRowsCountedInTheToolbarOrAllAfterConfirm() {
        MainActivity activity = launch();
        long now = System.currentTimeMillis();
        save(new History(), "H1", "https://example.com/h1", now - DAY);
        save(new History(), "H2", "https://example.com/h2", now);
        // B1 to B3 are created at now+1 to now+3, so the list shows B3, B2, B1.
        for (int i = 1; i <= 3; i++) {
            save(new Bookmark(), "B" + i, "https://example.com/b" + i, now + i);
        }
        menu(activity, BOOKMARKS_HISTORY);
        View screenView = screen(activity).requireView();
        TextView title = screenView.findViewById(R.id.common_toolbar_title);

        RecyclerView history = list(page(activity, 0));
        // The history rows are [today, H2, yesterday, H1]. The long press on H2 only turns on
        // selection and checks nothing, so checking row 3 (H1) gives a count of 1.
        row(history, 1).performLongClick();
        idle();
        row(history, 3).findViewById(R.id.checkbox).performClick();
        assertEquals(activity.getString(R.string.selected_num, 1), title.getText().toString());
        // With one row checked, the round button deletes just that row once confirmed. Only H2
        // stays, under its day header.
        page(activity, 0).findViewById(R.id.circleBtn).performClick();
        confirm();
        assertEquals(List.of("H2"), titles(LitePal.findAll(History.class)));
        assertEquals(List.of(new SimpleDateFormat("yyyy-MM-dd").format(new Date(now)), "H2"), rowTexts(history));
        // After the deletion, selection mode ends and the toolbar title is empty again.
        assertEquals("", title.getText().toString());
        // With nothing checked, the same button deletes the whole history once confirmed.
        page(activity, 0).findViewById(R.id.circleBtn).performClick();
        confirm();
        assertTrue(LitePal.findAll(History.class).isEmpty());
        assertEmpty(page(activity, 0), R.string.no_browsing_history);

        RecyclerView bookmarks = list(page(activity, 1));
        // A long press with nothing checked shows "none selected", and the back icon turns into a
        // close icon.
        row(bookmarks, 0).performLongClick();
        idle();
        assertEquals(activity.getString(R.string.selected_none), title.getText().toString());
        assertEquals(R.drawable.close, drawableRes(screenView, R.id.common_img_back));
        // In selection mode, back only leaves the mode. The checkboxes hide, the arrow returns and
        // the screen stays open.
        screenView.findViewById(R.id.common_topbar_back).performClick();
        idle();
        assertEquals(View.GONE, row(bookmarks, 0).findViewById(R.id.checkbox).getVisibility());
        assertEquals("", title.getText().toString());
        assertEquals(R.drawable.ic_left_arrow, drawableRes(screenView, R.id.common_img_back));
        assertNotNull(screen(activity));

        row(bookmarks, 1).performLongClick();
        idle();
        // Rows 0 and 2 are B3 and B1. Deleting them leaves only B2, both in the table and on
        // screen.
        row(bookmarks, 0).findViewById(R.id.checkbox).performClick();
        row(bookmarks, 2).findViewById(R.id.checkbox).performClick();
        assertEquals(activity.getString(R.string.selected_num, 2), title.getText().toString());
        page(activity, 1).findViewById(R.id.delete_bookmark).performClick();
        confirm();
        assertEquals(List.of("B2"), titles(LitePal.findAll(Bookmark.class)));
        assertEquals(List.of("B2"), rowTexts(bookmarks));
    }

    @Test
    public void clearDataNeedsACheckAndClearsHistoryInputHistoryAndCookies() {
        MainActivity activity = launch();
        save(new History(), "H", "https://example.com/h", System.currentTimeMillis());
        save(new InputHistory(), "typed", "https://example.com/typed", System.currentTimeMillis());
        save(new Bookmark(), "B", "https://example.com/b", System.currentTimeMillis());
        CookieManager.getInstance().setCookie("https://example.com", "k=v");
        View view = settingsRow(activity, R.id.clear_data_layout, "clear_data_fragment");

        // Nothing is checked, so nothing is cleared and a toast asks for a choice.
        view.findViewById(R.id.clear_history).performClick();
        assertEquals(activity.getString(R.string.you_need_check_one_item), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LitePal.findAll(History.class).size());

        view.findViewById(R.id.checkbox_clear_history).performClick();
        view.findViewById(R.id.checkbox_clear_cookies).performClick();
        view.findViewById(R.id.checkbox_clear_cache).performClick();
        // The history box clears the typed input history as well, and bookmarks are not touched by
        // any box.
        view.findViewById(R.id.clear_history).performClick();
        assertEquals(activity.getString(R.string.clear_history_success), ShadowToast.getTextOfLatestToast());
        assertTrue(LitePal.findAll(History.class).isEmpty());
        assertTrue(LitePal.findAll(InputHistory.class).isEmpty());
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
        assertEquals(1, LitePal.findAll(Bookmark.class).size());
    }

    @Test
    public void backupRestoresTheSameRowsIntoAnEmptiedDatabaseAndBackCloses() {
        MainActivity activity = launch();
        long now = System.currentTimeMillis();
        Bookmark withIcon = new Bookmark();
        // An icon is set so the test can check that binary columns survive the round trip byte for
        // byte.
        withIcon.setIcon(new byte[]{1, 2, 3});
        save(withIcon, "B1", "https://example.com/b1", now - DAY);
        save(new Bookmark(), "B2", "https://example.com/b2", now);
        save(new History(), "H1", "https://example.com/h1", now - 5);
        save(new History(), "H2", "https://example.com/h2", now);
        // The snapshots include ids and times, so the restore must bring back the same ids and
        // timestamps, not only the same titles.
        List<String> bookmarks = bookmarkRows();
        List<String> history = historyRows();
        View view = settingsRow(activity, R.id.backup_layout, "backup_fragment");

        view.findViewById(R.id.backup_save_layout).performClick();
        // The toast's two counts are both 2, for the two bookmarks and the two history rows
        // written above.
        assertEquals(activity.getString(R.string.backup_success, 2, 2), ShadowToast.getTextOfLatestToast());
        // The tables are emptied straight through LitePal, which stands for lost data before the
        // restore.
        LitePal.deleteAll(Bookmark.class);
        LitePal.deleteAll(History.class);
        view.findViewById(R.id.backup_restore_layout).performClick();
        assertEquals(activity.getString(R.string.restore_success, 2, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(bookmarks, bookmarkRows());
        assertEquals(history, historyRows());
        assertArrayEquals(new byte[]{1, 2, 3}, LitePal.where("title=?", "B1").findFirst(Bookmark.class).getIcon());

        // Back closes the backup screen itself and removes its fragment.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("backup_fragment"));
    }

    /** Today at 12:00, so that a second before is still today. */
    private static long noon() {
        Calendar calendar = Calendar.getInstance();
        // Only the hour is set. Minutes and seconds stay as they are, which still puts the time
        // between 12:00 and 13:00, well away from midnight in either direction.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        return calendar.getTimeInMillis();
    }

    /** Opens settings from the menu, then the settings row; returns the opened screen's view. */
    private static View settingsRow(MainActivity activity, int rowId, String tag) {
        settings(activity).findViewById(rowId).performClick();
        idle();
        return fragment(activity, tag).requireView();
    }

    private static BookmarkHistoryFragment screen(MainActivity activity) {
        // Null once the screen has closed, which the tests check with assertNull.
        return (BookmarkHistoryFragment) activity.getSupportFragmentManager().findFragmentByTag("history_bookmark");
    }

    /** The screen's page, as its pager adapter serves it: 0 history, 1 bookmarks. */
    private static View page(MainActivity activity, int index) {
        ViewPager pager = screen(activity).requireView().findViewById(R.id.bookmark_viewpager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).requireView();
    }

    private static RecyclerView list(View page) {
        // Laid out at full screen size so the RecyclerView binds the rows that row() looks up.
        return (RecyclerView) layout(page.findViewById(R.id.bookmark_list));
    }

    private static View row(RecyclerView list, int position) {
        // Only rows that were laid out have a holder. A position beyond the screen gives null and
        // fails here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of every row: the day of a title row, the title of an entry. */
    private static List<String> rowTexts(RecyclerView list) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView text = row.findViewById(R.id.section_title);
            // Day header rows have a section_title view and entry rows do not, so an entry falls
            // back to its bookmark_title.
            texts.add((text != null ? text : (TextView) row.findViewById(R.id.bookmark_title)).getText().toString());
        }
        return texts;
    }

    private static void assertEmpty(View page, int text) {
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_item_layout).getVisibility());
        assertEquals(page.getContext().getString(text), text(page, R.id.empty_txt));
    }

    private static void confirm() {
        // The first idle shows the dialog that the tap asked for. The second runs the deletion and
        // refreshes the list.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void save(LitePalSupport row, String title, String url, long time) {
        // Any row that is neither a Bookmark nor a History is cast to InputHistory, so only those
        // three types may be passed.
        if (row instanceof Bookmark) {
            ((Bookmark) row).setTitle(title);
            ((Bookmark) row).setUrl(url);
            ((Bookmark) row).setCreatedAt(new Date(time));
        } else if (row instanceof History) {
            ((History) row).setTitle(title);
            ((History) row).setUrl(url);
            ((History) row).setCreatedAt(new Date(time));
        } else {
            ((InputHistory) row).setTitle(title);
            ((InputHistory) row).setUrl(url);
            ((InputHistory) row).setCreatedAt(new Date(time));
        }
        // save inserts the row and gives it its id.
        row.save();
    }

    private static List<String> titles(List<?> rows) {
        List<String> titles = new ArrayList<>();
        for (Object row : rows) {
            // Any row that is not a Bookmark is read as a History.
            titles.add(row instanceof Bookmark ? ((Bookmark) row).getTitle() : ((History) row).getTitle());
        }
        return titles;
    }

    private static List<String> bookmarkRows() {
        List<String> rows = new ArrayList<>();
        for (Bookmark b : LitePal.findAll(Bookmark.class)) {
            // One string per row in findAll order. The restore must therefore also keep the order
            // in which LitePal returns rows.
            rows.add(b.getId() + " " + b.getTitle() + " " + b.getUrl() + " " + b.getCreatedAt().getTime());
        }
        return rows;
    }

    private static List<String> historyRows() {
        List<String> rows = new ArrayList<>();
        for (History h : LitePal.findAll(History.class)) {
            rows.add(h.getId() + " " + h.getTitle() + " " + h.getUrl() + " " + h.getCreatedAt().getTime());
        }
        return rows;
    }
}
