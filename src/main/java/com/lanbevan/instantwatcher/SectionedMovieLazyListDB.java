/*
 * Fetches a genre's titles into a local database and shows them as a filtered, sectioned list.
 * onCreate opens the database through prepareDB. It then either starts a worker thread whose run
 * streams the JSON feed into the database row by row, or goes straight to the database when the
 * application-wide map already holds the genre id. The worker signals a Handler bound to the UI
 * thread, which dismisses the progress dialog, records a complete download, reads the settings and
 * calls loadGenreListFromDB. That method queries with a where clause and order built from the
 * settings, builds MovieItemArray with section labels, binds the adapters and click events, then
 * closes the cursor and the database, so every later load must reopen the database first, as
 * onActivityResult does.
 */
package com.lanbevan.instantwatcher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * Lists one genre's titles in labelled sections. The first visit to a genre in this process
 * downloads its JSON into the local database on a worker thread. Later visits, once a download
 * has succeeded, and every reload after the settings change, read only from the database.
 */
public class SectionedMovieLazyListDB extends Activity  implements Runnable {

	/**
	 * Cursor for the current query; loadGenreListFromDB replaces it on each load and closes it
	 * before returning.
	 */
	Cursor movieCursor;
	private SectionedMovieLazyAdapter movieAdapter;
	private SectionListAdapter sectionListAdapter;
	private SectionListView secListView;
	private MovieLazyAdapter lazyAdapter;
	private JSONObject jObject;
	private JSONArray jsArray;
	private ListView myListView;
	/**
	 * Genre name, genre id and feed path from the launching intent; the id keys the application
	 * map, the URL and the where clause.
	 */
	private String ext_genre;
	private String ext_genreType;
	private String ext_path;
	/**
	 * Shown by start while the worker runs; the handler and onDestroy both dismiss it.
	 */
	private ProgressDialog pd;
	private boolean bCollectGarbage = false;
	// set by the worker once the whole list is in the database
	private boolean bFetched;
	
	private ArrayList<MovieItem> MovieItems;
	/**
	 * Rebuilt by every loadGenreListFromDB with one entry per cursor row in query order; it backs
	 * the sectioned adapter, and the click listener reads details from it by index.
	 */
	private MovieItem[] MovieItemArray; 
	
	// Preferences/Filter
	private static final int SHOW_PREFERENCES = 1;
	/**
	 * Filter and order settings, filled by updateFromPreferences and turned into SQL by
	 * getWhereClause and getOrderBy, so they must be read before each load.
	 */
	private int pref_minNetflix;
	private int pref_minRTScore;
	private boolean pref_bOrder;
	private String pref_orderByField;
	private int pref_movies_tv;
	private boolean pref_bHD;
	private boolean pref_bNYTPick;
	private boolean bFilterOn;
	private AdView mAdView;
	
