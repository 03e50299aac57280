/*
 * Robolectric tests of three feed activities: ListsActivity, GenresActivity and MovieLazyList.
 * Each is given a "genre" name and must list that feed's titles in order and take the name as its
 * title. A name without a feed falls back to the list in POPULAR_NEW, and titles lacking a score
 * still show. Leaving before the download ends must close the progress dialog. A MovieLazyList row
 * opens the title's page with the app's UDID in the URL.
 */
package com.lanbevan.instantwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedListsTest {
    /**
     * Expected row order for "Highest Rated".
     */
    private static final List<String> HIGHEST_RATED = Arrays.asList("Winter Ledger", "Paper Kites", "Quiet Engines",
            "Falling Upward", "Harbor Lights", "Glass Harbor");
    /**
     * Expected row order for a name that has no feed of its own.
     */
    private static final List<String> POPULAR_NEW = Arrays.asList("Harbor Lights", "Quiet Engines", "Glass Harbor",
            "Salt & Pepper Nights", "After the Rain");

    @Before
    public void site() throws Exception {
        Jobs.startSite();
    }

    /** Starts the feed activity with that name and gives the titles of its rows once they show. */
    private static List<String> feed(Class<? extends ListActivity> type, String name, List<String> expected) throws Exception {
        // Every call passes the same genreID, so the differing results come from the name alone.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("genre", name).putExtra("genreID", "7");
        ListActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        ListView list = activity.getListView();
        // Waits for the exact expected count so the list compared is complete; Jobs.waitFor fails
        // after ten seconds.
        Jobs.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == expected.size());
        assertEquals(name, activity.getTitle().toString());
        return Jobs.titles(list);
    }

    @Test
    public void eachFeedActivityListsTheFeedOfItsName() throws Exception {
        assertEquals(HIGHEST_RATED, feed(ListsActivity.class, "Highest Rated", HIGHEST_RATED));
        assertEquals(HIGHEST_RATED, feed(GenresActivity.class, "Highest Rated", HIGHEST_RATED));
        assertEquals(HIGHEST_RATED, feed(MovieLazyList.class, "Highest Rated", HIGHEST_RATED));
    }

    @Test
    public void aNameWithNoFeedOfItsOwnFallsBackToPopularNew() throws Exception {
        assertEquals(POPULAR_NEW, feed(ListsActivity.class, "Westerns", POPULAR_NEW));
        assertEquals(POPULAR_NEW, feed(GenresActivity.class, "Westerns", POPULAR_NEW));
        assertEquals(POPULAR_NEW, feed(MovieLazyList.class, "Westerns", POPULAR_NEW));
    }

    @Test
    public void aTitleWithNoScoreIsListedWithTheRest() throws Exception {
        List<String> fresh = Arrays.asList("After the Rain", "Echo Ridge", "Quiet Engines", "Harbor Lights",
                "Salt & Pepper Nights", "Iron Lantern", "Copper Valley");
        assertEquals(fresh, feed(ListsActivity.class, "New", fresh));
        assertEquals(fresh, feed(GenresActivity.class, "New", fresh));
        assertEquals(fresh, feed(MovieLazyList.class, "New", fresh));
    }

    @Test
    public void leavingBeforeTheFeedLoadsClosesItsDialog() {
        for (Class<? extends ListActivity> type : Arrays.asList(ListsActivity.class, GenresActivity.class, MovieLazyList.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("genre", "Popular");
            // Only created, not started, so the download is still running; the latest dialog is
            // the one create showed.
            ActivityController<? extends ListActivity> controller = Robolectric.buildActivity(type, intent).create();
            Dialog progress = ShadowDialog.getLatestDialog();
            controller.destroy();
            // The message names the class whose dialog stayed open.
            assertFalse(type.getName(), progress.isShowing());
        }
    }

    @Test
    public void aMovieLazyListRowOpensThatTitlesPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieLazyList.class).putExtra("genre", "Highest Rated");
        MovieLazyList list = Robolectric.buildActivity(MovieLazyList.class, intent).setup().get();
        Jobs.waitFor(() -> list.getListView().getAdapter() != null && list.getListView().getAdapter().getCount() > 0);
        // Row 1 is Paper Kites, the second title of HIGHEST_RATED, whose page id is 107.
        shadowOf(list.getListView()).performItemClick(1);
        WebViewer page = Jobs.startNext(WebViewer.class);
        // The page URL carries the application's UDID as a query parameter.
        String udid = ((IwApplication) RuntimeEnvironment.getApplication()).getUDID();
        assertEquals("https://instantwatcher.com/iphone/titles/107?udid=" + udid,
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Paper Kites", page.getTitle().toString());
    }
}
