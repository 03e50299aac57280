package com.lanbevan.instantwatcher;

import android.app.ListActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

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
            labels.append(i == launcher.getTabHost().getCurrentTab() ? "  [" : "  ").append(text(tabs.getChildTabViewAt(i)))
                    .append(i == launcher.getTabHost().getCurrentTab() ? "]" : "");
        }
        System.out.println(labels);
        ListView list = ((ListActivity) launcher.getCurrentActivity()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + text(list.getAdapter().getView(i, null, list)));
        }
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    sb.append(sb.length() > 0 ? "  " : "").append(child);
                }
            }
        }
        return sb.toString();
    }
}
