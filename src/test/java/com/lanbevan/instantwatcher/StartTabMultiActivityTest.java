/*
 * Robolectric tests of the launcher. It shows five labelled tabs with the Lists tab current, and a
 * row in that tab starts MovieLazyListDB with the list's name, id and "lists" path. Either the
 * tabId extra or selectTab chooses which tab's activity is current.
 */
package com.lanbevan.instantwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTabMultiActivityTest {

    @Test
    public void launcherShowsFiveTabsAndAListsRowOpensThatList() {
        StartTabMultiActivity launcher = Robolectric.buildActivity(StartTabMultiActivity.class).setup().get();

        TabWidget tabs = launcher.getTabHost().getTabWidget();
        String[] labels = {"Lists", "Genres", "Bookmarks", "Queue", "Search"};
        // The count is checked first, so the loop reads exactly the five expected tabs.
        assertEquals(labels.length, tabs.getTabCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
        }

        ListView lists = ((ListActivity) launcher.getCurrentActivity()).getListView();
        // Row 4 of the Lists tab is Highest Rated; its intent's genreID is highest_rated and its
        // path is "lists".
        assertEquals("Highest Rated", lists.getAdapter().getItem(4).toString());
        shadowOf(lists).performItemClick(4);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MovieLazyListDB.class.getName(), started.getComponent().getClassName());
        assertEquals("Highest Rated", started.getStringExtra("genre"));
        assertEquals("highest_rated", started.getStringExtra("genreID"));
        assertEquals("lists", started.getStringExtra("path"));
    }

    @Test
    public void selectTabAndTheTabIdExtraOpenTheSearchTab() {
        // The tabId extra is a string; "4" opens the launcher on the Search tab.
        StartTabMultiActivity launcher = Robolectric.buildActivity(StartTabMultiActivity.class,
                new Intent().putExtra("tabId", "4")).setup().get();
        assertEquals(4, launcher.getTabHost().getCurrentTab());
        assertTrue(launcher.getCurrentActivity() instanceof SearchLazyList);
        // The tab's child activity has the launcher as its parent, which under Robolectric relies
        // on the tab shadows registered in RealTabShadows.
        assertEquals(launcher, launcher.getCurrentActivity().getParent());

        launcher.selectTab(2);
        assertTrue(launcher.getCurrentActivity() instanceof BookmarkLazyList);
    }
}