	/**
	 * Opened by prepareDB and closed at the end of loadGenreListFromDB; the worker thread inserts
	 * through this same instance between those two points.
	 */
	MovieDBAdapter gDBAdapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("IWMSG", "onCreate");
        setContentView(R.layout.main_section);
        // Runs after setContentView because initAd looks up the ad view by id in that layout.
        initAd();
        Bundle extras = getIntent().getExtras();
		// Without extras the three fields stay null, and the string joins in init and
		// getWhereClause then contain the text null.
		if (extras!=null){
			ext_genre = extras.getString("genre");
			ext_genreType = extras.getString("genreID");
			ext_path = extras.getString("path");
		}
        try
        {
        	// Opened before either branch, since the download and the database load both use
        	// gDBAdapter.
        	prepareDB();
        	// The application-wide map is keyed by genre id. A null entry means this genre has not
        	// been fetched whole in this process yet. Otherwise the rows already in the database are
        	// reused without a download.
        	if (((IwApplication)getApplication()).hm.get(ext_genreType) == null)  
            {
        		start();
            }
        	else
        	{
        		updateFromPreferences();
        		loadGenreListFromDB();
        	}
        }
        catch (Exception e)
        {
        	// Setup failures are only printed, so the screen is left without a loaded list.
        	e.printStackTrace();
        }
	}		
		
	/**
	 * Called at the end of every loadGenreListFromDB, after the new section adapter is bound, so
	 * the listener always belongs to the adapter built from the current MovieItemArray.
	 */
	private void setupEvents()
	{
		// tell the section list that its children (the movie entries) aren't focusable
		// then let a click on a movie entry open the WebViewer with its details
		secListView.setItemsCanFocus(false);
		sectionListAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        Log.d("MOVIEADAPTER", String.valueOf(index));
		Log.d("SectionList", "Launching WebViewer");
		try{
      		Intent i = new Intent(SectionedMovieLazyListDB.this,WebViewer.class);
      		// Every detail travels as a string extra; the float, int and boolean values are
      		// converted to text first.
      		i.putExtra("average_rating", Float.toString(MovieItemArray[index].getNFRating()));
      		i.putExtra("rt_score", Integer.toString(MovieItemArray[index].getRTScore()));
      		i.putExtra("release_year", MovieItemArray[index].getReleaseYear());
      		i.putExtra("tv", Boolean.toString(MovieItemArray[index].getTV()));
      		i.putExtra("plain_text_title", MovieItemArray[index].getTitle());
      		i.putExtra("nyt_critics_pick",Boolean.toString(MovieItemArray[index].getNYTPick()));
      		i.putExtra("mpaa",MovieItemArray[index].getMpaaRating());
      		i.putExtra("extra_info",MovieItemArray[index].getExtraInfo());
      		i.putExtra("available_from",MovieItemArray[index].getAvailableFrom());
      		i.putExtra("id",Integer.toString(MovieItemArray[index].getMovieId()));
      		i.putExtra("hd",Boolean.toString(MovieItemArray[index].getHD()));
      		i.putExtra("tiny_box_art",MovieItemArray[index].getImgURI());
      		i.putExtra("netflix_id",MovieItemArray[index].getNetflixId());
      		startActivity(i);
		}
		catch (Exception e){
        	// A failure while building the intent is logged and that click is ignored.
        	Log.e("Error","Error in code:" + e.toString());
        	e.printStackTrace();
        }
			}
		});       			
		// The section adapter itself is registered as the list view's click listener.
		secListView.setOnItemClickListener(sectionListAdapter);       				
	}
	
	/**
	 * Shows a modal, indeterminate, non-cancellable dialog, then runs this activity's run on a new
	 * thread; the handler closes the dialog when run ends.
	 */
	private void start()
	{
		pd = ProgressDialog.show(this, "One moment please...", "Retrieving movie information", true, false);
		Thread thread = new Thread(this);
		thread.start();	
	}
	
	@Override
	public void run() {
		try
		{
			init();			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Sent whether init succeeded or not, so the dialog always closes and whatever rows
		// reached the database are shown.
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread, where the dialog and views may be touched.
	 */
	private Handler handler = new Handler()
	{	  		
		@Override
		public void handleMessage(Message msg)
		{
			pd.dismiss();
			try
			{
				// a download that failed is made again on the next visit
				if (bFetched) {
					((IwApplication)getApplication()).hm.put(ext_genreType, 1);
				}
				// Settings are read before the query because getWhereClause and getOrderBy depend
				// on the pref fields.
				updateFromPreferences();
				loadGenreListFromDB();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}			
		}
	};

	/**
	 * Makes and opens a new adapter on each call; both onCreate and the settings reload call it,
	 * because loadGenreListFromDB closes the previous one.
	 */
	private void prepareDB() {
		gDBAdapter = new MovieDBAdapter(this);
        gDBAdapter.openOrReCreate();  
	}
	
	private void init() throws Exception
	{  		
		//ext_genre stores the name of the genre like Comedy
		//ext_genreType stores the catalog/genre#### identifier i.e. what comes after the trailing slash in the url
		// runs on the worker thread; the title is a view, so it is set on the UI thread
		runOnUiThread(new Runnable() { public void run() { setTitle(ext_genre); } });
		// The feed URL is the base string resource, then the path extra, a slash and the genre id.
		String sURL = getString(R.string.url_path) + ext_path + "/" + ext_genreType; 
		Log.d("sURL",sURL);		
		// titles stored by an earlier download that failed part way go first
		gDBAdapter.removeGenre(ext_genreType);
		getJacksonFromURL(sURL);
	}

	/**
	 * Streams the feed with Jackson and inserts one database row as each title object closes, so
	 * the whole feed is never held in memory. The feed must be one object whose only field is
	 * titles, an array of title objects. Any other top-level field throws IllegalStateException
	 * out of this method. Parse and I/O errors are caught here. Both leave bFetched false and keep
	 * the rows already inserted.
	 */
	private void getJacksonFromURL(String sURL) {
		
        URL url;
        String fieldname;
        // These values are declared once for the whole array and reset to their defaults before
        // each title, so a title that omits a key does not keep the previous title's value.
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
        
        Log.d("JACKSON","beginning");
        JsonFactory f = new JsonFactory();
        try {
            // Create a JsonParser instance                       
           	url = new URL(sURL);
           	JsonParser jp = f.createJsonParser(url);
           	Log.d("JACKSON","created parser");
            // Skip the first token (start of the object)
            jp.nextToken();
            // Each pass reads one top-level field name; the next call then moves onto that field's
            // value.
            while((jp.nextToken()) != JsonToken.END_OBJECT) {
                fieldname = jp.getCurrentName(); 
                Log.d("JACKSON","fieldname: " + fieldname);
                jp.nextToken(); 
                if ("titles".equals(fieldname)) {                     
                	// nextValue returns START_OBJECT for each title until the array closes.
                	while(jp.nextValue() != JsonToken.END_ARRAY) {	                	
                		title = releaseyear = extrainfo = availableFrom = mpaaRating = icon = netflixId = "";
                		bTV = bHD = bNYTpick = false;
                		nfRating = 0;
                		rtScore = -1; // no score
                		movie_id = 0;
                		// Each inner pass reads an attribute name and then moves onto its value.
                		// Attributes not named below are passed over by that single step, so every
                		// value is expected to be a scalar.
                		while(jp.nextToken() != JsonToken.END_OBJECT) {
                			String titleAttr = jp.getCurrentName();
                			jp.nextToken();                			
                			if ("plain_text_title".equals(titleAttr)){                				
                				title = jp.getText();                				
                			} else if ("release_year".equals(titleAttr)){                				
                				releaseyear = jp.getText();                				
                			} else if ("extra_info".equals(titleAttr)){                				
                				extrainfo = jp.getText();                
                			} else if ("instant_available_from".equals(titleAttr)){                				
                				availableFrom = jp.getText();                                				
                			} else if ("mpaa".equals(titleAttr)){                				
                				mpaaRating = jp.getText(); 
                			} else if ("tiny_box_art".equals(titleAttr)){                				
                				icon = jp.getText();                
                			} else if ("netflix_id".equals(titleAttr)){                				
                				netflixId = jp.getText();                
                			} else if ("tv".equals(titleAttr)){                    				
                				bTV = jp.getBooleanValue();          	
                				
                			} else if ("hd".equals(titleAttr)){                					
                				bHD = jp.getBooleanValue();                				
                			} else if ("nyt_critics_pick".equals(titleAttr)){
                				bNYTpick = jp.getBooleanValue();                				                				
                			} else if ("average_rating".equals(titleAttr)){
                				// Read as text and parsed; text that is not a number throws
                				// NumberFormatException, which only run catches.
                				String snfRating = jp.getText();                				
                				nfRating = Float.parseFloat(snfRating);
                			} else if ("rt_score".equals(titleAttr)){
                				String srtScore = jp.getText();
                				if (srtScore=="null"){
                					rtScore = -1;
                				} else {
                					rtScore = Integer.parseInt(srtScore);
                				}
                			} else if ("id".equals(titleAttr)){
                				// getIntValue expects a numeric token for id.
                				movie_id = jp.getIntValue();	                				
                			} 
                		}
                		// The last argument gets the release year here, while loadGenreListFromDB
                		// puts the section label in that position.
                		MovieItem gItem = new MovieItem(title,releaseyear,mpaaRating,extrainfo,
                				availableFrom,this.ext_genreType,
                				icon,bTV,bHD,bNYTpick,nfRating,rtScore,
                				movie_id,netflixId,releaseyear);                		
                		// Inserting per title means a failure later in the feed leaves the earlier
                		// titles stored.
                		gDBAdapter.insertTitle(gItem);
                	}
                } else {
                    throw new IllegalStateException("Unrecognized field '"+fieldname+"'!");
                }
            }
            jp.close(); // ensure resources get cleaned up timely and properly
            // Reached only after the closing brace of the whole feed; the handler reads the flag
            // once the worker's message arrives.
            bFetched = true;
        } catch (JsonParseException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
	}
	
	private void loadGenreListIntoDB() {
        String title = null;
		String releaseyear = null;
        String extrainfo = null;
        String availableFrom = null;
        String mpaaRating = null;
        String icon = null;
        String netflixId = null;
        boolean bTV = false;
        boolean bHD = false;
        boolean bNYTpick = false;
        float nfRating = 0;
        int rtScore = 0;
        int movie_id = 0;
        
        for(int index=0;index<jsArray.length();index++)
		{
			try {
				title = jsArray.getJSONObject(index).getString("plain_text_title");
				releaseyear = jsArray.getJSONObject(index).getString("release_year");
				extrainfo = "";
				if (ext_genre.equals("New") || ext_genre.equals("Popular New") || ext_genre.equals("Expiring")) {
					extrainfo = jsArray.getJSONObject(index).getString("extra_info");
				}
				availableFrom = jsArray.getJSONObject(index).getString("instant_available_from");			
				mpaaRating = jsArray.getJSONObject(index).getString("mpaa");			
				icon = jsArray.getJSONObject(index).getString("tiny_box_art");
				netflixId = jsArray.getJSONObject(index).getString("netflix_id");				
				bTV = jsArray.getJSONObject(index).getBoolean("tv");
				bHD = jsArray.getJSONObject(index).getBoolean("hd");
				bNYTpick = jsArray.getJSONObject(index).getBoolean("nyt_critics_pick");				
				nfRating = (float) jsArray.getJSONObject(index).getDouble("average_rating");				
				rtScore = jsArray.getJSONObject(index).optInt("rt_score", -1);     			
				movie_id = jsArray.getJSONObject(index).getInt("id");
        		MovieItem gItem = new MovieItem(title,releaseyear,mpaaRating,extrainfo,
        				availableFrom,this.ext_genreType,
        				icon,bTV,bHD,bNYTpick,nfRating,rtScore,
        				movie_id,netflixId,releaseyear);
				gDBAdapter.insertTitle(gItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Joins the chosen column with asc when PREF_ORDER is true and desc otherwise; the defaults
	 * give release_year desc.
	 */
	private String getOrderBy()
	{
		String direction = "desc";
        if (pref_bOrder)
        {
        	direction = "asc";
        }
        String orderBy = pref_orderByField + " " + direction;
		return orderBy;
	}
	
	/**
	 * Starts from the genre test and appends one and clause per active setting. pref_movies_tv 1
	 * keeps movies (tv=0), 2 keeps TV (tv=1) and 0 adds nothing. The Netflix minimum applies only
	 * above its default of 1, and the score minimum above 0, so titles stored with -1 drop out
	 * once a score minimum is set. TV only, HD and a Netflix minimum of 3 give genre_type = 'id'
	 * and tv=1 and hd=1 and nf_rating>=3.
	 */
	private String getWhereClause()
	{
		// escape quotes so the genre id can't break out of the SQL literal
		String where = ("genre_type = '" + String.valueOf(ext_genreType).replace("'", "''") + "'");
         
        String sTRUE = "1";
        String sFALSE = "0";
        if(pref_movies_tv == 1){
        	where += " and tv=" + sFALSE;        	
        } else if (pref_movies_tv == 2){
        	where += " and tv=" + sTRUE;
        }
        
        if (pref_bHD){
        	where += " and hd=" + sTRUE;        	
        }
                
        if (pref_bNYTPick){
        	where += " and nyt_critics_pick=" + sTRUE;        	
        }
        
        if (pref_minNetflix > 1)
        {
        	where += " and nf_rating>=" + Integer.toString(pref_minNetflix);
        }
        
        if(pref_minRTScore > 0)
        {
        	where += " and rt_score>=" + Integer.toString(pref_minRTScore);
        }		
        
		return where;
	}
	
	/**
	 * Must run on the UI thread after updateFromPreferences and with the database open; it reads
	 * every matching row, binds a new adapter pair to the section list view and then closes the
	 * cursor and the database.
	 */
	private void loadGenreListFromDB()
	{		
		Log.d("DBWHERE","DBWHERE: " + getWhereClause() + "," + getOrderBy());
		movieCursor = gDBAdapter.getSomeMovieItemsCursor(getWhereClause(),getOrderBy());
		// Paired with stopManagingCursor at the end, before the explicit close.
		startManagingCursor(movieCursor);
		// Sized by the row count, so array_index ends equal to it and no slot is left null.
		MovieItemArray = new MovieItem[movieCursor.getCount()];
		int resID=R.layout.row;
        
		int array_index = 0;       	
       	// moveToFirst is false on an empty result, which leaves a zero-length array and an empty
       	// list.
       	if (movieCursor.moveToFirst()) {	     
        	do{   
        		// Columns are looked up by name on each row; getColumnIndex gives -1 for a name
        		// the cursor lacks.
        		String movieTitle = movieCursor.getString(movieCursor.getColumnIndex("title"));
        		String releaseYear = movieCursor.getString(movieCursor.getColumnIndex("release_year"));
        		String mpaaRating = movieCursor.getString(movieCursor.getColumnIndex("mpaa_rating"));
        		String extraInfo = movieCursor.getString(movieCursor.getColumnIndex("extra_info"));
        		String availableFrom = movieCursor.getString(movieCursor.getColumnIndex("available_from"));
        		
        		String boxArt = movieCursor.getString(movieCursor.getColumnIndex("box_art"));
        		String netflixId = movieCursor.getString(movieCursor.getColumnIndex("netflix_id"));
        		int movieId = movieCursor.getInt(movieCursor.getColumnIndex("movie_id"));
        		int tv = movieCursor.getInt(movieCursor.getColumnIndex("tv"));
        		int hd = movieCursor.getInt(movieCursor.getColumnIndex("hd"));
        		int nytPick = movieCursor.getInt(movieCursor.getColumnIndex("nyt_critics_pick"));
        		float nfRating = movieCursor.getFloat(movieCursor.getColumnIndex("nf_rating"));
        		int rtScore = movieCursor.getInt(movieCursor.getColumnIndex("rt_score"));
        		
				// available_from starts with yyyy-MM-dd; a shorter value, such as the empty default,
				// is shown as it is. The result is a full month name and day.
				String availableFromFormatted = availableFrom.length() >= 10 ? availableFrom.substring(0,10) : availableFrom;
				// New formatters for each row; both use the default locale, so month names follow
				// the device language.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM d");
				try {
					// parse reads the leading yyyy-MM-dd and throws ParseException for an empty
					// string, which keeps the raw text without any prefix.
					Date availableFromDate = sdf.parse(availableFromFormatted);
					availableFromFormatted = sdf2.format(availableFromDate);
					
					// The cutoff is the current moment minus 31 days.
					Calendar cal = Calendar.getInstance();				
					cal.setTime(cal.getTime());
					cal.add( Calendar.DATE, -31);
					Date oneMonthAgo = cal.getTime();					
					
					// Titles available on or after the cutoff get the NEW prefix; older ones get
					// only Available.
					if(availableFromDate.compareTo(oneMonthAgo) > 0)
					{
						availableFromFormatted = "NEW: Available " + availableFromFormatted;
					}
					else if(availableFromDate.compareTo(oneMonthAgo) < 0)
					{ 
						availableFromFormatted = "Available " + availableFromFormatted;
					} 
					else if(availableFromDate.compareTo(oneMonthAgo) == 0)
					{
						availableFromFormatted = "NEW: Available " + availableFromFormatted;
					}
					else
					{
						System.out.println("How to get here?");
					}
					
				} catch (ParseException e) {
					e.printStackTrace();
				}				
				
				// retrieve available from date and convert to month year, used for section labels
				// in section listview when user chooses to order by available_from 
				String availableFromMonthYear = "";								
				// An empty value leaves the month label empty, so its section label is just the
				// (available from) suffix.
				if(availableFrom.length() > 0) {					
					String sDate1= availableFrom.substring(0,10);
					SimpleDateFormat dt= new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat dt1= new SimpleDateFormat("MMMM yyyy");					
					try {
						Date date=dt.parse(sDate1);
						availableFromMonthYear = dt1.format(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			
				// Rows with equal labels form one section: the title's first character, the month
				// and year when ordering by available_from, and otherwise the release year
				// followed by (release year).
				String orderSection = null;
				if(pref_orderByField.equals("title")){
					orderSection = movieTitle.substring(0,1);
				} else if(pref_orderByField.equals("available_from")){
					orderSection = availableFromMonthYear + " (available from)";
				} else {
					orderSection = releaseYear + " (release year)";
				}
				
				// The display text for availability and the section label replace the raw values
				// read from the database.
				MovieItemArray[array_index] = new MovieItem(movieTitle,releaseYear,
        				mpaaRating,extraInfo,availableFromFormatted,this.ext_genreType,
        				boxArt,tv==0?false:true,hd==0?false:true,nytPick==0?false:true,nfRating,
        				rtScore,movieId,netflixId,orderSection);
				array_index++;
       		} while (movieCursor.moveToNext());
		}

       	// A new adapter pair is built on every load instead of refreshing the old one, so the list
       	// always matches the new MovieItemArray.
       	movieAdapter = new SectionedMovieLazyAdapter(this, resID, MovieItemArray);
       
       	/**** Create Section List Adapter ****/
       	sectionListAdapter = new SectionListAdapter(getLayoutInflater(), movieAdapter);
     
       	/**** Bind section list view to Adapter ****/
       	secListView = (SectionListView)findViewById(R.id.section_list_view);
       	secListView.setAdapter(sectionListAdapter);
       	
		movieAdapter.notifyDataSetChanged();
		// Bound after the new section adapter exists, since setupEvents sets its listener on that
		// adapter.
		setupEvents(); 
		stopManagingCursor(movieCursor); // close cursor
		movieCursor.close(); // need to close cursor manually too
		// Closing the database here means the next load must call prepareDB first.
		gDBAdapter.close();
       	
	}
	private void loadGenreList() {
        String title = null;
		String releaseyear = null;
        String extrainfo = null;
        String availableFrom = null;
        String mpaaRating = null;
        String icon = null;
        String netflixId = null;
        boolean bTV = false;
        boolean bHD = false;
        boolean bNYTpick = false;
        float nfRating = 0;
        int rtScore = 0;
        int movie_id = 0;
		int resID=R.layout.row;
		MovieItems = new ArrayList<MovieItem>();		
		lazyAdapter = new MovieLazyAdapter(this, resID, MovieItems);
		myListView.setAdapter(movieAdapter);
		try
		{			
			for(int index=0;index<jsArray.length();index++)
			{				
				title = jsArray.getJSONObject(index).getString("plain_text_title");
				releaseyear = jsArray.getJSONObject(index).getString("release_year");
				extrainfo = "";
				if (ext_genre.equals("New") || ext_genre.equals("Popular New") || ext_genre.equals("Expiring")) {
					extrainfo = jsArray.getJSONObject(index).getString("extra_info");
				}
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
				MovieItem gItem = new MovieItem(title,releaseyear,mpaaRating,extrainfo,
						availableFrom,this.ext_genreType,
						icon,bTV,bHD,bNYTpick,nfRating,rtScore,
						movie_id,netflixId,releaseyear);
				movieAdapter.add(gItem);
			}
		}
		catch(JSONException e)            
		{     
		e.printStackTrace();
		}
		movieAdapter.notifyDataSetChanged();     		
		
	}

	// Pressed menu key on device - show menu and allow user to choose menu item
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.movie_menu, menu);
		return true;
	}
	
	// Pressed menu item - see what to do based on the id associated to the menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.home:
				finish();
				break;
			case R.id.settings:
				
				Intent i = new Intent(SectionedMovieLazyListDB.this,IwPreferences.class);
				i.putExtra("path", "genres");
				// The result code decides in onActivityResult whether the list reloads.
				startActivityForResult(i, SHOW_PREFERENCES);			
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	private boolean isFilterEnabled(){
		return true;
		
	}
	
	/**
	 * Reads every filter and order setting, with defaults that add no filter, and titles the
	 * screen with the genre name, (Filtered) when any filter is active, and the sort direction.
	 * The numeric settings are stored as strings and parsed, so a non-numeric value throws
	 * NumberFormatException to the caller. HD on with ascending order turns a genre named Drama
	 * into Drama (Filtered) (ascending order).
	 */
	private void updateFromPreferences()
	{
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
        pref_minNetflix = Integer.parseInt(prefs.getString("PREF_NF_RATING","1"));
        pref_minRTScore = Integer.parseInt(prefs.getString("PREF_RT_SCORE","0"));
        pref_bOrder = prefs.getBoolean("PREF_ORDER",false);
        pref_orderByField = prefs.getString("PREF_ORDER_BY","release_year");
        pref_movies_tv = Integer.parseInt(prefs.getString("PREF_MOVIES_TV","0"));
        pref_bHD = prefs.getBoolean("PREF_HD",false);
        pref_bNYTPick = prefs.getBoolean("PREF_NYT",false);
                              		
		String sFilterTitle = "";
		String sDirection = " (descending order)";		
		if(pref_bOrder)
		{
			sDirection = " (ascending order)";
		}
		if((pref_minNetflix > 1) || (pref_minRTScore > 0) || (pref_movies_tv > 0) || (pref_bHD == true) || (pref_bNYTPick == true))
		{
			bFilterOn = true;
			sFilterTitle = " (Filtered)";
		}
        if(pref_orderByField.equals("release_year") || pref_orderByField.equals("available_from")){
        }
        // Replaces the plain genre title that init set.
        setTitle(ext_genre + sFilterTitle + sDirection);
	}
	
	/**
	 * Initialises the ads library and starts loading the banner; it relies on the layout being set
	 * so the ad view can be found.
	 */
	public void initAd(){
		Log.d("IW_EVENT","MovieLazyList::initAd()");
        MobileAds.initialize(this);
        mAdView = (AdView) findViewById(R.id.admob_view);
        AdRequest adRequest = new AdRequest.Builder()
        	.addTestDevice("YOUR_TEST_DEVICE_ID")
        	.build();
        // Start loading the ad in the background.        
        mAdView.loadAd(adRequest);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) {
	        case (SHOW_PREFERENCES) : {
	            if(resultCode == Activity.RESULT_OK) {
        			prepareDB();
            		updateFromPreferences();
            		loadGenreListFromDB();
	            }
	            break;
	        }
	    } 
	}
	
	@Override
	public boolean onSearchRequested() {
	    Intent searchIntent = new Intent(SectionedMovieLazyListDB.this, StartTabMultiActivity.class);
	    String searchTab = getString(R.string.search_tab_no);
	    searchIntent.putExtra("tabId", searchTab); 
	    startActivity(searchIntent);
	    return false; // don't go ahead and show the search box
	}
	
	@Override
    protected void onResume() {		
		// Requests a collection on each resume, as onPause does; the runtime may ignore the
		// request.
		System.gc();	
		super.onResume();
		Log.d("IWMSG", "onResume");		
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		System.gc();	
		Log.d("IWMSG", "onPause");
	}	

	@Override
	protected void onDestroy() {
		// The dialog goes with its window; the handler's later dismiss is then a no-op.
		if (pd != null)
			pd.dismiss();
		// Stops the image loader's background thread before the activity goes away; there is
		// none, nor a list view, when no list was loaded.
		if (movieAdapter != null)
			movieAdapter.imageLoader.stopThread();
		super.onDestroy();
		Log.d("IWMSG", "onDestroy");
		int iCount = secListView != null ? secListView.getChildCount() : 0;
		
	}
	
}
