package com.lanbevan.instantwatcher;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
                .setContent(genreList(R.array.list_names, R.array.list_ids, MovieLazyListDB.class, "lists")));
        tabHost.addTab(tabHost.newTabSpec("genres").setIndicator(getString(R.string.tab_genres))
                .setContent(genreList(R.array.genre_names, R.array.genre_ids, SectionedMovieLazyListDB.class, "genres")));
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

    /**
     * A tab listing the names of one string array; a row opens listClass on the matching id.
     */
    private TabHost.TabContentFactory genreList(final int namesId, final int idsId, final Class<?> listClass, final String path) {
        return new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                String[] names = getResources().getStringArray(namesId);
                String[] ids = getResources().getStringArray(idsId);
                final ArrayList<GenreItem> items = new ArrayList<GenreItem>();
                for (int i = 0; i < names.length; i++) {
                    items.add(new GenreItem(names[i], ids[i], false));
                }
                ListView listView = new ListView(StartTabMultiActivity.this);
                listView.setAdapter(new GenreAdapter(StartTabMultiActivity.this, R.layout.genre_row, items));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent i = new Intent(StartTabMultiActivity.this, listClass);
                        i.putExtra("genre", items.get(position).getName());
                        i.putExtra("genreID", items.get(position).getGenreID());
                        i.putExtra("path", path);
                        startActivity(i);
                    }
                });
                return listView;
            }
        };
    }
}
