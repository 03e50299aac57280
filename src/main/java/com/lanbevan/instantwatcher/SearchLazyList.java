/*
 * Runs a title search against a web service and shows the matches in a list. Pressing Enter or the
 * centre key in the search box, or calling onSearchClick, leads to launchSearch, which stores the
 * query, shows a modal progress dialog and starts a worker thread. run calls init to fetch the
 * JSON array, then posts a message whose handler, on the UI thread, dismisses the dialog and
 * builds the list from jsArray. searchString and jsArray carry state from the UI thread to the
 * worker and back, and pd is shared with onDestroy. Tapping a row opens WebViewer with that item's
 * fields as string extras.
 */
package com.lanbevan.instantwatcher;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lanbevan.utils.JSONFromURL;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the Runnable handed to the worker thread in start.
 */
public class SearchLazyList extends ListActivity implements Runnable {

	Cursor movieCursor ;
	MovieDBAdapter gDBAdapter;

	private ProgressDialog pd;

	private boolean pref_bOrderByTitle;
	private int pref_minNetflix;
	private int pref_minRTScore;
	private boolean pref_bHD;
	private boolean pref_bNYTPick;
	private int pref_movies_tv;
		
	private static final int SHOW_PREFERENCES = 1;

	private MovieLazyAdapter aa;
	private ArrayList<MovieItem> MovieItems;
	
	private JSONObject jObject;
	private JSONArray jsArray;
	private String searchString;
	
