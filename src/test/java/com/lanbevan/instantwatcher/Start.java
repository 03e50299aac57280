package com.lanbevan.instantwatcher;

import android.app.ListActivity;
import android.widget.ListView;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import titlesite.TitleSite;

/**
 * The start (README): Robolectric, the host, starts the title site's stand-in and then the
 * launcher as the phone's launcher would, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TitleSite.start();
        StartTabMultiActivity launcher = Robolectric.buildActivity(StartTabMultiActivity.class).setup().get();

        System.out.println("Title: " + launcher.getTitle());
        TabWidget tabs = launcher.getTabHost().getTabWidget();
        StringBuilder labels = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            labels.append(i == launcher.getTabHost().getCurrentTab() ? "  [" : "  ").append(Jobs.text(tabs.getChildTabViewAt(i)))
                    .append(i == launcher.getTabHost().getCurrentTab() ? "]" : "");
        }
        System.out.println(labels);
        ListView list = ((ListActivity) launcher.getCurrentActivity()).getListView();
        for (String row : Jobs.rows(list)) {
            System.out.println("  " + row);
        }
    }
}
