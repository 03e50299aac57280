/*
 * Shows the user's queue of titles, fetched as JSON from a web service keyed by the device id, and
 * lets the user delete or reorder the titles they check. Each resume starts a worker thread behind
 * a progress dialog. The worker stores the fetched array and its length. The UI handler then
 * dismisses the dialog and either fills the list from that array or opens the account-link page
 * when the fetch failed. Checkbox clicks collect movie ids in actionHash. Each menu action sends
 * one request per id on its own thread, and each such thread refetches the queue and then redraws
 * it on the UI thread through handlerQ.
 */
package com.lanbevan.instantwatcher;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.lanbevan.utils.JSONFromURL;
import com.lanbevan.utils.hashFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueueLazyList extends ListActivity implements Runnable {
    /**
     * Rows of the list, rebuilt on every load. An index here equals the list position that
     * checkboxClick and onListItemClick receive.
     */
    private ArrayList<MovieItem> MovieItems;
	private HashMap<String,String> bookmarkHash;
	/**
	 * Checked movie ids, each stored as both key and value so the map acts as a set. It is created
	 * once in onCreate, so checks survive a resume until a menu action clears them.
	 */
	private HashMap<String,String> actionHash;
	private MovieLazyAdapter aa;
	private ListView myListView;
	private CheckBox delCheckBox;
	private String ext_genre;
	private String ext_genreType;
	private String ext_path;
	private boolean bFilterOn;
	private String bmFileName;
	private hashFile hf;
	/**
	 * jObject, jsArray and mListLength are written together under this object's lock by init and
	 * read by refreshQueue3 and loadQueueList.
	 */
	private JSONObject jObject;
	private JSONArray jsArray;
	private int pref_movies_tv;
	private boolean pref_bHD;
	private boolean pref_bOrderByTitle;
	private boolean pref_bNYTPick;
	private int    pref_minNetflix;
	private int    pref_minRTScore;
	/**
	 * Result of the last init: false when the fetch threw IOException or the reply could not be
	 * parsed.
	 */
	private boolean accountLinked;
	private int mListLength;
	private String mUDID;
	private ProgressDialog pd;
	/**
	 * Request code for the account-link page, matched in onActivityResult.
	 */
	private static final int SHOW_PREFERENCES = 1;
	/**
	 * Built in initActivity on the UI thread, so Runnables that worker threads post to it run on
	 * the UI thread.
	 */
	private Handler handlerQ;
	private String tmpString;
	/**
	 * Held by refreshQueue2 so that concurrent refetches run one after another.
	 */
	private final Object refreshLock = new Object();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
    	// Made here rather than in initActivity so a resume does not drop the user's checks.
    	actionHash  = new HashMap<String,String>();
	}
	
	public void onResume(){
		super.onResume();
		initActivity();
	}

	private void initActivity()
	{
	    setContentView(R.layout.main);	
	    myListView 	= (ListView) findViewById(android.R.id.list);
	    
	    this.getIntent().getExtras();	
	    
	    // Replaced on each resume; worker threads post to whichever handler the field holds when
	    // they finish.
	    handlerQ = new Handler();
	    
	    refreshQueue();
	}

	/**
	 * Created when the activity is constructed on the main thread; its one message means the
	 * worker's fetch has ended.
	 */
	private Handler handler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		// Dismissed before the redraw, so the dialog closes even if refreshQueue3 throws.
    		pd.dismiss();
    		
    		try {
    			refreshQueue3();
    		}
    		catch (Exception e){
    			e.printStackTrace();
    		}
    	}
    };

    private void start(){
  	  // Indeterminate and not cancelable: it stays until the handler dismisses it.
  	  pd = ProgressDialog.show(this, "One moment please...", "Retrieving movie information", true,false);
  	  Thread thread = new Thread(this);
  	  thread.start();
    }
	
	/**
	 * Body of the thread started by start(); it performs only the network fetch, while the view
	 * work waits for the handler.
	 */
	public void run() {
		try{
			refreshQueue2();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		// Sent even when refreshQueue2 throws, so the progress dialog is always dismissed.
		handler.sendEmptyMessage(0);
	}

	public void refreshQueue()
	{
		try{
        	start();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void refreshQueue2()
	{
		// The delete and move threads refetch one at a time, so the last refetch sees every change
		synchronized (refreshLock) {
			accountLinked = init();
		}
	}
	
	// Reads the queue under the lock that init() sets it under
	public synchronized void refreshQueue3()
	{
		// A false value, for example after an IOException or a reply without "titles", sends the
		// user to the link page instead of showing an empty list.
		if(accountLinked)
		{
			loadQueueList();
			tmpString = new String("");
		    myListView.setClickable(true);
		}
		else
		{
			launchNFLinkView();
		}
	}
	
	public void launchNFLinkView()
	{
		Intent i = new Intent(this, WebViewer.class);
		// Tells WebViewer to show the account-link page rather than a title.
		i.putExtra("show_nf_link", "1");
		startActivityForResult(i, SHOW_PREFERENCES);
	}
	
	public void checkboxClick(View v){
		// perform action on click
		CheckBox cb = (CheckBox) v;
		// Relies on the row layout placing the checkbox two levels below the ListView.
		ListView lv = (ListView) v.getParent().getParent();
		// Position in the list, which is also the index into MovieItems.
		int _index = lv.getPositionForView(v);
	
		if(cb.isChecked()){
    		// Checking the row for id 4567 stores "4567" -> "4567"; checking it again keeps a
    		// single entry, and unchecking removes it.
    		actionHash.put(Integer.toString(MovieItems.get(_index).getMovieId()), Integer.toString(MovieItems.get(_index).getMovieId()));
		}
		else {
			actionHash.remove(Integer.toString(MovieItems.get(_index).getMovieId()));
		}

	}
	
	public void onListClick(View v)
	{
		Toast.makeText(this,"ListClicked",Toast.LENGTH_LONG).show();	
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int _index, long id) {
    	Log.d("test",String.valueOf(_index));
		try {
			Intent i = new Intent(this, WebViewer.class);
			// Every value travels as a String extra, so numbers and booleans are converted with
			// toString first.
			i.putExtra("average_rating",Float.toString(MovieItems.get(_index).getNFRating()));
			i.putExtra("rt_score",Integer.toString(MovieItems.get(_index).getRTScore()));
			i.putExtra("release_year",MovieItems.get(_index).getReleaseYear());
			i.putExtra("tv",Boolean.toString(MovieItems.get(_index).getTV()));
			i.putExtra("plain_text_title",MovieItems.get(_index).getTitle());
			i.putExtra("nyt_critics_pick",Boolean.toString(MovieItems.get(_index).getNYTPick()));
			i.putExtra("mpaa",MovieItems.get(_index).getMpaaRating());
			i.putExtra("extra_info",MovieItems.get(_index).getExtraInfo());
			i.putExtra("id",Integer.toString(MovieItems.get(_index).getMovieId()));
			i.putExtra("hd",Boolean.toString(MovieItems.get(_index).getHD()));
			i.putExtra("tiny_box_art",MovieItems.get(_index).getImgURI());
			i.putExtra("netflix_id",MovieItems.get(_index).getNetflixId());
			QueueLazyList.this.startActivity(i);
		} catch (Exception e){
			Log.e("Error", "Error in code:" + e.toString());e.printStackTrace();
		}
	}
	
	private boolean init(){

		// runs on worker threads; the title is a view, so it is set on the UI thread
		runOnUiThread(new Runnable() { public void run() { setTitle(ext_genre); } });
	    // The device id keys both the queue fetch and every later move or delete request.
	    mUDID = ((IwApplication)getApplication()).getUDID();
		String sURL = "http://instantwatcher.com/iphone/lists/instant_queue?udid=" + mUDID;
		Log.d("QURL", sURL);
		// Lookup URL
		
		boolean result = true;
        
		try {
			JSONObject queue = JSONFromURL.getJSONFromURL(sURL);
			// set together, so that refreshQueue3 on the UI thread never reads one refetch's
			// array with another's length
			synchronized (this) {
				jObject = queue;
				// getJSONArray throws JSONException when "titles" is absent, which makes init
				// return false.
				jsArray = jObject.getJSONArray("titles");

				mListLength = jsArray.length();
			}

		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		} catch (JSONException e) {
			result = false;
			e.printStackTrace();
		}
		
		return result;
		
	}
 
	private void initBookmark(){
		
       bookmarkHash = new HashMap<String,String>();
       bmFileName   = getString(R.string.bookmark_file);
       hf           = new hashFile();

       if(hf.doLoad(bmFileName,this)!=null){
          bookmarkHash = hf.doLoad(bmFileName,this);
       }
       
	}
	
	private void loadQueueList(){
		
	    int resID = R.layout.row_bookmark;
	    // A new list and adapter on each load, so rows from a previous fetch are replaced rather
	    // than merged.
	    MovieItems =  new ArrayList<MovieItem>();
        aa = new MovieLazyAdapter(this, resID ,MovieItems);
        
		myListView.setAdapter(aa);
        
		try {
	    	// Bounded by mListLength, which was stored under the same lock as jsArray.
	    	for (int i = 0; i < mListLength; i++){
    			String title = jsArray.getJSONObject(i).getString("plain_text_title");
    			String releaseyear = jsArray.getJSONObject(i).getString("release_year");
    			// Only extra_info (default "") and rt_score (default -1) are optional; every other
    			// field throws JSONException when missing.
    			String extrainfo = jsArray.getJSONObject(i).optString("extra_info","");
    			String mpaaRating = jsArray.getJSONObject(i).getString("mpaa");
    			String availableFrom = jsArray.getJSONObject(i).getString("instant_available_from");
    			String icon = jsArray.getJSONObject(i).getString("tiny_box_art");
    			String netflixId = jsArray.getJSONObject(i).getString("netflix_id");
    			boolean bTV = jsArray.getJSONObject(i).getBoolean("tv");
    			boolean bHD = jsArray.getJSONObject(i).getBoolean("hd");
    			boolean bNYT = jsArray.getJSONObject(i).getBoolean("nyt_critics_pick");
    			float nfRating = (float)jsArray.getJSONObject(i).getDouble("average_rating");
    			int rtScore = jsArray.getJSONObject(i).optInt("rt_score",-1);
    			int movie_id = jsArray.getJSONObject(i).getInt("id");

		        MovieItem oItem = new MovieItem(title,
			    						 releaseyear,
			    						 mpaaRating,
			    						 extrainfo,
			    						 availableFrom,
			    						 ext_genreType,
			    						 icon,
			    						 bTV,
			    						 bHD,
			    						 bNYT,
			    						 nfRating,
			    						 rtScore,
			    						 movie_id, 
			    						 netflixId,
			    						 releaseyear);

		        aa.add(oItem);
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	aa.notifyDataSetChanged();
	}
	
	private boolean moveQueueItemsTo(int pos_) {
		
		boolean result = false;

		// With nothing checked this returns false, and onOptionsItemSelected reports that no items
		// were selected.
		if(actionHash.size() > 0)
		{
    		Iterator titles_it = actionHash.keySet().iterator();
    		
    		while(titles_it.hasNext()){
    			String title_id = (String)titles_it.next();
    			// One thread per id, all running at once, so the order in which the server applies
    			// the moves is not fixed.
    			moveQueueItemToThread(title_id, pos_);
    		}
    		// Cleared as soon as the threads start; each thread keeps its own final copy of its
    		// id.
    		actionHash.clear();
    		
    		result = true;
		}

		return result;
		
	}
	
	private void moveQueueItemToThread(final String _movieId, final int _pos) {
		Thread t = new Thread() {

			public void run() {
				try{
					moveQueueItemTo(_movieId, _pos);
					// Refetches after the request so the redraw shows the change; refreshLock
					// makes each refetch wait for the one before it.
					refreshQueue2();
					handlerQ.post(mCompleteQueue);
				}
				catch (Exception ex) {
					// Network errors are already caught inside moveQueueItemTo; this catches
					// anything else, and then no redraw is posted.
					Log.e("Error", "Error sending Queue request change.", ex);
				}
			}
		};

		t.start();

	}
	
	private void deleteQueueItemToThread(final String _movieId) {
		Thread t = new Thread() {

			public void run() {
				try{
					deleteQueueItem(_movieId);
					refreshQueue2();
					handlerQ.post(mCompleteQueue);
				}
				catch (Exception ex) {
					Log.e("Error", "Error sending Queue request change.", ex);
				}
			}
		};

		t.start();

	}
	
	private void moveQueueItemTo(String titleId_,int pos_)
	{
        // A new client for each request; the response body is never read.
        HttpClient httpclient = new DefaultHttpClient();
 		String sURL = "http://instantwatcher.com/iphone/users/move_title";

        Log.d("MOVE_QUEUE", sURL);
        Log.d("POST", "title_id=" + titleId_ + ", udid=" + mUDID + ", new_position=" + Integer.toString(pos_));
        
	    HttpPost httppost = new HttpPost(sURL);
	    
	    try {
	        // Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	        nameValuePairs.add(new BasicNameValuePair("udid", mUDID));
	        nameValuePairs.add(new BasicNameValuePair("title_id", titleId_));
	        nameValuePairs.add(new BasicNameValuePair("new_position", Integer.toString(pos_)));
	        // Form-encoded body with udid, title_id and new_position.
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Execute HTTP Post Request
	        httpclient.execute(httppost);
	       
	    } catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    	
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }

	}
	
	private boolean deleteQueueItems() {
		boolean result = false;

		// Sanity check
		if (actionHash.size() > 0) {
			Iterator titles_it = actionHash.keySet().iterator();

			while (titles_it.hasNext()) {
				String title_id = (String) titles_it.next();
				deleteQueueItemToThread(title_id);
			}
			actionHash.clear();
						
			result = true;
	
        }
		
		return result;
		
	}
	
	/**
	 * Same flow as moveQueueItemTo but with the unqueue endpoint and without a position field.
	 */
	public void deleteQueueItem(String titleId_)
	{
        HttpClient httpclient = new DefaultHttpClient();
 		String sURL = "http://instantwatcher.com/iphone/users/unqueue";

        Log.d("DEL_QUEUE", sURL);
        Log.d("POST", "title_id=" + titleId_ + ", udid=" + mUDID);
        
	    HttpPost httppost = new HttpPost(sURL);
	    
	    try {
	        // Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("udid", mUDID));
	        nameValuePairs.add(new BasicNameValuePair("title_id", titleId_));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Execute HTTP Post Request
	        httpclient.execute(httppost);
	       
	    } catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    	
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }

	}
	
	/**
	 * Posted once per finished request, so deleting three checked titles gives three toasts and
	 * three redraws.
	 */
	final Runnable mCompleteQueue = new Runnable() {
        public void run() {
        	Toast.makeText(getBaseContext(), "Your Netflix Queue has been updated.", Toast.LENGTH_LONG).show();
        	// Redraws from whichever refetch last stored jsArray.
        	refreshQueue3();        	
        }
    };
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_queue_del, menu);

		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
			case R.id.item_del:
				if(deleteQueueItems()){
					Toast.makeText(this, "Selected items deleted from queue", Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this, "No items were selected", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.move_bottom:
				// mListLength is the title count from the last fetch. With 12 titles the request
				// sends new_position=12, while move_top sends 1, so positions start at 1.
				if(moveQueueItemsTo(mListLength)){
					Toast.makeText(this, "Selected items moved to bottom", Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this, "No items were selected to move", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.move_top:
				if(moveQueueItemsTo(1)){
					Toast.makeText(this, "Selected items moved to top", Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this, "No items were selected to move", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.refresh:
		       // The toast appears at once, while the fetch is still running behind the dialog.
		       refreshQueue();
			   Toast.makeText(this, "Refreshed", Toast.LENGTH_LONG).show();
			   break;
			default:               
			    return super.onOptionsItemSelected(item);
			    	}

	    return true;
	    
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        
	        // Cancelling the link page sends the parent tab activity back to tab 0; this cast
	        // requires that the parent is a StartTabMultiActivity.
	        if(requestCode == SHOW_PREFERENCES && resultCode == RESULT_OK){
	            // Nothing to do
	        } else if(requestCode == SHOW_PREFERENCES && resultCode == RESULT_CANCELED ) {
	        	((StartTabMultiActivity)this.getParent()).selectTab(0);
	        }
	}
	
	public boolean onSearchRequested() 
	{
		 // The tab index is kept as a string resource; parseInt throws NumberFormatException if it
		 // is not a plain integer.
		 String searchTab = getString(R.string.search_tab_no);
		 ((StartTabMultiActivity)this.getParent()).selectTab(Integer.parseInt(searchTab));
		
		 return false; // don't go ahead and show the search box
	}

	@Override
	protected void onDestroy() {
		// The dialog goes with its window; the handler's later dismiss is then a no-op.
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}

}
