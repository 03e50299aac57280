/*
 * Lists the titles of one feed chosen by the genre label passed in the intent. onCreate shows a
 * progress dialog and starts a worker thread. run maps the label to a feed name, downloads and
 * parses a JSON array into jsArray, then posts an empty message. The Handler receives it on the
 * main thread, dismisses the dialog and builds MovieItem rows from jsArray. jsArray is the only
 * data handed from worker to UI thread, and it is read only after the message is sent.
 */
package com.lanbevan.instantwatcher;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenresActivity extends ListActivity implements Runnable {
	private String ext_genre;	// genre name ex: Action & Adventure
	private String ext_genreType;	// genre type ex: Action&Adventure
    private JSONArray jsArray;
    private JSONObject jObject;
    private ProgressDialog pd;
   	private ListView myListView;
	private MovieLazyAdapter aa;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        
        // Without extras ext_genre stays null. init then throws on the first equals, run catches
        // it, and the list ends up empty with the error message.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
	        ext_genre = extras.getString("genre");
	        ext_genreType = extras.getString("genreID");
        }

	    myListView = (ListView) findViewById(android.R.id.list);
	    
    	try {
			start();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * The dialog is indeterminate and not cancelable, so it stays until the handler or onDestroy
	 * dismisses it.
	 */
	private void start() {
        pd = ProgressDialog.show(this, "One moment please...",
                "Retrieving movie information", true, false);
                
        Thread thread = new Thread(this);
        thread.start();	
     }
	
	public void run() {
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Sent after init whether it returned or threw an exception, so the dialog is dismissed
        // either way.
        handler.sendEmptyMessage(0);
	}

    /**
     * Initialised as the activity is constructed on the main thread, so the Handler is bound to
     * the main looper and handleMessage may touch views.
     */
    private Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pd.dismiss();
    		try {
    			// If the fetch failed, jsArray is null, this throws and is caught, and the list
    			// stays empty with a message.
    			loadGenreList();
    		} catch (Exception e) {
    			Toast.makeText(GenresActivity.this, "Unable to retrieve movie information.", Toast.LENGTH_LONG).show();
    			e.printStackTrace();
    		}
        }
    };
	
	/**
	 * Picks the feed by exact label match. "Highest Rated" gives highest_rated.json, "Most Popular
	 * in Last 24 Hours" and "Recently Queued" both give popular.json, and any unmatched label
	 * gives popular_new.json.
	 */
	private void init() throws Exception {	
	   	String filename;

	   	if (ext_genre.equals("New") == true) {
	   		filename = "new";
	   	} else if (ext_genre.equals("Popular New") == true) {
	   		filename = "popular_new";
	   	} else if (ext_genre.equals("Popular") == true) {
	   		filename = "popular";
	   	} else if (ext_genre.equals("Expiring") == true) {
	   		filename = "expiring";
	   	} else if (ext_genre.equals("Highest Rated") == true) {
	   		filename = "highest_rated";
	   	} else if (ext_genre.equals("Lowest Rated") == true) {
	    	filename = "lowest_rated";
	   	} else if (ext_genre.equals("Most Popular in Last 24 Hours") == true) {
	    	filename = "popular";
	   	} else if (ext_genre.equals("Recently Queued") == true) {
	    	filename = "popular";
	    } else {
	    	filename = "popular_new";
	    }

		// runs on the worker thread; the title is a view, so it is set on the UI thread
		runOnUiThread(new Runnable() { public void run() { setTitle(ext_genre); } });
	   	String sURL = "http://instantwatcher.com/titles/" + filename + ".json";
        
	   	// Blocks on network I/O, which is why this runs off the UI thread. A network or parse
	   	// error propagates to run and leaves jsArray null.
	   	jsArray = getJSONArrayFromURL(sURL);
	 }
	
	private void loadGenreList() throws Exception {
		int resID; 
		
        resID = R.layout.row;
        // Each call builds a fresh list and adapter, so rows never accumulate across calls.
        ArrayList<MovieItem> MovieItems = new ArrayList<MovieItem>();
        aa = new MovieLazyAdapter(this, resID, MovieItems);
        myListView.setAdapter(aa);
        // A missing key other than extra_info or rt_score in any entry throws out of the loop: rows
        // added before it remain, the rest are dropped.
        for (int a=0;a<jsArray.length();a++) {
		    	String title = jsArray.getJSONObject(a).getString("plain_text_title");
		    	String releaseyear = jsArray.getJSONObject(a).getString("release_year");
		    	String extrainfo = jsArray.getJSONObject(a).optString("extra_info", "");
		    	String mpaaRating = jsArray.getJSONObject(a).getString("mpaa"); 
		    	String availableFrom = jsArray.getJSONObject(a).getString("instant_available_from");
		    	String icon = jsArray.getJSONObject(a).getString("tiny_box_art");
		    	String netflixId = jsArray.getJSONObject(a).getString("netflix_id");
	            boolean bTV = jsArray.getJSONObject(a).getBoolean("tv");
		        boolean bHD = jsArray.getJSONObject(a).getBoolean("hd");
		        boolean bNYTpick = jsArray.getJSONObject(a).getBoolean("nyt_critics_pick");
		        float nfRating = (float)jsArray.getJSONObject(a).getDouble("average_rating");
		        int rtScore = jsArray.getJSONObject(a).optInt("rt_score", -1); // -1 when there is no score
		        int movie_id = jsArray.getJSONObject(a).getInt("id"); 
		        MovieItem gItem = new MovieItem(title, releaseyear, mpaaRating, extrainfo, availableFrom, ext_genreType, icon, bTV, bHD, bNYTpick, nfRating, rtScore, movie_id, netflixId, releaseyear);
	            aa.add(gItem);
        }
        aa.notifyDataSetChanged();

	}

    @Override
    protected void onDestroy() {
        // The dialog goes with its window; the handler's later dismiss is then a no-op.
        if (pd != null)
            pd.dismiss();
        super.onDestroy();
    }
	
    /**
     * Reads one char at a time until end of stream. The BufferedReader passed in keeps this from
     * hitting the network stream per char.
     */
    private String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
          sb.append((char) cp);
        }
        return sb.toString();
      }
      
      public JSONObject getJSONFromURL(String url) throws IOException, JSONException {
        
        InputStream is = new URL(url).openStream();
        try {
          BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
          String jsonText = readAll(rd);
          JSONObject json = new JSONObject(jsonText);
          return json;
        } finally {
          is.close();
        }
      }

      /**
       * Opens the URL, decodes the body as UTF-8 and parses all of it as one JSON array. The
       * finally block closes the stream also when reading or parsing throws. A body that is not an
       * array throws JSONException.
       */
      public JSONArray getJSONArrayFromURL(String url) throws IOException, JSONException {
    	        
    	        InputStream is = new URL(url).openStream();
    	        try {
    	          BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
    	          String jsonText = readAll(rd);
    	          JSONArray jArray = new JSONArray(jsonText);
    	          return jArray;
    	        } finally {
    	          is.close();
    	        }
    	      }
    }
