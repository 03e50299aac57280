/*
 * Shows one instantwatcher.com page in an embedded WebView: either a title's detail page or, when
 * the launching intent carries show_nf_link, the page for linking a Netflix account. onCreate
 * copies the title fields from the intent extras once into the ext_ fields and builds the URL with
 * the device id from IwApplication. Those fields then feed the bookmark JSON, the share screen and
 * the Netflix launch. For a title page it loads a bookmark map keyed by title id from the file
 * named by R.string.bookmark_file. The menu, the action bar colour and bookmark add or delete all
 * read and update that map, and each change is passed straight back to doSave.
 */
package com.lanbevan.instantwatcher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.lanbevan.utils.hashFile;

import java.util.HashMap;

import org.json.JSONObject;

public class WebViewer extends AppCompatActivity {
    /**
     * Action bar title; onCreate replaces it with plain_text_title whenever extras are present,
     * even when that extra is null.
     */
    private String ext_title = "InstantWatcher";
    /**
     * Copies of the intent extras, all null when the activity starts without extras; ext_movieid
     * always equals ext_id.
     */
    private String ext_movieid, ext_id, ext_netflix_id, ext_plain_text_title, ext_nf_link,
            ext_available_from, ext_average_rating, ext_rt_score, ext_release_year, ext_tiny_box_art,
            ext_mpaa, ext_nyt_critics_pick, ext_tv, ext_extra_info, ext_hd;
    /**
     * URL loaded into the WebView; it stays at the site root when there are no extras.
     */
    private String sURL;
    private String sNetflix;

    /**
     * Bookmark entries keyed by title id, each value the JSON from getBookmarkJSON; it stays null
     * in link mode and without extras, which onPrepareOptionsMenu checks.
     */
    private HashMap<String, String> bookmarkHash;
    private String bmFileName;
    private hashFile hf;

    private AdView mAdView;

    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        setContentView(R.layout.webview);

        Log.d("WebViewer", "wv::onCreate") ;

        sURL = "https://www.instantwatcher.com";
        sNetflix = "";

        Bundle extras = getIntent().getExtras();

        if (extras != null ) {
            ext_plain_text_title = extras.getString("plain_text_title");
            ext_title = ext_plain_text_title;
            ext_nf_link = extras.getString("show_nf_link");

            ext_average_rating = extras.getString("average_rating");
            ext_rt_score = extras.getString("rt_score");
            ext_release_year = extras.getString("release_year");

            ext_available_from = extras.getString("available_from");
            ext_tv = extras.getString("tv");
            ext_nyt_critics_pick = extras.getString("nyt_critics_pick");
            ext_mpaa = extras.getString("mpaa");

            ext_extra_info = extras.getString("extra_info");
            ext_id = extras.getString("id");
            ext_hd = extras.getString("hd");
            ext_tiny_box_art = extras.getString("tiny_box_art");
            ext_netflix_id = extras.getString("netflix_id");

            ext_movieid = ext_id;

            Log.d("Webviewer", "ext_netflix_id: " + ext_netflix_id);

            // The device id goes out as the udid query parameter on both the title URL and the
            // authorization URL.
            String udid = ((IwApplication) this.getApplication()).getUDID();

           sURL = "https://instantwatcher.com/iphone/titles/" + ext_movieid + "?udid=" + udid;

            // No show_nf_link means a title page; the bookmark map is loaded before isBookmarked
            // runs, because that method reads the map.
            if (ext_nf_link == null) {
                initBookmark();
                ActionBar actionBar = getSupportActionBar();

                setTitle(ext_title);

                if (isBookmarked()) {

                    // Opaque blue marks a bookmarked title; adding a bookmark sets the same
                    // colour.
                    actionBar.setBackgroundDrawable(new ColorDrawable(0xFF0033CC));

                } else {

                    actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                }
            } else {
                setTitle("InstantWatcher:  Link to Netflix account");
                   // Link mode replaces the title URL built above with the authorization page.
                   sURL = "https://instantwatcher.com/iphone/users/obtain_authorization?udid=" + udid;

            }


        }

        WebView webview = (WebView)this.findViewById(R.id.webview);
        // Without a WebViewClient, links followed in the page would be handed to the system;
        // IwWebViewClient keeps them in this view.
        webview.setWebViewClient(new IwWebViewClient());

        // JavaScript is off by default in a WebView and is turned on before the first load.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(sURL);

        Log.d("URL", sURL);

