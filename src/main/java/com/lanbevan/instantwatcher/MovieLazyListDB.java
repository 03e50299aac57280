/*
 * Lists the titles of one genre, fetching them from a JSON web service and caching them in a
 * database table through MovieDBAdapter. onCreate opens the database and then does one of two
 * things: if the application-wide map hm has no entry for the genre, it starts a worker thread
 * (run, then init, then getJacksonFromURL, which streams each title into the table); otherwise it
 * reads the preferences and loads rows at once. When the worker ends, it posts an empty message,
 * and the handler then dismisses the progress dialog, records a successful fetch in hm, reads the
 * preferences, loads the rows and requests an ad. updateFromPreferences must run before
 * loadGenreListFromDB, because the WHERE and ORDER BY clauses come from the pref_ fields it fills.
 * loadGenreListFromDB closes the database when done, so a later reload reopens it through
 * prepareDB first.
 */
package com.lanbevan.instantwatcher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the titles of one genre. The first visit, and any after a failed fetch, fetches the list
 * from the web on a worker thread and stores it in the database. Every display then reads the list back from the database,
 * filtered and sorted by the user's preferences.
 */
public class MovieLazyListDB extends Activity implements Runnable {
	
	/**
	 * Request code for the settings screen; onActivityResult reloads the list only for this code
	 * with RESULT_OK.
	 */
	private static final int SHOW_PREFERENCES = 1;
	private static final int ON = 4;
	private static final int OFF = 5;
	
	/**
	 * The "genreID" extra: it is the key in the application map hm, the last URL segment, the
	 * genre_type value stored with each title and the genre_type filter when reading back.
	 */
	private String ext_genreType;
	/**
	 * Display name of the genre, used in the window title; it also decides whether extra_info is
	 * kept from the JSON.
	 */
	private String ext_genre;
	/**
	 * URL segment placed between the base URL resource and the genre id.
	 */
	private String ext_path;
    private ListView myListView;
    /**
     * Rebuilt on every load; onDestroy stops its image loader thread.
     */
    private MovieLazyAdapter aa;

    /**
     * Opened by prepareDB and closed at the end of loadGenreListFromDB, so every load needs a
     * prepareDB call before it.
     */
    MovieDBAdapter gDBAdapter;
    Cursor movieCursor;
       
    /**
     * Rows in display order; the click listener indexes it by list position, so it must match what
     * the adapter shows.
     */
    private ArrayList<MovieItem> MovieItems;
    /**
     * Created only by start(), so it stays null when the list came from the cache; onPause checks
     * for that.
     */
    private ProgressDialog pd;
	private JSONObject jObject;
	private JSONArray jsArray;
	
	private boolean bFilterOn;
	// set by the worker once the whole list is in the database
	private boolean bFetched;

	/**
	 * True sorts ascending, false descending.
	 */
	private boolean pref_bOrder;
	/**
	 * Column name placed directly into the ORDER BY clause: release_year, available_from, or
	 * another column, which the title shows as "by title".
	 */
	private String pref_orderByField;
	/**
	 * 0 shows movies and TV, 1 only rows with tv=0, 2 only rows with tv=1.
	 */
	private int pref_movies_tv;
	private boolean pref_bHD;
	private boolean pref_bNYTPick;
	/**
	 * Applied as a filter only when above 1, the default.
	 */
	private int pref_minNetflix;
	/**
	 * Applied only when above 0; titles stored with -1 for a missing score drop out whenever this
	 * filter applies.
	 */
	private int pref_minRTScore;
	private Configuration configuration;
	
