/*
 * Robolectric tests of MovieLazyListDB, opened from row 0 of the launcher's Lists tab, the New
 * list. They check that the download is stored in the movie table through MovieDBAdapter and shown
 * from it. They also check that each IwPreferences setting filters or orders the rows and is named
 * in the title, and that clearing the filters resets them. A failed download is retried on the
 * next open, and a title missing keys borrows nothing from the one before it. After Home, a second
 * open reads the table without downloading. reloadWith clears every setting but one, then
 * re-queries the list.
 */
package com.lanbevan.instantwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MovieLazyListDBTest {
    private MovieLazyListDB list;
    private ListView rows;

    @Before
    public void openNew() throws Exception {
        Jobs.startSite();
        // Lists tab, first row; the title check below shows it is New.
        list = Jobs.openFromTab(MovieLazyListDB.class, 0, 0);
        rows = (ListView) list.findViewById(android.R.id.list);
        Jobs.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
    }

    private List<String> titles() {
        return Jobs.titles(rows);
    }

    @Test
    public void theNewListIsDownloadedIntoTheTableAndShownFromIt() throws Exception {
        assertEquals("New (by release year, descending)", list.getTitle().toString());
        List<String> shown = Jobs.rows(rows);
        assertEquals(7, shown.size());
        // The date is computed from today, six days back, so the expected text holds on any day.
        assertEquals("After the Rain | 2016  PG-13  NF:3.8  RT:84%   HD  **** | NEW: Available "
                + Jobs.daysAgo(6, "MMMM d, yyyy"), shown.get(0));
        // Copper Valley has no RT score: -1 in the table, no RT part in its row.
        assertTrue(shown.contains("Copper Valley | 2015  TV-PG  NF:3.6  **** | " + shown.get(2).split(" \\| ")[2]));
        // The box art: the placeholder, then the site's art once the loader has it.
        ImageView icon = (ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.icon);
        // DisplayImage first shows the placeholder; the wait ends once the loader's post has
        // replaced it with a bitmap whose top-left pixel has this value.
        Jobs.waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0) == 0xFFB71C1C);
        // Opens the table directly to check what the download stored.
        MovieDBAdapter table = new MovieDBAdapter(list);
        table.open();
        Cursor cursor = table.getSomeMovieItemsCursor("movie_id=106", null);
        cursor.moveToFirst();
        // The stored row of id 106 keeps -1 as its RT score.
        assertEquals(-1, cursor.getInt(cursor.getColumnIndex(MovieDBAdapter.RT_SCORE)));
        cursor.close();
        table.close();
    }

    @Test
    public void settingsFilterAndOrderTheListAndClearFiltersResetsThem() {
        shadowOf(list).clickMenuItem(R.id.settings);
        // The settings intent carries "lists", the path the Lists tab gave this list.
        Intent settingsIntent = shadowOf(list).getNextStartedActivity();
        assertEquals("lists", settingsIntent.getStringExtra("path"));
        IwPreferences settings = Robolectric.buildActivity(IwPreferences.class, settingsIntent).setup().get();
        ListPreference rating = (ListPreference) settings.findPreference(IwPreferences.PREF_NF_RATING);
        // The preference title shows its current value, here the default of 1.
        assertEquals("Netflix Rating: 1", rating.getTitle().toString());
        rating.setValue("4");
        ((CheckBoxPreference) settings.findPreference(IwPreferences.PREF_HD)).setChecked(true);
        assertEquals("Netflix Rating: 4", rating.getTitle().toString());
        // Hands the settings result back as if the settings activity had finished, which
        // re-queries the rows.
        shadowOf(list).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        // A rating of at least 4 plus HD leaves only two titles.
        assertEquals(Arrays.asList("Quiet Engines", "Harbor Lights"), titles());
        assertEquals("New (Filtered) (by release year, descending)", list.getTitle().toString());

        ListPreference orderBy = (ListPreference) settings.findPreference(IwPreferences.PREF_ORDER_BY);
        orderBy.setValue("title");
        ((CheckBoxPreference) settings.findPreference(IwPreferences.PREF_ORDER)).setChecked(true);
        // The clear button restores the defaults checked below: rating 1, HD off, order off, order
        // by release year.
        settings.findViewById(R.id.clear_button).performClick();
        assertEquals("Filters reset", ShadowToast.getTextOfLatestToast());
        assertEquals("Netflix Rating: 1", rating.getTitle().toString());
        assertEquals("Order by release year ", orderBy.getTitle().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list);
        assertEquals("1", prefs.getString(IwPreferences.PREF_NF_RATING, null));
        assertEquals(false, prefs.getBoolean(IwPreferences.PREF_HD, true));
        assertEquals(false, prefs.getBoolean(IwPreferences.PREF_ORDER, true));
        assertEquals("release_year", prefs.getString(IwPreferences.PREF_ORDER_BY, null));
        // Request code 1 with RESULT_OK re-queries; with defaults, all seven rows return.
        list.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(7, titles().size());
        assertEquals("New (by release year, descending)", list.getTitle().toString());
    }

    private void reloadWith(String key, Object value) {
        // Clearing first means each call tests one setting against the defaults.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(list).edit().clear();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
        list.onActivityResult(1, Activity.RESULT_OK, null);
    }

    @Test
    public void eachSettingFiltersOrOrdersTheRowsAndTheTitleNamesIt() {
        // Values "1" and "2" split the seven titles into four and three.
        reloadWith(IwPreferences.PREF_MOVIES_TV, "1");
        assertEquals(Arrays.asList("After the Rain", "Salt & Pepper Nights", "Harbor Lights", "Iron Lantern"), titles());
        assertEquals("New (Filtered) (by release year, descending)", list.getTitle().toString());
        reloadWith(IwPreferences.PREF_MOVIES_TV, "2");
        assertEquals(Arrays.asList("Quiet Engines", "Copper Valley", "Echo Ridge"), titles());
        reloadWith(IwPreferences.PREF_NYT, true);
        assertEquals(Arrays.asList("Harbor Lights"), titles());
        // A title with no score (-1) fails any minimum score.
        reloadWith(IwPreferences.PREF_RT_SCORE, "80");
        // Three titles score at least 80.
        assertEquals(Arrays.asList("After the Rain", "Quiet Engines", "Harbor Lights"), titles());
        reloadWith(IwPreferences.PREF_ORDER_BY, "available_from");
        assertEquals(Arrays.asList("Echo Ridge", "Quiet Engines", "Harbor Lights", "After the Rain", "Copper Valley",
                "Salt & Pepper Nights", "Iron Lantern"), titles());
        assertEquals("New (by available date, descending)", list.getTitle().toString());
        // reloadWith cleared the order-by, so this is release year ascending: After the Rain,
        // first when descending, moves to index 6.
        reloadWith(IwPreferences.PREF_ORDER, true);
        assertEquals("After the Rain", titles().get(6));
        assertEquals("New (by release year-ascending)", list.getTitle().toString());
        // Edited without clearing, so ascending order stays on and only the order-by changes to
        // title.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString(IwPreferences.PREF_ORDER_BY, "title").commit();
        list.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("After the Rain", "Copper Valley", "Echo Ridge", "Harbor Lights", "Iron Lantern",
                "Quiet Engines", "Salt & Pepper Nights"), titles());
        assertEquals("New (by title-ascending)", list.getTitle().toString());
    }

    @Test
    public void aFailedDownloadIsMadeAgainOnTheNextOpen() throws Exception {
        // The feed for id 999 fails to download.
        Jobs.openGenre(MovieLazyListDB.class, "999");
        Dialog failed = ShadowDialog.getLatestDialog();
        Jobs.openGenre(MovieLazyListDB.class, "999");
        // A new dialog on the second open shows that it started a download of its own.
        assertNotSame(failed, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTitleThatLacksKeysTakesNoneOfTheTitleBefore() throws Exception {
        MovieLazyListDB genre = Jobs.openGenre(MovieLazyListDB.class, "77");
        ListView shown = (ListView) genre.findViewById(android.R.id.list);
        // Row 1 lacks some keys, so its text has no RT or extra part.
        assertEquals("Lost Signal | 2005  PG-13  NF:3.0  ***", Jobs.rows(shown).get(1));
        shadowOf(shown).performItemClick(1);
        // The page intent gets an empty extra_info, not the value from the title before.
        assertEquals("", shadowOf(genre).getNextStartedActivity().getStringExtra("extra_info"));
    }

    @Test
    public void homeFinishesAndASecondOpenInTheRunReadsTheTableOnly() {
        shadowOf(list).clickMenuItem(R.id.home);
        assertTrue(list.isFinishing());
        // Counts dialogs before the second open; the same count afterwards means no progress
        // dialog, so no download.
        int dialogs = ShadowDialog.getShownDialogs().size();
        MovieLazyListDB again = Robolectric.buildActivity(MovieLazyListDB.class, list.getIntent()).setup().get();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(7, ((ListView) again.findViewById(android.R.id.list)).getAdapter().getCount());
        // The application records that the table was filled this run.
        assertTrue(((IwApplication) RuntimeEnvironment.getApplication()).getDbInit());
    }
}