        // initAd expects an AdView with id admob_view in the webview layout.
        initAd();
    }

    private void initBookmark () {
        bookmarkHash = new HashMap<String, String>();
        bmFileName = this.getString(R.string.bookmark_file);
        hf = new hashFile();

        // When doLoad returns null the empty map from above is kept, so bookmarkHash is never null
        // after this method.
        if (hf.doLoad(bmFileName, this) != null) {
            bookmarkHash = hf.doLoad(bmFileName, this);
        }
    }

    /**
     * Builds the bookmark entry by string concatenation in a fixed key order; with rating 3.5 and
     * title Up it starts {"average_rating":3.5 and contains "plain_text_title":"Up".
     */
    private String getBookmarkJSON() {

        String sJObject = "{";

        // Rating, score, year, tv, critics pick, id and hd go in unquoted, so they must already be
        // JSON literals; the rest are wrapped in quotes, the title and extra info escaped, as they
        // may hold quotes or backslashes. A null extra becomes null in an unquoted slot but "null"
        // in a quoted one.
        sJObject += "\"average_rating\":"+ext_average_rating;
        sJObject += ",\"rt_score\":"+ext_rt_score;
        sJObject += ",\"release_year\":"+ext_release_year;
        sJObject += ",\"instant_available_from\":\""+ext_available_from+"\"";
        sJObject += ",\"extra_info\":"+JSONObject.quote(String.valueOf(ext_extra_info));
        sJObject += ",\"tv\":"+ext_tv;
        sJObject += ",\"plain_text_title\":"+JSONObject.quote(String.valueOf(ext_plain_text_title));
        sJObject += ",\"nyt_critics_pick\":"+ext_nyt_critics_pick;
        sJObject += ",\"mpaa\":\""+ext_mpaa+"\"";
        sJObject += ",\"id\":"+ext_id;
        sJObject += ",\"hd\":"+ext_hd;
        sJObject += ",\"tiny_box_art\":\""+ext_tiny_box_art+"\"";
        sJObject += ",\"netflix_id\":\""+ext_netflix_id+"\"";

        sJObject += "}";



        return (sJObject);
    }

    /**
     * Returns the text after the last slash of netflix_id; for .../movies/70123456 that is
     * 70123456. An id with no slash comes back whole, and a trailing slash is ignored because
     * split drops trailing empty strings.
     */
    private String getNetflixId() {
        Log.d("WebViewer", "NetflixId: " + ext_netflix_id) ;

        String[] idParts = ext_netflix_id.split("/");
        Log.d("WebViewer", "wv" + idParts[idParts.length-1]);

        return (idParts[idParts.length-1]);

    }

    private void launchNetflix() {

        String netflixId = getNetflixId();
        // nflx URI carrying the movie id for the Netflix app's player.
        String sNFURI = "nflx://www.netflix.com/WiPlayer?movieid=" + netflixId;

        Log.d("WebViewer", sNFURI) ;

        // An empty netflix_id splits to one empty part, so nothing is started and no message is
        // shown.
        if (netflixId.length() > 0) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.setData(Uri.parse(sNFURI));
            // NO_HISTORY keeps the launched activity off the back stack once the user leaves it.
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The intent names one activity of the Netflix app, so if that app or activity is
            // absent startActivity throws ActivityNotFoundException and the toast is shown
            // instead.
            i.setComponent(ComponentName.unflattenFromString("com.netflix.mediaclient/com.netflix.mediaclient.UIWebViewActivity"));

            try {
                startActivity(i);
            } catch (ActivityNotFoundException anfe) {
                noNetflixClient();
            }
        }
    }

    /**
     * Passes the display fields to ShareActivity; the title extra joins title and year, so Up and
     * 2009 give Up (2009). Any exception while starting it is only logged.
     */
    private void share() {  // calls share view

        try {

            Intent i = new Intent(this, ShareActivity.class);
            i.putExtra("average_rating", ext_average_rating);
            i.putExtra("rt_score", ext_rt_score);
            i.putExtra("title", this.ext_title + " (" + ext_release_year + ")");
            i.putExtra("nyt_critics_pick", ext_nyt_critics_pick);
            i.putExtra("mpaa", ext_mpaa);
            i.putExtra("id", ext_id);
            i.putExtra("extra_info", ext_extra_info);
            i.putExtra("tiny_box_art", ext_tiny_box_art);

            startActivity(i);

        } catch (Exception e){
            Log.e("Error", "Error in code:" + e.toString());
            e.printStackTrace();
        }

    }

    private void noNetflixClient() {

        Toast.makeText(WebViewer.this, "Unable to launch movie.  Please ensure Netflix app is installed.", Toast.LENGTH_LONG).show();

        return;
    }

    /**
     * Needs bookmarkHash from initBookmark, which runs only for a title page: extras without
     * show_nf_link.
     */
    private boolean isBookmarked(){
        // A title counts as bookmarked exactly when the map holds an entry under ext_id; the
        // stored JSON itself is not read.
        boolean result = true;

        String jsonObject = bookmarkHash.get(ext_id);

        if (jsonObject == null ){
            result = false;
        }

        return (result);

    }

    /**
     * The items are added in onPrepareOptionsMenu instead, which clears and reinflates the menu
     * each time it is shown, so it follows the current bookmark state.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        return (true);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {

        menu.clear();

        MenuInflater inflater = getMenuInflater();


        // With no extras there is no title to bookmark, and the simple menu is used as in link mode.
        if ( this.ext_nf_link == null && bookmarkHash != null) {

            // Chooses the delete menu for a bookmarked title and the add menu otherwise.
            if (isBookmarked()){
                inflater.inflate(R.menu.webview_menu_bm_del, menu);
            } else {
                inflater.inflate(R.menu.webview_menu_bm, menu);
            }
        } else {
            inflater.inflate(R.menu.webview_menu_simple, menu);
        }

        return(true);

    }


    /**
     * Dispatches on item id; ids not handled here go to the superclass, whose result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        if (item.getItemId() == R.id.share) {

            this.share();

        } else if (item.getItemId() == R.id.home) {

            if (ext_nf_link != null) {

                // In link mode the caller gets RESULT_CANCELED back. Otherwise the tab
                // screen is opened and this screen stays on the stack.
                setResult(RESULT_CANCELED);
                finish();

            } else {

                Intent i = new Intent(this, StartTabMultiActivity.class);
                startActivity(i);

            }
        } else if (item.getItemId() == R.id.bookmark) {
            Toast.makeText(WebViewer.this, "Bookmark added", Toast.LENGTH_LONG).show();

            // Adding under an id that is already present replaces its entry; the whole map is then
            // passed to doSave under the same file name it was loaded from.
            bookmarkHash.put(ext_id, getBookmarkJSON());

            hf.doSave(bookmarkHash, bmFileName, this);

            this.getWindow().setTitleColor(getResources().getColor(R.color.bmTitleColor));

            // Same blue that onCreate uses for a bookmarked title.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF0033CC));

        } else if (item.getItemId() == R.id.bookmark_del) {

            Toast.makeText(WebViewer.this, "Bookmark deleted", Toast.LENGTH_LONG).show();

            // Removing an id that is not in the map changes nothing, but the map is still saved.
            bookmarkHash.remove(ext_id);

            hf.doSave(bookmarkHash, bmFileName, this);

            this.getWindow().setTitleColor(getResources().getColor(R.color.defaultTitleColor));

            // Black matches the unbookmarked colour set in onCreate.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        } else if (item.getItemId() == R.id.watch) {
            launchNetflix();

        } else if (item.getItemId() == R.id.help) {
            Toast.makeText(WebViewer.this, "Help not implemented yet.", Toast.LENGTH_LONG).show();

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return (result);
    }

    @Override
    public void onBackPressed() {
        // Both branches finish; only link mode sets RESULT_CANCELED first, matching the home button.
        if (ext_nf_link != null) {
            setResult(RESULT_CANCELED);
            finish();

        } else {
            finish();
        }
    }

    @Override
    public boolean onSearchRequested() {

        // Search opens the tab screen on the tab named by R.string.search_tab_no; returning false
        // means no search UI is started here.
        Intent i = new Intent(this, StartTabMultiActivity.class);
        String searchTab = this.getString(R.string.search_tab_no);
        i.putExtra("tabId", searchTab);
        startActivity(i);

        return false;
    }

    public void initAd() {

        Log.d("IW_EVENT", "MovieLazyList::initAd()");

        MobileAds.initialize( this);

        mAdView = (AdView) findViewById(R.id.admob_view);

        // The request registers a test device id, so that device receives test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        mAdView.loadAd(adRequest);

    }

// The WebViewClient that will be assigned to the local WebView.
    private class IwWebViewClient extends WebViewClient {
        /**
         * Method overridden to load every URL inside the WebView
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loads the URL in the same view; returning true tells the WebView the app has handled
            // the navigation itself.
            view.loadUrl(url);
            Log.d("WV_OVERRIDE", url);

            return true;
        }
    }



}
