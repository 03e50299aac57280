/*
 * Exercises the WebViewer title page under Robolectric: the URL it loads into its WebView, the
 * action-bar colour that shows whether the title is bookmarked, the menu it offers, and what each
 * menu item does. Most tests build the page straight from the extras in harborLights, while the
 * first one reaches it by clicking a row of a live list. The helper methods read the shadow
 * WebView's last URL, the bar's background colour and a freshly prepared menu. Every expected
 * instantwatcher URL ends with the udid read in device.
 */
package com.lanbevan.instantwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanbevan.utils.hashFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewerTest {
    /**
     * Taken from the application before each test, so assertions can build the exact udid query
     * the page must append.
     */
    private String udid;

    @Before
    public void device() {
        // The cast holds only while the test application is an IwApplication.
        udid = ((IwApplication) RuntimeEnvironment.getApplication()).getUDID();
    }

    /** The extras that a list row gives its title page. */
    private static Intent harborLights() {
        // Every extra is a string, numbers and booleans included. "id" is the key the bookmark is
        // saved under, and the numeric tail of netflix_id becomes the movieid in the watch link.
        return new Intent(RuntimeEnvironment.getApplication(), WebViewer.class)
                .putExtra("plain_text_title", "Harbor Lights").putExtra("id", "101").putExtra("release_year", "2009")
                .putExtra("average_rating", "4.1").putExtra("rt_score", "88").putExtra("mpaa", "PG-13")
                .putExtra("tv", "false").putExtra("hd", "true").putExtra("nyt_critics_pick", "true")
                .putExtra("extra_info", "New arrival").putExtra("available_from", "NEW: Available December 12, 2026")
                .putExtra("tiny_box_art", "http://instantwatcher.com/images/box_art/101.png")
                .putExtra("netflix_id", "http://api.netflix.com/catalog/titles/movies/70000101");
    }

    private static String loadedUrl(Activity page) {
        // The shadow records the URL handed to loadUrl without fetching it, so this shows what the
        // page asked for.
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static int barColour(Activity page) {
        // The bar colour marks bookmark state: 0xFF000000 when the title is not bookmarked,
        // 0xFF0033CC when it is.
        View bar = page.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        // Reads the private mBackground field by reflection, so it fails with a ClassCastException
        // unless the page gave the bar a plain ColorDrawable.
        return ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor();
    }

    private static RoboMenu menu(WebViewer page) {
        // The menu starts empty, and the findItem and size checks rely on onPrepareOptionsMenu
        // adding the items the page offers in its current state.
        RoboMenu menu = new RoboMenu(page);
        page.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void aListRowOpensItsTitlePageForThisDevice() throws Exception {
        // The list data comes from the running site, and its first row is expected to be title
        // 120, "After the Rain".
        Jobs.startSite();
        MovieLazyListDB list = Jobs.openFromTab(MovieLazyListDB.class, 0, 0);
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Rows load asynchronously, so clicking before the adapter has rows would click nothing.
        Jobs.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        shadowOf(rows).performItemClick(0);
        WebViewer page = Jobs.startNext(WebViewer.class);

        // The udid must stay the same after the app has talked to the site.
        assertEquals(udid, ((IwApplication) RuntimeEnvironment.getApplication()).getUDID());
        // Title pages load as /iphone/titles/<id>?udid=<udid>.
        assertEquals("https://instantwatcher.com/iphone/titles/120?udid=" + udid, loadedUrl(page));
        assertEquals("After the Rain", page.getTitle().toString());
        assertEquals(0xFF000000, barColour(page));
        assertNotNull(menu(page).findItem(R.id.bookmark));

        shadowOf(page).clickMenuItem(R.id.help);
        assertEquals("Help not implemented yet.", ShadowToast.getTextOfLatestToast());
        // Home starts the tab activity rather than just finishing this page.
        shadowOf(page).clickMenuItem(R.id.home);
        assertEquals(StartTabMultiActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aBookmarkIsSavedToTheFileAndDeletedFromIt() {
        // setup() drives the activity through create, start and resume, so the bookmark state and
        // bar colour are already applied.
        WebViewer page = Robolectric.buildActivity(WebViewer.class, harborLights()).setup().get();
        shadowOf(page).clickMenuItem(R.id.bookmark);
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        assertEquals(0xFF0033CC, barColour(page));
        // Once bookmarked, the menu swaps the add item for bookmark_del.
        assertNotNull(menu(page).findItem(R.id.bookmark_del));
        String file = page.getString(R.string.bookmark_file);
        // The file named by the bookmark_file string is read back as a map from title id to that
        // title's JSON text.
        assertTrue(new hashFile().doLoad(file, page).get("101").contains("\"plain_text_title\":\"Harbor Lights\""));

        // Opened again, as after a restart, the page reads the bookmark from the file.
        WebViewer again = Robolectric.buildActivity(WebViewer.class, harborLights()).setup().get();
        // A new page for the same id must read the bookmark from the file and start out blue.
        assertEquals(0xFF0033CC, barColour(again));
        shadowOf(again).clickMenuItem(R.id.bookmark_del);
        assertEquals("Bookmark deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0xFF000000, barColour(again));
        // It is loaded through the first page's context, which reaches the same application file.
        assertNull(new hashFile().doLoad(file, page).get("101"));
        assertNotNull(menu(again).findItem(R.id.bookmark));
    }

    @Test
    public void watchHandsTheTitleToTheNetflixAppOrSaysItIsMissing() {
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, which the page must turn into this toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebViewer page = Robolectric.buildActivity(WebViewer.class, harborLights()).setup().get();
        shadowOf(page).clickMenuItem(R.id.watch);
        assertEquals("Unable to launch movie.  Please ensure Netflix app is installed.", ShadowToast.getTextOfLatestToast());

        // Registering the component with a MAIN filter for the nflx scheme makes the watch intent
        // resolve, so the second click starts it.
        ComponentName netflix = ComponentName.unflattenFromString("com.netflix.mediaclient/com.netflix.mediaclient.UIWebViewActivity");
        // The Netflix app, installed: its player takes nflx: links.
        IntentFilter player = new IntentFilter(Intent.ACTION_MAIN);
        player.addDataScheme("nflx");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(netflix);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(netflix, player);
        shadowOf(page).clickMenuItem(R.id.watch);
        Intent watch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(netflix, watch.getComponent());
        // movieid is the last path segment of netflix_id: .../movies/70000101 gives 70000101.
        assertEquals("nflx://www.netflix.com/WiPlayer?movieid=70000101", watch.getDataString());

        // With an empty netflix_id the page must start nothing. Null here means no activity was
        // queued, since the earlier watch start was already taken.
        WebViewer noId = Robolectric.buildActivity(WebViewer.class, harborLights().putExtra("netflix_id", "")).setup().get();
        shadowOf(noId).clickMenuItem(R.id.watch);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void linkModeAsksForTheAuthorizationPageAndCancels() {
        // The value "1" switches the page into account-linking mode instead of a title page.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), WebViewer.class).putExtra("show_nf_link", "1");
        WebViewer page = Robolectric.buildActivity(WebViewer.class, link).setup().get();
        assertEquals("https://instantwatcher.com/iphone/users/obtain_authorization?udid=" + udid, loadedUrl(page));
        assertEquals("InstantWatcher:  Link to Netflix account", page.getTitle().toString());
        RoboMenu menu = menu(page);
        // Link mode offers only home, with no bookmark, watch or share.
        assertEquals(1, menu.size());
        assertNotNull(menu.findItem(R.id.home));

        shadowOf(page).clickMenuItem(R.id.home);
        assertTrue(page.isFinishing());
        // Home in link mode ends the page with a cancelled result instead of starting the tab
        // activity.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());

        // With no extras: the site's home page, with no title to bookmark.
        WebViewer home = Robolectric.buildActivity(WebViewer.class).setup().get();
        assertEquals("https://www.instantwatcher.com", loadedUrl(home));
        assertEquals(1, menu(home).size());
    }

    @Test
    public void aTitleWithQuotesAndBackslashesIsBookmarkedAsItIs() throws Exception {
        // Quotes and a backslash test that the saved JSON escapes them.
        Intent quoted = harborLights().putExtra("plain_text_title", "Say \"Cheese\"").putExtra("extra_info", "C:\\Films");
        WebViewer page = Robolectric.buildActivity(WebViewer.class, quoted).setup().get();
        shadowOf(page).clickMenuItem(R.id.bookmark);
        // Parsing the stored text, instead of matching substrings, proves the values round-trip
        // exactly.
        JSONObject saved = new JSONObject(new hashFile().doLoad(page.getString(R.string.bookmark_file), page).get("101"));
        assertEquals("Say \"Cheese\"", saved.getString("plain_text_title"));
        assertEquals("C:\\Films", saved.getString("extra_info"));
    }

    @Test
    public void shareSendsTheTitleWithItsYearAndRatings() {
        WebViewer page = Robolectric.buildActivity(WebViewer.class, harborLights()).setup().get();
        shadowOf(page).clickMenuItem(R.id.share);
        // Share opens ShareActivity, which in turn starts a chooser and then finishes.
        ShareActivity share = Jobs.startNext(ShareActivity.class);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is the title, the year in brackets, the rating, then NF: average_rating and RT:
        // rt_score with a percent sign, separated by two spaces.
        assertEquals("Harbor Lights (2009)  PG-13  NF:4.1  RT:88%", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.isFinishing());
    }
}
