package com.lanbevan.instantwatcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import titlesite.TitleSite;

/**
 * What the job tests share: the title site's stand-in, waiting for a worker thread, and reading
 * what the rows of a list show.
 */
class Jobs {

    static void startSite() throws Exception {
        TitleSite.start();
    }

    /** Idles the main looper, where the workers' results arrive, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The launcher, with the given tab open. */
    static StartTabMultiActivity launcher(int tab) {
        StartTabMultiActivity launcher = Robolectric.buildActivity(StartTabMultiActivity.class).setup().get();
        launcher.selectTab(tab);
        return launcher;
    }

    /** Opens the list of that genre id, as a Genres row would, and waits for its download to end. */
    static <T extends Activity> T openGenre(Class<T> type, String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("genre", "Genre " + id)
                .putExtra("genreID", id).putExtra("path", "genres");
        T genre = Robolectric.buildActivity(type, intent).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        return genre;
    }

    /** Taps a row of the launcher's Lists or Genres tab and returns the activity that it starts. */
    static <T extends Activity> T openFromTab(Class<T> type, int tab, int row) {
        shadowOf(((ListActivity) launcher(tab).getCurrentActivity()).getListView()).performItemClick(row);
        return startNext(type);
    }

    /** Creates, starts and resumes the activity that the app asked for last. */
    static <T extends Activity> T startNext(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The texts of each row that the list's adapter makes, joined by " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                rows.add(text(list.getAdapter().getView(i, null, list)));
            }
        }
        return rows;
    }

    /** The date that many days before today, as the pattern writes it. */
    static String daysAgo(int days, String pattern) {
        return LocalDate.now().minusDays(days).format(DateTimeFormatter.ofPattern(pattern));
    }

    /** The first text of each row: an item's title, or a header's section. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (String row : rows(list)) {
            titles.add(row.split(" \\| ")[0]);
        }
        return titles;
    }

    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return sb.toString();
    }
}
