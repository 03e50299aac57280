/*
 * Shows the saved bookmarks as a checkable list and deletes the checked ones on request. On every
 * resume, initActivity rebuilds the layout, reloads the bookmark map through hashFile and turns
 * each stored JSON string into a MovieItem row. Checking a row records its movie id in delHash,
 * which lives for the whole activity, so checks survive reloads. The delete menu item removes
 * those ids from the map, saves it and rebuilds the list. Tapping a row opens WebViewer with that
 * item's fields.
 */
package com.lanbevan.instantwatcher;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.lanbevan.utils.hashFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkLazyList extends ListActivity {
    private static final int SHOW_PREFERENCES = 1;  
    private String ext_path;
    private String ext_genre;	// genre name ex: Action & Adventure
    private String ext_genreType;	// genre type ex: Action&Adventure
    private JSONArray jsArray;
    private JSONObject jObject;
    private ArrayList<MovieItem> MovieItems;
	/**
	 * Movie ids, as decimal strings, of checked rows, with key and value the same string. It is
	 * created once in onCreate, so it outlives onResume reloads and is emptied only by
	 * deleteBookmarks.
	 */
	private HashMap<String, String> delHash;
	private boolean bFilterOn;  // filter turned on or off
    private int pref_movies_tv;	// movies(1), tv(2), movies and tv(0)
    private int pref_minNetflix;	// lowest netflix star raing
    private int pref_minRTScore;	// lowest rotten tomato score
	private boolean pref_bOrderByTitle;	// order by Title or order by NF available from
	private boolean pref_bHD;	// HD yes or no
	private boolean pref_bNYTPick;
    private ProgressDialog pd;
   	private ListView myListView;
	private MovieLazyAdapter aa;
	private CheckBox delCheckBox;
	private String tmpString;
	/**
	 * Each value is one movie's JSON text. deleteBookmarks removes entries by movie id string, so
	 * deletion matches only keys stored in that form.
	 */
	private HashMap<String, String> bookmarkHash;
	private String bmFileName;
	private hashFile hf;
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		delHash = new HashMap<String, String>();
    }
	
    @Override
	public void onResume() {
		super.onResume();
     	initActivity();

	}

	private void initActivity() {
    	setContentView(R.layout.main);
	    myListView = (ListView) findViewById(android.R.id.list);
	    
        getIntent().getExtras();
    	try {
			// An exception from init is only printed; loadBookmarkList then runs on the map
			// initBookmark left, which is empty unless a load succeeded.
			init();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		loadBookmarkList();
        tmpString = "";
		myListView.setClickable(true);	

    }
    /**
     * Reaches the ListView as the checkbox's grandparent, which holds only when the checkbox is a
     * direct child of the row's root view. getPositionForView then gives the row position, which
     * also indexes MovieItems because aa.add appends to that list.
     */
    public void checkboxClick(View v) {
    	CheckBox cb = (CheckBox) v;
    	ListView lv = (ListView) v.getParent().getParent();
    	int index = lv.getPositionForView(v);

    	if (cb.isChecked()) {
    		delHash.put(Integer.toString(MovieItems.get(index).getMovieId()), Integer.toString(MovieItems.get(index).getMovieId()));

    		} else {
    			delHash.remove(Integer.toString(MovieItems.get(index).getMovieId()));
    			
	   }    		
    }

    public void onListClick(View v) {
    	Toast.makeText(this, "ListClicked", Toast.LENGTH_LONG).show();
    }
    
    /**
     * Numbers and booleans go as strings, e.g. a rating of 3.5 becomes "3.5" and true becomes
     * "true". Any failure is logged and no screen opens.
     */
    @Override
    public void onListItemClick(ListView parent, View v, int _index, long id) {
          Log.d("test", String.valueOf(_index));
        try {
            Intent i = new Intent(this, WebViewer.class);
            i.putExtra("average_rating", Float.toString(MovieItems.get(_index).getNFRating()));
            i.putExtra("rt_score", Integer.toString(MovieItems.get(_index).getRTScore()));
	        i.putExtra("release_year", MovieItems.get(_index).getReleaseYear());
	        i.putExtra("tv", Boolean.toString(MovieItems.get(_index).getTV()));
	        i.putExtra("plain_text_title", MovieItems.get(_index).getTitle());
	        i.putExtra("nyt_critics_pick", Boolean.toString(MovieItems.get(_index).getNYTPick()));
	        i.putExtra("mpaa", MovieItems.get(_index).getMpaaRating());
	        i.putExtra("extra_info", MovieItems.get(_index).getExtraInfo());
	        i.putExtra("id", Integer.toString(MovieItems.get(_index).getMovieId()));
	        i.putExtra("hd", Boolean.toString(MovieItems.get(_index).getHD()));
	        i.putExtra("tiny_box_art", MovieItems.get(_index).getImgURI());
            i.putExtra("netflix_id", MovieItems.get(_index).getNetflixId());
	        startActivity(i); 
        } catch (Exception e) {
            Log.e("Error", "Error in code:"+e.toString());
            e.printStackTrace();
        }
      }
    
	private void init() throws Exception {
		initBookmark();	
		setTitle(ext_genre);
	   	String s = "http://instantwatcher.com/iphone/" + ext_path + "/" + ext_genreType;
	 }

	private void initBookmark() {
		bookmarkHash = new HashMap<String, String>();
		bmFileName = getString(R.string.bookmark_file);
		hf = new hashFile();
	    // A non-null result leads to a second doLoad call whose map replaces the empty one. A null
	    // result leaves bookmarkHash empty rather than null, so loadBookmarkList can iterate it.
	    if (hf.doLoad(bmFileName,this) != null) {
	    	bookmarkHash = hf.doLoad(bmFileName,this);
	    }

	}

    private void loadBookmarkList() {
		int resID; 

        resID = R.layout.row_bookmark;
        // A fresh list and adapter on every call, so a reload after deletion does not append
        // duplicates.
        MovieItems = new ArrayList<MovieItem>();
        aa = new MovieLazyAdapter(this, resID, MovieItems);
        myListView.setAdapter(aa);
        for (String jsonText: bookmarkHash.values()) {
        	
		    // The try sits inside the loop, so a bookmark that fails to parse or lacks a required
		    // key is skipped alone. Only extra_info and instant_available_from have defaults here
		    // ("" and "-"). Rows follow HashMap value order.
		    try {
            	jObject = new JSONObject(jsonText);
		    	String title = jObject.getString("plain_text_title");
		    	String releaseyear = jObject.getString("release_year");
		    	String extrainfo = jObject.optString("extra_info","");
		    	String mpaaRating = jObject.getString("mpaa"); 
		    	String availableFrom = jObject.optString("instant_available_from","-");
		    	String icon = jObject.getString("tiny_box_art");
		    	String netflixId = jObject.getString("netflix_id");
	            boolean bTV = jObject.getBoolean("tv");
		        boolean bHD = jObject.getBoolean("hd");
		        boolean bNYTpick = jObject.getBoolean("nyt_critics_pick");
		        float nfRating = (float)jObject.getDouble("average_rating");
		        int rtScore = jObject.getInt("rt_score");  
		        int movie_id = jObject.getInt("id"); 

	        MovieItem gItem = new MovieItem(title, releaseyear, mpaaRating, extrainfo, availableFrom, ext_genreType, icon, bTV, bHD, bNYTpick, nfRating, rtScore, movie_id, netflixId, releaseyear);

	        // Re-ticks rows still listed in delHash, e.g. after a pause and resume with boxes
	        // checked.
	        if (delHash.get(Integer.toString(movie_id)) != null) {
	        	gItem.setCheckBox(true);
	        }	        
	        aa.add(gItem);
		    }
		    catch (JSONException e) {
		        e.printStackTrace();
			}
		}   
        
		aa.notifyDataSetChanged();
	}

	/**
	 * Returns true only when at least one id was checked. It then removes those ids from
	 * bookmarkHash, empties delHash and writes the map back. With nothing checked it writes
	 * nothing.
	 */
	private boolean deleteBookmarks() {
		boolean b = false;
		
		if (delHash.size() > 0) {
		    Iterator<String> keys = delHash.keySet().iterator();
			while (keys.hasNext()) {
			    String key = keys.next();
			    bookmarkHash.remove(key);
			}
			delHash.clear();
			hf.doSave(bookmarkHash, bmFileName, this);
			b = true;
		} 
		return b;
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_menu_bm_del, menu);
        return true;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.settings:
            Intent i = new Intent(this, IwPreferences.class);
            startActivityForResult(i, SHOW_PREFERENCES);                    
            return true;
        case R.id.bookmark_del:
        	if (deleteBookmarks() == true) {
                Toast.makeText(this, "Selected bookmarks deleted", Toast.LENGTH_LONG).show();
                loadBookmarkList();
        	} else {
                Toast.makeText(this, "No bookmarks selected", Toast.LENGTH_LONG).show();
        	}
        	return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSearchRequested() {
    	String s = getString(R.string.search_tab_no);
		((StartTabMultiActivity) getParent()).selectTab(Integer.parseInt(s));
    			
        return false;  // don't go ahead and show the search box
    }
}
