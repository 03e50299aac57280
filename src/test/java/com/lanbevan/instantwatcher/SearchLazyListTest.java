/*
 * Robolectric tests of the Search tab, which is launcher tab 4. Each test starts the site, opens
 * the tab, types into the search box and starts a search with Enter, with onSearchClick or with
 * the view beside the box. rowsAfterSearch checks that the latest dialog is the progress dialog,
 * waits for it to close and then reads the rows. Expected dates come from Jobs.daysAgo, so they
 * match whatever day the tests run.
 */
package com.lanbevan.instantwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchLazyListTest {
    private SearchLazyList search;

    @Before
    public void openSearchTab() throws Exception {
        Jobs.startSite();
        search = (SearchLazyList) Jobs.launcher(4).getCurrentActivity();
    }

    private ListView results() {
        return (ListView) search.findViewById(android.R.id.list);
    }

    private void type(String term) {
        ((EditText) search.findViewById(R.id.searchBox)).setText(term);
    }

    private void pressEnter() {
        // A single ACTION_DOWN of Enter is enough to start a search, as the progress dialog
        // checked in rowsAfterSearch shows.
        search.findViewById(R.id.searchBox).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Waits for the search's results to replace the rows before it, and gives them. */
    private List<String> rowsAfterSearch() throws Exception {
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("One moment please...", shadowOf(progress).getTitle().toString());
        // The dialog is captured before the wait, so the wait watches this search's dialog and not
        // a later one.
        Jobs.waitFor(() -> !progress.isShowing());
        return Jobs.rows(results());
    }

    @Test
    public void aTermTypedInTheSearchTabListsTheMatchingTitles() throws Exception {
        type("harbor");
        pressEnter();
        assertEquals(Arrays.asList(
                "Harbor Lights | 2009  PG-13  NF:4.1  RT:88%   NYT   HD  **** | NEW: Available " + Jobs.daysAgo(5, "MMMM d, yyyy"),
                "Glass Harbor | 2009  TV-MA  NF:4.0  RT:81%   NYT   HD  **** | NEW: Available " + Jobs.daysAgo(20, "MMMM d, yyyy")),
                rowsAfterSearch());

        type("under the pier");
        pressEnter();
        assertEquals(Arrays.asList("Under the Pier | 2016  NR  NF:3.5  **** | NEW: Available " + Jobs.daysAgo(10, "MMMM d, yyyy")), rowsAfterSearch());

        // Row 0 is Under the Pier; its page intent carries id 118 and the same availability text
        // as the row.
        shadowOf(results()).performItemClick(0);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewer.class.getName(), page.getComponent().getClassName());
        assertEquals("118", page.getStringExtra("id"));
        assertEquals("NEW: Available " + Jobs.daysAgo(10, "MMMM d, yyyy"), page.getStringExtra("available_from"));

        type("no such title");
        // onSearchClick(null) starts a search just as Enter does; a term with no matches still
        // shows the dialog and then leaves an empty list.
        search.onSearchClick(null);
        assertEquals(new ArrayList<String>(), rowsAfterSearch());
    }

    @Test
    public void anEmptyBoxAsksForATermAndSearchesNothing() {
        search.onSearchClick(null);
        assertEquals("Please enter a search term", ShadowToast.getTextOfLatestToast());
        // With an empty box, no progress dialog is ever created.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTermWithASpaceAndAnAmpersandReachesTheSiteWhole() throws Exception {
        type("salt & pepper");
        ((ViewGroup) search.findViewById(R.id.searchBox).getParent()).getChildAt(1).performClick();
        rowsAfterSearch();
        assertEquals(Arrays.asList("Salt & Pepper Nights"), Jobs.titles(results()));
    }

    @Test
    public void titlesAvailableWithinTheLast31DaysAreNew() throws Exception {
        type("kitchen table");
        pressEnter();
        // The third " | " field is the availability text: a title 30 days old is still marked NEW,
        // and one 31 days old is not.
        assertEquals("NEW: Available " + Jobs.daysAgo(30, "MMMM d, yyyy"), rowsAfterSearch().get(0).split(" \\| ")[2]);
        type("falling");
        pressEnter();
        assertEquals("Available " + Jobs.daysAgo(31, "MMMM d, yyyy"), rowsAfterSearch().get(0).split(" \\| ")[2]);
    }
}
