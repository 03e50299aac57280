/*
 * Robolectric tests of the Queue tab, which is launcher tab 3, run against the site that
 * Jobs.startSite starts before each test. Most tests link the device first by fetching the
 * authorization page for the application's UDID, then open the tab and wait until its rows match
 * the expected titles. Rows are ticked through tick and menu items are clicked through the
 * activity's shadow. Results are checked against both the visible list (titles) and the queue read
 * back from the site (siteQueue). The queue field is set only inside titles, so tick and the menu
 * clicks rely on a wait on titles having run first.
 */
package com.lanbevan.instantwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanbevan.utils.JSONFromURL;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class QueueLazyListTest {
    /**
     * The order in which the site returns the linked account's queue; each move test builds its
     * expected list by reordering these five titles.
     */
    private static final List<String> ACCOUNT_QUEUE = Arrays.asList("Falling Upward", "The Long Field", "Paper Kites",
            "Iron Lantern", "Open Range Diaries");
    /**
     * Read once in site() and sent with every request, so the link page and the queue lookups
     * refer to the same device.
     */
    private String udid;
    private StartTabMultiActivity launcher;
    private QueueLazyList queue;

    @Before
    public void site() throws Exception {
        // Runs before each test, so every test begins with the site started and the UDID already
        // read.
        Jobs.startSite();
        udid = ((IwApplication) RuntimeEnvironment.getApplication()).getUDID();
    }

    /** The account sign-in that the link page runs, through the site's stand-in. */
    private void linkThisDevice() throws Exception {
        // Reading the response to its end before closing it makes the link request finish before
        // the test goes on; the page content itself is discarded.
        InputStream page = new URL("http://instantwatcher.com/iphone/users/obtain_authorization?udid=" + udid).openStream();
        page.readAllBytes();
        page.close();
    }

    /**
     * Opens the launcher on tab 3 and blocks until the list shows exactly expected, in the same
     * order.
     */
    private void openQueueTab(List<String> expected) throws Exception {
        launcher = Jobs.launcher(3);
        Jobs.waitFor(() -> titles().equals(expected));
    }

    private List<String> titles() {
        // The current activity is read again on each call, so queue always points at whatever the
        // tab host shows at the latest wait.
        queue = (QueueLazyList) launcher.getCurrentActivity();
        return Jobs.titles((ListView) queue.findViewById(android.R.id.list));
    }

    /** The queue as the site holds it for this device. */
    private List<String> siteQueue() throws Exception {
        // Collects each entry's plain_text_title in the site's order, so the result can be
        // compared with an on-screen list by equals.
        JSONArray titles = JSONFromURL.getJSONFromURL("http://instantwatcher.com/iphone/lists/instant_queue?udid=" + udid).getJSONArray("titles");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < titles.length(); i++) {
            names.add(titles.getJSONObject(i).getString("plain_text_title"));
        }
        return names;
    }

    private void tick(String title) {
        // Idling the main looper first lets pending list updates lay out their rows. Only child
        // views currently attached are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) queue.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching on the title plus " |" keeps a title from matching a longer one that starts
            // with it. Clicking toggles the box, so ticking one row twice leaves it unticked.
            if (Jobs.text(list.getChildAt(i)).startsWith(title + " |")) {
                list.getChildAt(i).findViewById(R.id.itemCheckBox).performClick();
                return;
            }
        }
        throw new AssertionError(title + " not shown");
    }

    @Test
    public void anUnlinkedDeviceGetsTheLinkPageAndOnceLinkedItsQueue() throws Exception {
        // setup() takes the launcher through create, start and resume; with the device not yet
        // linked, selecting tab 3 starts the link page.
        ActivityController<StartTabMultiActivity> controller = Robolectric.buildActivity(StartTabMultiActivity.class).setup();
        launcher = controller.get();
        launcher.selectTab(3);
        Jobs.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The next started activity is popped from the application's record, so the later
        // assertNull sees only activities started after this point; the link page itself is read
        // from the launcher's for-result record.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ShadowActivity.IntentForResult link = shadowOf((Activity) launcher).getNextStartedActivityForResult();
        assertEquals(WebViewer.class.getName(), link.intent.getComponent().getClassName());
        assertEquals("1", link.intent.getStringExtra("show_nf_link"));

        // Back on the link page: the host pauses the launcher while the page shows, hands the
        // page's RESULT_CANCELED to the Queue tab's activity and resumes the launcher.
        controller.pause();
        ReflectionHelpers.callInstanceMethod(launcher, "dispatchActivityResult", ClassParameter.from(String.class, "queue"),
                ClassParameter.from(int.class, link.requestCode), ClassParameter.from(int.class, Activity.RESULT_CANCELED),
                ClassParameter.from(Intent.class, null), ClassParameter.from(ComponentCaller.class, null),
                ClassParameter.from(String.class, "result"));
        controller.resume();
        // A cancelled link sends the launcher back to tab 0, and after idling nothing else has
        // been started, so the link page is not reopened.
        assertEquals(0, launcher.getTabHost().getCurrentTab());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Once linked, selecting tab 3 again loads the account queue instead of the link page, and
        // the first row's checkbox starts unticked.
        linkThisDevice();
        launcher.selectTab(3);
        Jobs.waitFor(() -> titles().equals(ACCOUNT_QUEUE));
        ListView list = (ListView) queue.findViewById(android.R.id.list);
        assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.itemCheckBox)).isChecked());
    }

    @Test
    public void movesAndDeletesReachTheSiteAndTheListFollows() throws Exception {
        linkThisDevice();
        openQueueTab(ACCOUNT_QUEUE);
        tick("Paper Kites");
        // With one row ticked, move_top puts it first and keeps the rest in order: Paper Kites
        // goes from index 2 to 0.
        shadowOf(queue).clickMenuItem(R.id.move_top);
        List<String> moved = Arrays.asList("Paper Kites", "Falling Upward", "The Long Field", "Iron Lantern", "Open Range Diaries");
        Jobs.waitFor(() -> titles().equals(moved));
        assertEquals("Your Netflix Queue has been updated.", ShadowToast.getTextOfLatestToast());
        // Comparing with siteQueue shows the move reached the site, not only the list.
        assertEquals(moved, siteQueue());

        tick("Falling Upward");
        // Falling Upward, now at index 1, goes to the end; the other rows keep their order.
        shadowOf(queue).clickMenuItem(R.id.move_bottom);
        List<String> bottom = Arrays.asList("Paper Kites", "The Long Field", "Iron Lantern", "Open Range Diaries", "Falling Upward");
        Jobs.waitFor(() -> titles().equals(bottom));

        tick("The Long Field");
        shadowOf(queue).clickMenuItem(R.id.item_del);
        // The delete toast is checked straight after the click, before waiting for the list to
        // refresh.
        assertEquals("Selected items deleted from queue", ShadowToast.getTextOfLatestToast());
        List<String> deleted = Arrays.asList("Paper Kites", "Iron Lantern", "Open Range Diaries", "Falling Upward");
        Jobs.waitFor(() -> titles().equals(deleted));
        assertEquals(deleted, siteQueue());

        // Several ticked rows: each goes to the site on a thread of its own, and the list ends
        // with them all gone.
        tick("Paper Kites");
        tick("Iron Lantern");
        tick("Open Range Diaries");
        shadowOf(queue).clickMenuItem(R.id.item_del);
        // The site is polled until only Falling Upward is left, then the list; a single check
        // could run before every separate deletion had finished.
        Jobs.waitFor(() -> siteQueue().equals(Arrays.asList("Falling Upward")));
        Jobs.waitFor(() -> titles().equals(Arrays.asList("Falling Upward")));
    }

    @Test
    public void withNothingTickedNothingIsSent() throws Exception {
        linkThisDevice();
        openQueueTab(ACCOUNT_QUEUE);
        // With nothing ticked, delete and move each show only a toast.
        shadowOf(queue).clickMenuItem(R.id.item_del);
        assertEquals("No items were selected", ShadowToast.getTextOfLatestToast());
        shadowOf(queue).clickMenuItem(R.id.move_top);
        assertEquals("No items were selected to move", ShadowToast.getTextOfLatestToast());
        tick("Paper Kites");
        // The second tick unticks the row, so move_bottom again finds nothing selected.
        tick("Paper Kites");
        shadowOf(queue).clickMenuItem(R.id.move_bottom);
        assertEquals("No items were selected to move", ShadowToast.getTextOfLatestToast());
        // The site queue is unchanged, so none of these clicks sent a request.
        assertEquals(ACCOUNT_QUEUE, siteQueue());
    }

    @Test
    public void refreshFetchesAgainARowOpensItsPageAndTheSearchKeyTheSearchTab() throws Exception {
        linkThisDevice();
        openQueueTab(ACCOUNT_QUEUE);
        // Refresh shows its toast and then reloads the same five titles.
        shadowOf(queue).clickMenuItem(R.id.refresh);
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());
        Jobs.waitFor(() -> titles().equals(ACCOUNT_QUEUE));

        // Row 2 is Paper Kites; its page intent carries id 107 and the plain title.
        shadowOf((ListView) queue.findViewById(android.R.id.list)).performItemClick(2);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewer.class.getName(), page.getComponent().getClassName());
        assertEquals("107", page.getStringExtra("id"));
        assertEquals("Paper Kites", page.getStringExtra("plain_text_title"));

        // onSearchRequested returns false and switches the launcher to tab 4, where the Search
        // tab's activity is current.
        assertFalse(queue.onSearchRequested());
        assertEquals(4, launcher.getTabHost().getCurrentTab());
        assertTrue(launcher.getCurrentActivity() instanceof SearchLazyList);
    }
}
