package com.lanbevan.instantwatcher;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * The launcher: tabs Lists, Genres, Bookmarks, Queue and Search. A "tabId" extra (the tab's
 * number as a string) opens that tab.
 */
public class StartTabMultiActivity extends TabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("lists").setIndicator(getString(R.string.tab_lists))
                .setContent(genreTab(R.array.list_names, R.array.list_ids, MovieLazyListDB.class, "lists")));
        tabHost.addTab(tabHost.newTabSpec("genres").setIndicator(getString(R.string.tab_genres))
                .setContent(genreTab(R.array.genre_names, R.array.genre_ids, SectionedMovieLazyListDB.class, "genres")));
        tabHost.addTab(tabHost.newTabSpec("bookmarks").setIndicator(getString(R.string.tab_bookmarks))
                .setContent(new Intent(this, BookmarkLazyList.class)));
        tabHost.addTab(tabHost.newTabSpec("queue").setIndicator(getString(R.string.tab_queue))
                .setContent(new Intent(this, QueueLazyList.class)));
        tabHost.addTab(tabHost.newTabSpec("search").setIndicator(getString(R.string.tab_search))
                .setContent(new Intent(this, SearchLazyList.class)));

        String tabId = getIntent().getStringExtra("tabId");
        if (tabId != null) {
            selectTab(Integer.parseInt(tabId));
        }
    }

    public void selectTab(int tab) {
        getTabHost().setCurrentTab(tab);
    }

    private Intent genreTab(int namesId, int idsId, Class<?> listClass, String path) {
        return new Intent(this, GenreTab.class).putExtra("names", namesId).putExtra("ids", idsId)
                .putExtra("list", listClass.getName()).putExtra("path", path);
    }

    /**
     * The Lists and Genres tabs: the names of one string array; a row opens the list activity on
     * the matching id. Each is an activity of its own, so that opening it pauses the tab before
     * it, as the Queue tab's return to the first tab needs.
     */
    public static class GenreTab extends ListActivity {
        private final ArrayList<GenreItem> items = new ArrayList<GenreItem>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String[] names = getResources().getStringArray(getIntent().getIntExtra("names", 0));
            String[] ids = getResources().getStringArray(getIntent().getIntExtra("ids", 0));
            for (int i = 0; i < names.length; i++) {
                items.add(new GenreItem(names[i], ids[i], false));
            }
            setListAdapter(new GenreAdapter(this, R.layout.genre_row, items));
        }

        @Override
        protected void onListItemClick(ListView l, View v, int position, long id) {
            Intent i = new Intent().setClassName(this, getIntent().getStringExtra("list"));
            i.putExtra("genre", items.get(position).getName());
            i.putExtra("genreID", items.get(position).getGenreID());
            i.putExtra("path", getIntent().getStringExtra("path"));
            startActivity(i);
        }
    }
}
