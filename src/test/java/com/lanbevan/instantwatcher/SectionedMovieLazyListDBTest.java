/*
 * Robolectric tests of the sectioned genre list. Before each test the site is started, row 0 of
 * tab 1 is opened (its title shows Action & Adventure), and the test waits until the list's
 * adapter has rows. Rows mix section headers with titles, and shown gives each row's first text so
 * both can be checked in order. Order and filtering come from the default shared preferences and
 * are applied when the activity receives a result, whether that result is called directly or sent
 * back from the settings screen.
 */
package com.lanbevan.instantwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.ArrayList;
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
public class SectionedMovieLazyListDBTest {
    private SectionedMovieLazyListDB genre;

    @Before
    public void openActionAndAdventure() throws Exception {
        Jobs.startSite();
        genre = Jobs.openFromTab(SectionedMovieLazyListDB.class, 1, 0);
        // Waiting for a non-null adapter that has rows keeps the tests from reading the list
        // before it is filled.
        Jobs.waitFor(() -> rows().getAdapter() != null && rows().getAdapter().getCount() > 0);
    }

    private ListView rows() {
        return (ListView) genre.findViewById(R.id.section_list_view);
    }

    /** Each row's first text: a header's section, or an item's title. */
    private List<String> shown() {
        return Jobs.titles(rows());
    }

    @Test
    public void aGenresRowShowsItsTitlesUnderReleaseYearHeaders() {
        assertEquals("Action & Adventure (descending order)", genre.getTitle().toString());
        // By default the headers are release years in descending order, with each year's titles
        // under it.
        assertEquals(Arrays.asList("2016 (release year)", "After the Rain", "2012 (release year)", "Northern Static",
                "2009 (release year)", "Harbor Lights", "Iron Lantern", "2006 (release year)", "Hidden Compass"), shown());
        // Row 1's date uses "MMMM d", with no year, unlike the dates in the search tab's rows.
        assertEquals("After the Rain | 2016  PG-13  NF:3.8  RT:84%   HD  **** | NEW: Available " + Jobs.daysAgo(6, "MMMM d"),
                Jobs.rows(rows()).get(1));
    }

    @Test
    public void theHeadersFollowTheOrderField() {
        PreferenceManager.getDefaultSharedPreferences(genre).edit().putString(IwPreferences.PREF_ORDER_BY, "available_from").commit();
        // Calling onActivityResult directly with RESULT_OK makes the activity reload using the
        // order just written to the preferences.
        genre.onActivityResult(1, Activity.RESULT_OK, null);
        List<String> expected = new ArrayList<String>();
        String[] titles = {"Harbor Lights", "After the Rain", "Iron Lantern", "Northern Static", "Hidden Compass"};
        // Ages in days for each title; a "MMMM yyyy (available from)" header is added only the
        // first time its month appears, so titles 5 and 6 days old share one header when both fall
        // in the same month, without the test fixing month boundaries.
        int[] days = {5, 6, 15, 60, 120};
        for (int i = 0; i < titles.length; i++) {
            String header = Jobs.daysAgo(days[i], "MMMM yyyy") + " (available from)";
            if (!expected.contains(header)) {
                expected.add(header);
            }
            expected.add(titles[i]);
        }
        assertEquals(expected, shown());

        // Ordering by title with PREF_ORDER true gives first-letter headers in ascending order,
        // and the window title changes to match.
        PreferenceManager.getDefaultSharedPreferences(genre).edit().putString(IwPreferences.PREF_ORDER_BY, "title")
                .putBoolean(IwPreferences.PREF_ORDER, true).commit();
        genre.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("A", "After the Rain", "H", "Harbor Lights", "Hidden Compass", "I", "Iron Lantern",
                "N", "Northern Static"), shown());
        assertEquals("Action & Adventure (ascending order)", genre.getTitle().toString());
    }

    @Test
    public void aTapOnARowOpensItsTitlePageAndOnAHeaderNothing() {
        // Row 0 is a header, so tapping it starts nothing.
        shadowOf(rows()).performItemClick(0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Row 3 is Northern Static; every field reaches the page intent as a string, including the
        // flags "true" and "false".
        shadowOf(rows()).performItemClick(3);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewer.class.getName(), page.getComponent().getClassName());
        assertEquals("Northern Static", page.getStringExtra("plain_text_title"));
        assertEquals("108", page.getStringExtra("id"));
        assertEquals("2012", page.getStringExtra("release_year"));
        assertEquals("2.2", page.getStringExtra("average_rating"));
        assertEquals("20", page.getStringExtra("rt_score"));
        assertEquals("true", page.getStringExtra("hd"));
        assertEquals("false", page.getStringExtra("tv"));
        assertEquals("http://api.netflix.com/catalog/titles/movies/70000108", page.getStringExtra("netflix_id"));
        assertEquals("http://instantwatcher.com/images/box_art/108.png", page.getStringExtra("tiny_box_art"));
    }

    @Test
    public void aFailedDownloadIsMadeAgainAndATitleLackingKeysTakesNoneOfTheTitleBefore() throws Exception {
        Jobs.openGenre(SectionedMovieLazyListDB.class, "999");
        Dialog failed = ShadowDialog.getLatestDialog();
        // Opening the failing genre again shows a dialog other than the first, so the failed
        // download is tried again.
        Jobs.openGenre(SectionedMovieLazyListDB.class, "999");
        assertNotSame(failed, ShadowDialog.getLatestDialog());

        genre = Jobs.openGenre(SectionedMovieLazyListDB.class, "77");
        // Row 3 has no RT score and no HD mark, so its missing keys took nothing from the title
        // before it.
        assertEquals("Lost Signal | 2005  PG-13  NF:3.0  ***", Jobs.rows(rows()).get(3));
    }

    @Test
    public void leavingBeforeTheListLoadsClosesItsDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SectionedMovieLazyListDB.class)
                .putExtra("genre", "Comedies").putExtra("genreID", "6548").putExtra("path", "genres");
        // The activity is only created, never resumed; destroying it while the list is loading
        // must close the progress dialog.
        ActivityController<SectionedMovieLazyListDB> controller = Robolectric.buildActivity(SectionedMovieLazyListDB.class, intent).create();
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.destroy();
        assertFalse(progress.isShowing());
    }

    @Test
    public void settingsReloadTheGenreInTheirOrderAndHomeFinishes() {
        shadowOf(genre).clickMenuItem(R.id.settings);
        Intent settingsIntent = shadowOf(genre).getNextStartedActivity();
        // The settings intent carries the list's path, "genres".
        assertEquals("genres", settingsIntent.getStringExtra("path"));
        IwPreferences settings = Robolectric.buildActivity(IwPreferences.class, settingsIntent).setup().get();
        ((ListPreference) settings.findPreference(IwPreferences.PREF_ORDER_BY)).setValue("title");
        ((CheckBoxPreference) settings.findPreference(IwPreferences.PREF_ORDER)).setChecked(true);
        ((CheckBoxPreference) settings.findPreference(IwPreferences.PREF_NYT)).setChecked(true);
        // The settings screen's result code is passed back with the settings intent; with the NYT
        // filter on, only Harbor Lights remains, and the title gains "(Filtered)".
        shadowOf(genre).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        assertEquals(Arrays.asList("H", "Harbor Lights"), shown());
        assertEquals("Action & Adventure (Filtered) (ascending order)", genre.getTitle().toString());

        shadowOf(genre).clickMenuItem(R.id.home);
        // The home menu item finishes the genre activity.
        assertTrue(genre.isFinishing());
    }
}
