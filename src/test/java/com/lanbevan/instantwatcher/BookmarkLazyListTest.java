/*
 * Robolectric tests of the launcher's Bookmarks tab. Bookmarks are added from title pages or
 * written straight into the bookmark file with hashFile. The tests check that the tab lists them,
 * that ticked rows can be deleted and stay deleted, and that a row opens its title page. They also
 * check that a stored entry missing a key is skipped and that the settings and search keys work.
 * The helpers open the launcher on the tab and read rows through Jobs. The saved launcher lets a
 * test pause and resume it, which must rebuild the list.
 */
package com.lanbevan.instantwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanbevan.utils.hashFile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkLazyListTest {
    private ActivityController<StartTabMultiActivity> launcher;
    private String file;

    @Before
    public void site() throws Exception {
        Jobs.startSite();
        // The same file name the app's resource gives, so tests can read and write the stored
        // bookmarks directly.
        file = RuntimeEnvironment.getApplication().getString(R.string.bookmark_file);
    }

    private BookmarkLazyList openBookmarksTab() {
        launcher = Robolectric.buildActivity(StartTabMultiActivity.class).setup();
        // Tab 2 is the third one the launcher adds: Bookmarks.
        launcher.get().selectTab(2);
        // The tab's content is an activity of its own, reached through the launcher's current
        // activity.
        return (BookmarkLazyList) launcher.get().getCurrentActivity();
    }

    private static ListView rows(BookmarkLazyList bookmarks) {
        return (ListView) bookmarks.findViewById(android.R.id.list);
    }

    /**
     * A set, since the stored map gives no defined row order.
     */
    private static HashSet<String> titles(BookmarkLazyList bookmarks) {
        return new HashSet<String>(Jobs.titles(rows(bookmarks)));
    }

    /** The laid-out row of this title, as the user sees it. */
    private static View row(BookmarkLazyList bookmarks, String title) {
        // Idles the main looper so pending layout finishes; only laid-out children are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = rows(bookmarks);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching the title plus " |" keeps one title from matching a longer title that
            // starts with it.
            if (Jobs.text(list.getChildAt(i)).startsWith(title + " |")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not shown");
    }

    private static CheckBox tick(BookmarkLazyList bookmarks, String title) {
        CheckBox box = (CheckBox) row(bookmarks, title).findViewById(R.id.itemCheckBox);
        // performClick toggles the box as a tap would, running the row's click handling.
        box.performClick();
        return box;
    }

    /**
     * One stored bookmark as JSON with every key; the id also fills the box art and catalog URLs.
     */
    private static String bookmark(int id, String title) {
        return "{\"average_rating\":3.5,\"rt_score\":70,\"release_year\":2001,\"instant_available_from\":\"-\","
                + "\"extra_info\":\"\",\"tv\":false,\"plain_text_title\":\"" + title + "\",\"nyt_critics_pick\":false,"
                + "\"mpaa\":\"PG\",\"id\":" + id + ",\"hd\":false,\"tiny_box_art\":\"http://instantwatcher.com/images/box_art/"
                + id + ".png\",\"netflix_id\":\"http://api.netflix.com/catalog/titles/movies/700" + id + "\"}";
    }

    /**
     * Takes key/value pairs: ("101", json, "107", json) gives a map of two. It needs an even
     * number of arguments, or entries[i + 1] throws.
     */
    private void saveBookmarks(String... entries) {
        HashMap<String, String> hash = new HashMap<String, String>();
        for (int i = 0; i < entries.length; i += 2) {
            hash.put(entries[i], entries[i + 1]);
        }
        new hashFile().doSave(hash, file, RuntimeEnvironment.getApplication());
    }

    @Test
    public void bookmarksFromTitlePagesAreListedTickedOnesDeletedAndARowOpensItsPage() {
        for (String[] title : new String[][] {{"101", "Harbor Lights"}, {"107", "Paper Kites"}}) {
            Intent page = new Intent(RuntimeEnvironment.getApplication(), WebViewer.class)
                    .putExtra("plain_text_title", title[1]).putExtra("id", title[0]).putExtra("release_year", "2009")
                    .putExtra("average_rating", "4.1").putExtra("rt_score", "88").putExtra("mpaa", "PG").putExtra("tv", "false")
                    .putExtra("hd", "true").putExtra("nyt_critics_pick", "false").putExtra("extra_info", "")
                    .putExtra("available_from", "Available August 1, 2026").putExtra("tiny_box_art", "http://instantwatcher.com/images/box_art/" + title[0] + ".png")
                    .putExtra("netflix_id", "http://api.netflix.com/catalog/titles/movies/700" + title[0]);
            // Each title is bookmarked through its own page's menu, as a user would do it.
            shadowOf(Robolectric.buildActivity(WebViewer.class, page).setup().get()).clickMenuItem(R.id.bookmark);
        }
        BookmarkLazyList bookmarks = openBookmarksTab();
        assertEquals(new HashSet<String>(Arrays.asList("Harbor Lights", "Paper Kites")), titles(bookmarks));
        // The extras' year 2009, PG, rating 4.1, score 88 and hd true give this row text.
        assertEquals("Paper Kites | 2009  PG  NF:4.1  RT:88%   HD  **** | Available August 1, 2026", Jobs.text(row(bookmarks, "Paper Kites")));
        assertFalse(((CheckBox) row(bookmarks, "Paper Kites").findViewById(R.id.itemCheckBox)).isChecked());

        tick(bookmarks, "Harbor Lights");
        shadowOf(bookmarks).clickMenuItem(R.id.bookmark_del);
        assertEquals("Selected bookmarks deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(new HashSet<String>(Arrays.asList("Paper Kites")), titles(bookmarks));
        // The deletion also reaches the file: key 101 is gone.
        assertNull(new hashFile().doLoad(file, bookmarks).get("101"));

        // Only Paper Kites is left, so row 0 is its row.
        shadowOf(rows(bookmarks)).performItemClick(0);
        WebViewer page = Jobs.startNext(WebViewer.class);
        assertEquals("107", page.getIntent().getStringExtra("id"));
        assertEquals("Paper Kites", page.getTitle().toString());
        // Deleting from the title page itself; the launcher's pause and resume must then reload
        // the list from the file for it to be empty.
        shadowOf(page).clickMenuItem(R.id.bookmark_del);
        page.onBackPressed();
        launcher.pause().resume();
        assertTrue(titles(bookmarks).isEmpty());
    }

    @Test
    public void aTickSurvivesTheRebuildAndDeleteWithNoTickChangesNothing() {
        saveBookmarks("101", bookmark(101, "Harbor Lights"), "107", bookmark(107, "Paper Kites"));
        BookmarkLazyList bookmarks = openBookmarksTab();
        // With nothing ticked, delete only warns, and the file still holds both entries.
        shadowOf(bookmarks).clickMenuItem(R.id.bookmark_del);
        assertEquals("No bookmarks selected", ShadowToast.getTextOfLatestToast());
        assertEquals(2, new hashFile().doLoad(file, bookmarks).size());

        tick(bookmarks, "Paper Kites");
        // Pause and resume rebuild the rows, and the tick must survive that.
        launcher.pause().resume();
        ListView list = rows(bookmarks);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Building each row afresh with no convertView covers rows that are not laid out; only
            // Paper Kites may be checked.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(Jobs.text(row).startsWith("Paper Kites"), ((CheckBox) row.findViewById(R.id.itemCheckBox)).isChecked());
        }
    }

    @Test
    public void anEntryThatLacksAKeyIsSkippedAndTheOthersShow() {
        saveBookmarks("101", bookmark(101, "Harbor Lights"), "107", bookmark(107, "Paper Kites"),
                "103", bookmark(103, "Salt & Pepper Nights").replace("\"mpaa\":\"PG\",", ""));
        assertEquals(new HashSet<String>(Arrays.asList("Harbor Lights", "Paper Kites")), titles(openBookmarksTab()));
    }

    @Test
    public void settingsOpenThePreferencesAndTheSearchKeyTheSearchTab() {
        BookmarkLazyList bookmarks = openBookmarksTab();
        shadowOf(bookmarks).clickMenuItem(R.id.settings);
        assertEquals(IwPreferences.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The search key returns false and switches the launcher to tab 4, Search.
        assertFalse(bookmarks.onSearchRequested());
        assertEquals(4, launcher.get().getTabHost().getCurrentTab());
    }
}