	private AdView mAdView;
	
	
	// handler for thread termination
	private Handler handler = new Handler() {
		// Runs on the UI thread because the handler is created with the activity there, so
		// touching views and the dialog is allowed even though the worker sends the message.
		public void handleMessage (Message msg) {
			
			// Only reached after start(), which created pd, so it is not null here.
			pd.dismiss();
			
			try
			{
				// track that this request has already been made; a failed one is made again on the next visit
				if (bFetched)
					((IwApplication) getApplication()).hm.put (ext_genreType, 1);
				
				// Preferences must be read before the load, since the filter and sort clauses are
				// built from them.
				updateFromPreferences();
	
				
				loadGenreListFromDB();
				
				// The ad request is made only after the list is shown.
				initAd();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d ("IW_MOVIELAZYLIST", "OnCreate");
	    super.onCreate(savedInstanceState);
	    // The layout must hold android.R.id.list and admob_view, which later lookups rely on.
	    setContentView(R.layout.main_ads);
	    
	    configuration = getResources().getConfiguration();

	    // Without extras the three genre fields stay null; getWhereClause then writes genre_type =
	    // 'null'.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	            ext_genre = extras.getString("genre");
	            ext_genreType = extras.getString("genreID");	
	            ext_path = extras.getString("path");
	    }
	    
	    myListView = (ListView)findViewById(android.R.id.list);
	    
	    try	    
	    {  
	    	// The database is opened in both branches, because the worker inserts into it and the
	    	// direct load reads from it.
	    	prepareDB();

	    	// fetch the list from the web unless it was already retrieved; otherwise load it from the db now
	    	if (((IwApplication) getApplication()).hm.get (ext_genreType) == null)
	    		start();
	    	else 
	    	{
	        	// Cached branch: no worker and no progress dialog, the list is built right away.
	        	updateFromPreferences();
	        	loadGenreListFromDB();
	    	}
        }
        catch (Exception e) 
        {
		    e.printStackTrace();	
		}
		
	    
	}
	
	
	// handle any action listener events here
	public void setupEvents() {
        // The listener reads MovieItems when clicked, not when set, so after a reload it uses the
        // new list; each load calls this again and replaces the listener.
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                try
                {
    				Log.d("MOVIEADAPTER", String.valueOf(position));
    				// Numbers and booleans go to WebViewer as strings, for example a rating of 4.5
    				// as "4.5" and HD as "true".
    				Intent i = new Intent(MovieLazyListDB.this, WebViewer.class);
    				i.putExtra("average_rating", Float.toString(MovieItems.get(position).getNFRating()));
    				i.putExtra("rt_score", Integer.toString(MovieItems.get(position).getRTScore()));
    				i.putExtra("release_year", MovieItems.get(position).getReleaseYear());
    				i.putExtra("tv", Boolean.toString(MovieItems.get(position).getTV()));
    				i.putExtra("plain_text_title", MovieItems.get(position).getTitle());
    				i.putExtra("nyt_critics_pick", Boolean.toString(MovieItems.get(position).getNYTPick()));
    				i.putExtra("mpaa", MovieItems.get(position).getMpaaRating());
    				i.putExtra("extra_info", MovieItems.get(position).getExtraInfo());
    				i.putExtra("available_from", MovieItems.get(position).getAvailableFrom());
    				i.putExtra("id", Integer.toString(MovieItems.get(position).getMovieId()));
    				i.putExtra("hd", Boolean.toString(MovieItems.get(position).getHD()));
    				i.putExtra("tiny_box_art", MovieItems.get(position).getImgURI());
    				i.putExtra("netflix_id", MovieItems.get(position).getNetflixId());
    				Log.d("MovieLazyListDB", "netflix_id: " + MovieItems.get(position).getNetflixId());

    				startActivity(i);
                } catch (Exception e)
                {
                    Log.e("Error","Error in code:" + e.toString());
                    e.printStackTrace();
                }					     
            }
        });
    }

	/**
	 * kick off thread to retrieve movie list
	 */
	private void start() {
		// Indeterminate and not cancelable, so it stays until the handler or onPause dismisses it.
		pd = ProgressDialog.show(this, "One moment please...", "Retrieving movie information", true, false);
	    // The new thread runs this activity's run().
	    Thread thread = new Thread(this);
	    thread.start();
	}
	

	/**
	 * The system calls this to perform work in a worker thread and
	 * send it back to the handler.
	 */
	public void run() {
		// Failures in init are only logged, so bFetched stays false and the genre is fetched again
		// on the next visit.
		try {
			init();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Sent whether init succeeded or threw, so the dialog is always dismissed and the database
		// list is always shown.
		handler.sendEmptyMessage(0);
	}

	private void prepareDB() {
		gDBAdapter = new MovieDBAdapter(this);
		// Every caller goes through here before using gDBAdapter.
		gDBAdapter.openOrReCreate();
	}

	// retrieve data from web and insert into database   
	private void init() throws Exception {
    	// runs on the worker thread; the title is a view, so it is set on the UI thread
    	runOnUiThread (new Runnable() { public void run() { setTitle (ext_genre); } });
    	
    	// For example a path of "genres" and a genre id of "12" give the base URL resource
    	// followed by "genres/12".
    	String sURL = getString(R.string.url_path) + ext_path + "/" + ext_genreType;
    	Log.d("JSON_URL", sURL);
    	
    	// titles stored by an earlier download that failed part way go first
    	gDBAdapter.removeGenre (ext_genreType);
    	// use jackson streaming API
    	getJacksonFromURL (sURL);

    }

	
	// read genre list from web and load into db
	private void loadGenreListIntoDB() {
		// Reads jsArray, which must be filled before the call; each title is inserted on its own,
		// and a JSONException skips only that title, because the try is inside the loop.
		String title;
    	String releaseyear;
    	String extrainfo;
    	String mpaaRating;
    	String availableFrom;
    	String icon;
    	String netflixId;
		boolean bTV;
		boolean bHD;
		boolean bNYTpick;
		float nfRating;
		int rtScore;
		int movie_id;

		MovieItem gItem;
		for (int index = 0; index < jsArray.length(); index++) {
			try {
				 { // extract attributes from json
					 title = jsArray.getJSONObject(index).getString("plain_text_title");
					 releaseyear = jsArray.getJSONObject(index).getString("release_year");
					 // extra_info is kept only for the New, Popular New and Expiring genres; other
					 // genres store an empty string.
					 extrainfo = "";
					 if (ext_genre.equals("New") || ext_genre.equals("Popular New") || ext_genre.equals("Expiring"))
						 extrainfo = jsArray.getJSONObject(index).optString("extra_info", "");
					 availableFrom = jsArray.getJSONObject(index).getString("instant_available_from");
					 mpaaRating = jsArray.getJSONObject(index).getString("mpaa");
					 icon = jsArray.getJSONObject(index).getString("tiny_box_art");
					 netflixId = jsArray.getJSONObject(index).getString("netflix_id");
					 bTV = jsArray.getJSONObject(index).getBoolean("tv");
					 bHD = jsArray.getJSONObject(index).getBoolean("hd");
					 bNYTpick = jsArray.getJSONObject(index).getBoolean("nyt_critics_pick");
					 nfRating = (float) jsArray.getJSONObject(index).getDouble("average_rating");
					 rtScore = jsArray.getJSONObject(index).optInt("rt_score", -1); // -1 when there is no score
					 movie_id = jsArray.getJSONObject(index).getInt("id");
					 // The release year is passed twice, in the same argument order that the other
					 // MovieItem constructions here use.
					 gItem = new MovieItem(title, releaseyear, mpaaRating, 
										extrainfo, availableFrom, ext_genreType, icon,
										bTV, bHD, bNYTpick, nfRating, rtScore, movie_id, netflixId, releaseyear);
					 gDBAdapter.insertTitle (gItem);
				 }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}    
	// read list with Jackson streaming parser
    private void getJacksonFromURL (String sURL)
    {
    	// Streams the response instead of building a whole JSON tree, and inserts each title as
    	// soon as its object closes.
    	Log.d ("JACKSON", "beginning");
    	
    	String title = "";
    	String releaseyear = "";
    	String extrainfo = "";
    	String availableFrom = "";
    	String mpaaRating = "";
    	String icon = "";
    	String netflixId = "";
    	boolean bTV = false;
    	boolean bHD = false;
    	boolean bNYTpick = false;
    	float nfRating = 0;
    	int rtScore = 0;
    	int movie_id = 0;
    	
    	JsonFactory factory = new JsonFactory();
    	JsonParser jp;
		try {
	    	// The parser reads straight from the URL's stream, so network errors show up as
	    	// IOException during the calls to nextToken.
	    	jp = factory.createJsonParser (new URL(sURL));
	    	Log.d ("JACKSON", "created parser");
	        // The body must be one object whose fields are read by the loop below.
	        jp.nextToken(); // will return JsonToken.START_OBJECT
	        
	        // fields missing from a title take the defaults set before each title
	        while (jp.nextToken() != JsonToken.END_OBJECT) {
	            // Only a "titles" field is accepted; any other field throws an
	            // IllegalStateException, which these catches do not handle, so it reaches run(),
	            // which logs it, and bFetched stays false.
	            String fieldname = jp.getCurrentName();
	            
	            Log.d ("JACKSON", "fieldname: " + fieldname);
	            // For "titles" this lands on the array start; an empty array makes the next
	            // nextValue return END_ARRAY at once.
	            jp.nextToken(); // move to [, if no values, may be ']'(END_ARRAY)
	            if ("titles".equals(fieldname)) { // contains an array
	                // nextValue moves onto each title's START_OBJECT, and the inner loop consumes
	                // that object up to its END_OBJECT.
	                while (jp.nextValue() != JsonToken.END_ARRAY) {
	                	// each title starts from the defaults, so a field it lacks is not the previous title's
	                	title = releaseyear = extrainfo = availableFrom = mpaaRating = icon = netflixId = "";
	                	bTV = bHD = bNYTpick = false;
	                	nfRating = 0;
	                	rtScore = -1; // no score
	                	movie_id = 0;
	                	
	                    // iterate over each field of the title
	            	    while (jp.nextToken() != JsonToken.END_OBJECT)
	            	    {
	            	    	// Inside a title object each pass reads a field name and then steps
	            	    	// onto its value.
	            	    	String titleAttr = jp.getCurrentName();
	            	    	jp.nextToken();
	            	    	if ("plain_text_title".equals(titleAttr))
	            	    		title = jp.getText();
	            	    	else if ("release_year".equals(titleAttr))
	            	    		releaseyear = jp.getText();
	            	    	else if ("extra_info".equals(titleAttr))
	            	    		extrainfo = jp.getText();
	            	    	else if ("instant_available_from".equals(titleAttr))
	            	    		availableFrom = jp.getText();
	            	    	else if ("mpaa".equals(titleAttr))
	            	    		mpaaRating = jp.getText();
	            	    	else if ("tiny_box_art".equals(titleAttr))
	            	    		icon = jp.getText();	 
	            	    	else if ("netflix_id".equals(titleAttr))
	            	    		netflixId = jp.getText();	 
	            	    	else if ("tv".equals(titleAttr))
	            	    		bTV = jp.getBooleanValue();	 
	            	    	else if ("hd".equals(titleAttr))
	            	    		bHD = jp.getBooleanValue();	 
	            	    	else if ("nyt_critics_pick".equals(titleAttr))
	            	    		bNYTpick = jp.getBooleanValue();
	            	    	else if ("average_rating".equals(titleAttr))
	            	    	{
	            	    		// Parsed from text, so "3.7" gives 3.7f; non-numeric text throws a
	            	    		// NumberFormatException that propagates to run().
	            	    		String snfRating = jp.getText();
	            	    		nfRating = Float.parseFloat(snfRating);
	            	    	}	
	            	    	else if ("rt_score".equals(titleAttr)) {
	            	    		// A JSON null comes back from getText as "null" and is stored as
	            	    		// -1, for example "87" gives 87 and null gives -1.
	            	    		String srtScore = jp.getText();
	            	    		if ("null".equals(srtScore)) rtScore = -1;
	            	    		else rtScore = Integer.parseInt(srtScore);
	            	    	}	
	            	    	else if ("id".equals(titleAttr))
	            	    		movie_id = jp.getIntValue();	            	    	
	            	    } // while not end of title object
	            	    
						 // Rows are stored one at a time, so an error part way leaves the earlier
						 // titles in the table; init removes them before the next attempt.
						 MovieItem gItem = new MovieItem(title, releaseyear, mpaaRating, 
									extrainfo, availableFrom, ext_genreType, icon,
									bTV, bHD, bNYTpick, nfRating, rtScore, movie_id, netflixId, releaseyear);
						 gDBAdapter.insertTitle (gItem);				 	            	    
	            	    
	                } // while nextvalue not end array
	            } else {
	                throw new IllegalStateException("Unrecognized field '"+fieldname+"'!");
	            }
	        }
	        // Reached only after the whole top-level object is parsed.
	        jp.close(); // ensure resources get cleaned up timely and properly
	        // Read by the handler on the UI thread to mark the genre as fetched in hm.
	        bFetched = true;
		} catch (JsonParseException e) {
			// These failures leave bFetched false, so the genre is not marked and is fetched again
			// next time.
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
    }
    
	// determine what to sort by based on preferences; default is "release_year desc"
	private String getOrderBy()
	{
		// For example a field of "title" with pref_bOrder false gives "title desc".
		String sPrefix = "desc";
		if (pref_bOrder) sPrefix = "asc";
		
		String sOrderByClause = pref_orderByField + " " + sPrefix;
		
		return sOrderByClause;
	}
	
	// determine what to filter by based on preferences; default is genre_type = 'blah'
	private String getWhereClause() {

		// single quotes are doubled so the genre stays inside the SQL string literal
		String sWhereClause = "genre_type = '" + (ext_genreType == null ? null : ext_genreType.replace("'", "''")) + "'";

		// Flags are compared as 1 and 0, the form they have when read back with getInt.
		String sTRUE = "1";
		String sFALSE = "0";
		
		// Values other than 1 and 2, such as the default 0, add no tv condition.
		if (pref_movies_tv == 1)
			sWhereClause += " and tv=" + sFALSE;
		else if (pref_movies_tv == 2)
			sWhereClause += " and tv=" + sTRUE;

		if (pref_bHD)
			sWhereClause += " and hd=" + sTRUE;
		
		if (pref_bNYTPick)
			sWhereClause += " and nyt_critics_pick=" + sTRUE;

		// For example a minimum of 3 adds " and nf_rating>=3".
		if (pref_minNetflix > 1)
			sWhereClause += " and nf_rating>=" + pref_minNetflix;
		
		if (pref_minRTScore > 0)
			sWhereClause += " and rt_score>=" + pref_minRTScore;
		
		// For example genre "12" with TV only and HD gives "genre_type = '12' and tv=1 and hd=1".
		return sWhereClause;
	}
	
	
	
	// read genre list from database
	private void loadGenreListFromDB() {
		// Needs updateFromPreferences and prepareDB first, because it builds its clauses from the
		// pref_ fields and closes gDBAdapter when done.
		String WHERE = getWhereClause();
		String ORDERBY = getOrderBy();
		
		Log.d ("DBWHERE", WHERE + "," + ORDERBY);
    	movieCursor = gDBAdapter.getSomeMovieItemsCursor (WHERE, ORDERBY);

		// The cursor is managed only while it is read; it is released and closed below once every
		// row has been copied into MovieItems.
		startManagingCursor (movieCursor);
		
	    int resID = R.layout.row;
	    // A new list and adapter replace the old display, so a reload does not add to the earlier
	    // rows.
	    MovieItems = new ArrayList<MovieItem>();
		aa = new MovieLazyAdapter (this, resID, MovieItems);
	    
		myListView.setAdapter(aa);

		String movieTitle;
    	String releaseYear;
    	String mpaaRating;
    	String extraInfo;
    	String availableFrom;
    	String boxArt;
    	String netflixId;
    	int movieId;
		int tv;
		int hd;
		int nytPick;
		float nfRating;
		int rtScore;
		
		// An empty result leaves an empty list but still sets up clicks and closes everything.
		if (movieCursor.moveToFirst()) {
			do {
				movieTitle = movieCursor.getString(movieCursor.getColumnIndex("title"));
				releaseYear = movieCursor.getString(movieCursor.getColumnIndex("release_year"));
				mpaaRating = movieCursor.getString(movieCursor.getColumnIndex("mpaa_rating"));
				extraInfo = movieCursor.getString(movieCursor.getColumnIndex("extra_info"));
				availableFrom = movieCursor.getString(movieCursor.getColumnIndex("available_from"));
				boxArt = movieCursor.getString(movieCursor.getColumnIndex("box_art"));
				netflixId = movieCursor.getString(movieCursor.getColumnIndex("netflix_id"));
				movieId = movieCursor.getInt(movieCursor.getColumnIndex("movie_id"));
				tv = movieCursor.getInt(movieCursor.getColumnIndex("tv"));
				hd = movieCursor.getInt(movieCursor.getColumnIndex("hd"));
				nytPick = movieCursor.getInt(movieCursor.getColumnIndex("nyt_critics_pick"));
				nfRating = movieCursor.getFloat(movieCursor.getColumnIndex("nf_rating"));
				rtScore = movieCursor.getInt(movieCursor.getColumnIndex("rt_score"));
			
				// The stored value starts with a yyyy-MM-dd date; a shorter one, such as the empty
				// default, is shown as it is. The date is shown as "MMMM d, yyyy".
				String availableFromFormatted = availableFrom.length() >= 10 ? availableFrom.substring(0, 10) : availableFrom;
				// A short or non-date value makes parse throw a ParseException; it is caught below
				// and the value is shown unchanged.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM d, yyyy");
				Date availableFromDate;
				try {
					availableFromDate = sdf.parse(availableFromFormatted);
					availableFromFormatted = sdf2.format(availableFromDate);
    		    	// The cutoff is 31 days before now.
    		    	Calendar cal = Calendar.getInstance();
    	    		cal.setTime(cal.getTime());
    	    		cal.add(Calendar.DAY_OF_MONTH, -31);
    	    		Date oneMonthAgo = cal.getTime();
    	    		// Dates after the cutoff get "NEW: Available", and older ones get "Available"
    	    		// followed by the long form of the date.
    	    		if (availableFromDate.compareTo(oneMonthAgo) > 0)
    	    		{   	
    	    			availableFromFormatted = "NEW: Available " + availableFromFormatted;
    	    		}
    	    		else if (availableFromDate.compareTo(oneMonthAgo) < 0)
    		    		availableFromFormatted = "Available " + availableFromFormatted;
    		    	else if (availableFromDate.compareTo(oneMonthAgo) == 0)
    		    		availableFromFormatted = "NEW: Available " + availableFromFormatted;
    		    	else
    		    		System.out.println ("How to get here?");
				} catch (ParseException e) {				
					e.printStackTrace();
				}
    		
		    	// The item carries the formatted text in place of the stored date, which is what
		    	// the row and WebViewer receive.
		    	MovieItem gItem = new MovieItem(movieTitle, releaseYear, mpaaRating, 
		    									extraInfo, availableFromFormatted, ext_genreType, boxArt, 
		    									(tv != 0), (hd!= 0), (nytPick != 0), nfRating, rtScore, movieId, netflixId, releaseYear);			    
		    	MovieItems.add(gItem);
			} while (movieCursor.moveToNext());			
		}
    	
 		// Redraws the list with the rows that were added directly to MovieItems.
 		aa.notifyDataSetChanged();

 		setupEvents();
 		stopManagingCursor (movieCursor);
 		movieCursor.close();
 		// Closing here is why onActivityResult calls prepareDB before loading again.
 		gDBAdapter.close();

	}

	
	
	/**
	 * Builds the list straight from jsArray without the database; rt_score and extra_info are
	 * required here, and because the try wraps the loop, a JSONException stops all remaining
	 * titles.
	 */
	private void loadGenreList() {
		
		
	    int resID = R.layout.row;
	    MovieItems = new ArrayList<MovieItem>();
		aa = new MovieLazyAdapter (this, resID, MovieItems);
	    
		myListView.setAdapter(aa);
		
		String title;
    	String releaseyear;
    	String extrainfo;
    	String mpaaRating;
    	String availableFrom;
    	String icon;
    	String netflixId;
		boolean bTV;
		boolean bHD;
		boolean bNYTpick;
		float nfRating;
		int rtScore;
		int movie_id;

		MovieItem gItem;
		int index = 0;
		try {
			for (; index < jsArray.length(); index++) {
				 { // extract attributes from json
					 title = jsArray.getJSONObject(index).getString("plain_text_title");
					 releaseyear = jsArray.getJSONObject(index).getString("release_year");
					 extrainfo = "";
					 if (ext_genre.equals("New") || ext_genre.equals("Popular New") || ext_genre.equals("Expiring"))
						 extrainfo = jsArray.getJSONObject(index).getString("extra_info");
					 mpaaRating = jsArray.getJSONObject(index).getString("mpaa");
					 availableFrom = jsArray.getJSONObject(index).getString("instant_available_from");
					 icon = jsArray.getJSONObject(index).getString("tiny_box_art");
					 netflixId = jsArray.getJSONObject(index).getString("netflix_id");
					 bTV = jsArray.getJSONObject(index).getBoolean("tv");
					 bHD = jsArray.getJSONObject(index).getBoolean("hd");
					 bNYTpick = jsArray.getJSONObject(index).getBoolean("nyt_critics_pick");
					 nfRating = (float) jsArray.getJSONObject(index).getDouble("average_rating");
					 rtScore = jsArray.getJSONObject(index).getInt("rt_score");
					 movie_id = jsArray.getJSONObject(index).getInt("id");
					 gItem = new MovieItem(title, releaseyear, mpaaRating, 
										extrainfo, availableFrom, ext_genreType, icon,
										bTV, bHD, bNYTpick, nfRating, rtScore, movie_id, netflixId,
										releaseyear);
					 aa.add(gItem);
				 }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		aa.notifyDataSetChanged();

	}    
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.movie_menu, menu);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        
    	boolean result = true;
        switch (item.getItemId()) {    	    	
            case R.id.home:
            {
            	finish();
            	break;
            }
            // The result comes back to onActivityResult under SHOW_PREFERENCES.
            case R.id.settings:
            {
            	Intent i = new Intent (MovieLazyListDB.this, IwPreferences.class);
	    		// Tells the preferences screen which set of settings to show.
	    		i.putExtra ("path", "lists");
	    		startActivityForResult (i, SHOW_PREFERENCES);
            	break;
            }
            default:
            {
            	// Items this activity does not handle are passed to the default handling.
            	result = super.onOptionsItemSelected(item);
            }
        }
    	return result;
    	
    }
    
    
    // read from sharedpreferences
	private void updateFromPreferences() {
		  // Numeric preferences are stored as strings and parsed; a non-numeric value throws a
		  // NumberFormatException, which onCreate and the handler catch but onActivityResult does
		  // not.
		  Context context = getApplicationContext();
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		  
		  pref_minNetflix =	Integer.parseInt(prefs.getString ("PREF_NF_RATING", "1"));
		  pref_minRTScore =	Integer.parseInt(prefs.getString ("PREF_RT_SCORE", "0"));
		  pref_bOrder = 	prefs.getBoolean ("PREF_ORDER", false);
		  pref_orderByField=prefs.getString  ("PREF_ORDER_BY", "release_year");
		  pref_movies_tv =	Integer.parseInt(prefs.getString ("PREF_MOVIES_TV", "0"));
		  pref_bHD = 		prefs.getBoolean ("PREF_HD", false);
		  pref_bNYTPick = 	prefs.getBoolean ("PREF_NYT", false);
		  
		  if (pref_minNetflix > 1 || pref_minRTScore > 0 || pref_movies_tv > 0 || pref_bHD || pref_bNYTPick)
		  {
		    	bFilterOn = true;
		    	setTitle (ext_genre + "   (Filtered)");
		  }
			 
		  String sFilterTitle = "";
		  String sOrderTitle = "";
		  String sDirection = ", descending)";
		  
		  if (pref_bOrder) sDirection = "-ascending)";
		  
		  if (pref_minNetflix > 1 || pref_minRTScore > 0 || pref_movies_tv > 0 || pref_bHD || pref_bNYTPick)
		  {
		    	bFilterOn = true;
		    	sFilterTitle = " (Filtered)";
		  }
		  
		  if (pref_orderByField.equals("release_year") == true)
			  sOrderTitle = " (by release year";
		  else if (pref_orderByField.equals("available_from") == true)
			  sOrderTitle = " (by available date";
		  else
			  sOrderTitle = " (by title";
		  
	    	// For example "Drama" with a filter, sorted by title ascending, gives "Drama
	    	// (Filtered) (by title-ascending)"; with no filter, by release year, descending, it
	    	// gives "Drama (by release year, descending)".
	    	setTitle (ext_genre + sFilterTitle + sOrderTitle + sDirection);
				
	}

	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data); 
		
		if (requestCode == SHOW_PREFERENCES) {
			if (resultCode == RESULT_OK) {
				Log.d ("IW_MOVIELAZYLIST", "OnActivityResult 1");
				// Reopens the database that the last load closed, then reloads with the new
				// preferences.
				prepareDB();
				updateFromPreferences();
				loadGenreListFromDB();
				
			}
		}
	}
	
	/**
	 * The search key opens the tab activity on the search tab, and returning false skips the
	 * default search UI.
	 */
	public boolean onSearchRequested() {
	        Intent i = new Intent (this, StartTabMultiActivity.class);
			String searchTab = getString (R.string.search_tab_no);
			i.putExtra ("tabId", searchTab);
	    	startActivity (i);
	        return false;
	}

	
	@Override
    protected void onDestroy() {
        // aa is null if no load has finished yet.
        if (aa != null) 
            aa.imageLoader.stopThread();
        super.onDestroy();
    }
	public void onPause() {
		super.onPause();
		
		// pd exists only if a fetch was started.
		if (pd != null)
			pd.dismiss();
	}
    
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
    	super.onConfigurationChanged (newConfig);
    	
    	Log.d ("IW_EVENT", "onConfigurationChanged");
			// The content view is inflated again from the same layout for the new configuration.
			setContentView (R.layout.main_ads);
    }
    
    /**
     * Called from the handler after the list has loaded; the request includes one test device id.
     */
    public void initAd() {
    	Log.d ("IW_EVENT", "MovieLazyList::initAd()");
    	MobileAds.initialize (this);
        // Look up the AdView as a resource and load a request.
        mAdView = (AdView) findViewById (R.id.admob_view);
        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice ("B3EEABB8EE11C2BE770B684D95219ECB")
        .build();
        mAdView.loadAd(adRequest);
    }
    
}