	private EditText myEditText;
	private ListView myListView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_search);

		getIntent().getExtras();
		
		myListView = (ListView)findViewById(android.R.id.list);
		myEditText = (EditText) findViewById(R.id.searchBox);
		
		myEditText.setOnKeyListener(new View.OnKeyListener() {

		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Only key-down is handled, so one press starts one search rather than a second on
		        // release; other keys return false so the EditText still receives typing.
		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		            switch (keyCode) {
		            case KeyEvent.KEYCODE_DPAD_CENTER:
		            case KeyEvent.KEYCODE_ENTER:
		        		launchSearch();
		                return true;
		            default:
		                break;
		            }
		        }
		        return false;
		    }
		});

		
	}
	

    @Override
    public boolean onSearchRequested() {
        // Returning false suppresses the system search dialog, so searches only come from the text
        // box.
        return false;
    }
    
    // Launch Search
    public void launchSearch() {
        String searchTerm = myEditText.getText().toString();
        // An empty box shows a toast and sends no request.
        if (searchTerm.length() > 0) {
        	this.searchString = searchTerm;
        	try {
        		start();
        	}
        	catch (Exception e) {
                e.printStackTrace();
        	}
        } else {
        	Toast.makeText(this, "Please enter a search term", Toast.LENGTH_LONG).show();	
        }
    }

	// Load detailed movie info
	@Override
	public void onListItemClick(ListView parent, View v, int index, long id) {

		Log.d("test",String.valueOf(index));
		try {
			// The row index is used directly on MovieItems, which matches the list's order because
			// rows are added in array order; numbers and booleans are sent as strings, so the
			// receiving activity must parse them back.
			Intent i = new Intent(this, WebViewer.class);
			i.putExtra("average_rating",Float.toString(MovieItems.get(index).getNFRating()));
			i.putExtra("rt_score",Integer.toString(MovieItems.get(index).getRTScore()));
			i.putExtra("release_year",MovieItems.get(index).getReleaseYear());
			i.putExtra("tv",Boolean.toString(MovieItems.get(index).getTV()));
			i.putExtra("plain_text_title",MovieItems.get(index).getTitle());
			i.putExtra("nyt_critics_pick",Boolean.toString(MovieItems.get(index).getNYTPick()));
			i.putExtra("mpaa",MovieItems.get(index).getMpaaRating());
			i.putExtra("extra_info",MovieItems.get(index).getExtraInfo());
			i.putExtra("available_from",MovieItems.get(index).getAvailableFrom());
			i.putExtra("id",Integer.toString(MovieItems.get(index).getMovieId()));
			i.putExtra("hd", Boolean.toString(MovieItems.get(index).getHD()));
			i.putExtra("tiny_box_art",MovieItems.get(index).getImgURI());
			i.putExtra("netflix_id",MovieItems.get(index).getNetflixId());
			startActivity(i);
		} catch(Exception e) {
			Log.e("Error", "Error in code:"+e.toString());
			e.printStackTrace();
		}
	}

	
	private void start()
	{
		// Indeterminate and not cancelable, so the user cannot interact until the handler
		// dismisses it.
		pd = ProgressDialog.show(this, "One moment please...", "Retrieving movie information", true, false);
		Thread thread = new Thread(this);
		thread.start();
	}
		
    @Override
    public void run()
    {
    	try
    	{
    		init();
    	}
    	catch (Exception e)
    	{
			e.printStackTrace();
    	}
    	// Sent even after an exception, so the dialog is always dismissed and the handler always
    	// runs.
    	handler.sendEmptyMessage(0);
    }
    
	private void init() throws Exception
	{
		// runs on the worker thread; the title is a view, so it is set on the UI thread
		runOnUiThread(new Runnable() { public void run() { setTitle("Search"); } });
		// The query is URL-encoded as UTF-8, so "star wars" is sent as "star+wars".
		String sURL = getString(R.string.url_path) + "search?query=" + URLEncoder.encode(searchString, "UTF-8");
		// a failed search must not show the previous search's results
		jsArray = null;
		jObject = JSONFromURL.getJSONFromURL(sURL);
		// Throws if the response has no "titles" array, leaving jsArray null.
		jsArray = jObject.getJSONArray("titles");
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			pd.dismiss();
			try {
				loadSearchResultList();
			} catch (Exception e) {
				// jsArray is null when the search request failed
				Toast.makeText(SearchLazyList.this, "Unable to retrieve search results.", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	};
			
	private void loadSearchResultList() {

		int resID = R.layout.row;
		
		// A new list and adapter are made for every search, replacing the previous results.
		MovieItems = new ArrayList<MovieItem>();
		aa = new MovieLazyAdapter(this, resID, MovieItems);

		myListView.setAdapter(aa);
		
		try {
			// looping through all JSON objects in array
	        for (int index = 0; index < jsArray.length(); index++) {
	        	// The get* calls throw when a field is missing, which ends the loop at that
	        	// element but keeps the rows already added; opt* fields fall back to "", "-" or
	        	// -1, and -1 hides the RT score in the row.
	        	String title = jsArray.getJSONObject(index).getString("plain_text_title"); 
	        	String releaseyear = jsArray.getJSONObject(index).getString("release_year");
	        	String extrainfo = jsArray.getJSONObject(index).optString("extra_info","");
	        	String mpaaRating = jsArray.getJSONObject(index).getString("mpaa");
	        	String availableFrom = jsArray.getJSONObject(index).optString("instant_available_from","-");
	        	String icon = jsArray.getJSONObject(index).getString("tiny_box_art");
	        	String netflixId = jsArray.getJSONObject(index).getString("netflix_id");
	        	boolean bTV = jsArray.getJSONObject(index).getBoolean("tv");
	        	boolean bHD = jsArray.getJSONObject(index).getBoolean("hd");
	        	boolean bNYTpick = jsArray.getJSONObject(index).getBoolean("nyt_critics_pick");
	        	float nfRating = (float) jsArray.getJSONObject(index).getDouble("average_rating");
	        	int rtScore = jsArray.getJSONObject(index).optInt("rt_score",-1);
	        	int movie_id = jsArray.getJSONObject(index).getInt("id");
	        	
	        	// change date to comprehensible format
	        	String availableFromFormatted = availableFrom.length() >= 10 ? availableFrom.substring(0, 10) : availableFrom;
	        	// A value beginning yyyy-MM-dd is cut to its first ten characters and rewritten as
	        	// full month name, day and year in the default locale; the "-" default fails to
	        	// parse, and the ParseException leaves it shown as is.
	        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	        	SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM d, yyyy");
	        	try {
					Date availableFromDate = sdf.parse(availableFromFormatted);
					availableFromFormatted = sdf2.format(availableFromDate);
					
					// Add new flair if streaming date is within the last 31 days or upcoming 
					Calendar cal = Calendar.getInstance();
					cal.setTime(cal.getTime());
					// The cutoff is 31 days before now with the current time of day; a title
					// available 10 days ago, or one not yet available, gets "NEW: Available",
					// while one from 40 days ago gets "Available". Parsed dates fall at midnight,
					// so a date exactly 31 days back sorts before the cutoff and is not marked
					// new.
					cal.add(Calendar.DATE, -31);
					Date oneMonthAgo = cal.getTime();
					if (availableFromDate.compareTo(oneMonthAgo) > 0) {
						availableFromFormatted = "NEW: Available " + availableFromFormatted;
					} else if (availableFromDate.compareTo(oneMonthAgo) < 0) {
						availableFromFormatted = "Available " + availableFromFormatted;
					} else if (availableFromDate.compareTo(oneMonthAgo) == 0) {
						availableFromFormatted = "NEW: Available " + availableFromFormatted;
					} else {
						System.out.println("How to get here?");
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
	        	
	        	//
	        	// Populate List
	        	//
	        		MovieItem gItem = new MovieItem(title,releaseyear, mpaaRating, extrainfo, availableFromFormatted, ext_genreType, icon, bTV, bHD, bNYTpick, nfRating,rtScore,movie_id,netflixId,releaseyear);
	        		aa.add(gItem);
	
	        }
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    // Runs after the loop, even when it stopped early, so any rows added so far are shown.
	    aa.notifyDataSetChanged();

	}
	private String ext_genre;
	private String ext_path;
	private String ext_genreType;
	private boolean bFilterOn;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	}

    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean bReturn = false;
	    switch (item.getItemId()) {
	        case R.id.home:
	        	Toast.makeText(this, "NF:" + Integer.toString(pref_minNetflix) + " RT:" + Integer.toString(pref_minRTScore), Toast.LENGTH_LONG).show();  

	        	bReturn = true;
	            break;	            
	        case R.id.settings:
	        	bReturn = true;
	            break;	            
	        default:
	            bReturn = super.onOptionsItemSelected(item);
	    }
		return bReturn;
	}

	 /**
	  * Takes a View argument so a layout's onClick attribute can point to it; it follows the same
	  * path as pressing Enter.
	  */
	 public void onSearchClick(View v) {
		 launchSearch();
	 }

	@Override
	protected void onDestroy() {
		// The dialog goes with its window; the handler's later dismiss is then a no-op.
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}
}
