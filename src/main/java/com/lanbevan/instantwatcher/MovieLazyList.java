package com.lanbevan.instantwatcher;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lanbevan.utils.JSONFromURL;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 Movie list loaded from a JSON title feed
 */

public class MovieLazyList extends ListActivity implements Runnable {

	private ArrayList<MovieItem> MovieItems;
	private MovieLazyAdapter adapter;

	private ProgressDialog pd;
	private ListView myListView;
	private JSONArray jsArray;
	private JSONObject jObject;

	private String ext_genre; // External Genre Name
	private String ext_genreType; // External Genre Type

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Bundle extras = getIntent().getExtras();

		// Get external parameters
		if (extras != null) {
			ext_genre = extras.getString("genre"); // Genre name
			ext_genreType = extras.getString("genreID"); // Genre ID
		}
		// Set view to listview
		myListView = (ListView) findViewById(android.R.id.list);

		// Run method to populate list after download
		try {
			start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onListItemClick(ListView parent, View v, int position, long id) {
		 Log.d("test", String.valueOf(position));

		// A failure here is logged, and the activity keeps running.
		try {
			Intent i = new Intent(this, WebViewer.class);
			// The numeric id is passed as a string extra.
			i.putExtra("id",
					Integer.toString(MovieItems.get(position).getMovieId()));
			i.putExtra("plain_text_title", MovieItems.get(position).getTitle());
			startActivity(i);
		} catch (Exception e) {
			Log.e("Error", "Error in code:" + e.toString());
			e.printStackTrace();
		}
	}

	// Dismisses the progress dialog and fills the list once the download finished
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			// Update the GUI, new thread cannot access the GUI thread
			try {
				loadGenreList();
			} catch (Exception e) {
				// jsArray is null when the download failed
				Toast.makeText(MovieLazyList.this, "Unable to retrieve movie information.", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	};

	private void start() {
		// Show Progress Dialog
		pd = ProgressDialog.show(this, "One moment please...",
				"Retrieving movie information", true, false);
		// The activity itself is the Runnable, so run() executes on this background thread.
		Thread thread = new Thread(this);
		thread.start();
	}

	// need separate thread to access the internet resource over network
	public void run() {
		// Retrieve necessary information
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Get rid of progress dialog and load the list
		handler.sendEmptyMessage(0);
	}

	// Method to init information //
	private void init() throws Exception {

		String filename;

		// Several labels share one feed, e.g. "Popular", "Most Popular in Last 24 Hours" and
		// "Recently Queued" all load popular.json. Any label not listed falls back to popular_new.
		if (ext_genre.equals("New")) {
			filename = "new";
		} else if (ext_genre.equals("Popular New")) {
			filename = "popular_new";
		} else if (ext_genre.equals("Popular")) {
			filename = "popular";
		} else if (ext_genre.equals("Expiring")) {
			filename = "expiring";
		} else if (ext_genre.equals("Highest Rated")) {
			filename = "highest_rated";
		} else if (ext_genre.equals("Lowest Rated")) {
			filename = "lowest_rated";
		} else if (ext_genre.equals("Most Popular in Last 24 Hours")) {
			filename = "popular";
		} else if (ext_genre.equals("Recently Queued")) {
			filename = "popular";
		} else {
			filename = "popular_new";
		}

		// runs on the worker thread; the title is a view, so it is set on the UI thread
		runOnUiThread(new Runnable() { public void run() { setTitle(ext_genre); } });

		// Retrieve the title list as JSON
		String sURL = "http://instantwatcher.com/titles/" + filename + ".json";

		jsArray = JSONFromURL.getJSONArrayFromURL(sURL);

	}

	// Method to populate the listview
	private void loadGenreList() throws Exception {

		int resID = R.layout.row;

		MovieItems = new ArrayList<MovieItem>();
		adapter = new MovieLazyAdapter(MovieLazyList.this, resID, MovieItems);
		myListView.setAdapter(adapter);

		// getString, getBoolean and getInt throw if a key is missing. That ends the loop, and only
		// the earlier rows stay in the list. extra_info and rt_score may be missing or null.
		for (int i = 0; i < jsArray.length(); i++) {
			// set movie info into variables
			String title = jsArray.getJSONObject(i).getString(
					"plain_text_title");
			String releaseyear = jsArray.getJSONObject(i).getString(
					"release_year");
			String extrainfo = jsArray.getJSONObject(i).optString("extra_info", "");
			String mpaaRating = jsArray.getJSONObject(i).getString("mpaa");
			String availableFrom = jsArray.getJSONObject(i).getString(
					"instant_available_from");
			String icon = jsArray.getJSONObject(i)
					.getString("tiny_box_art");
			String netflixId = jsArray.getJSONObject(i).getString("netflix_id");
			boolean bTV = jsArray.getJSONObject(i).getBoolean("tv");
			boolean bHD = jsArray.getJSONObject(i).getBoolean("hd");
			boolean bNYTpick = jsArray.getJSONObject(i).getBoolean(
					"nyt_critics_pick");
			// average_rating is read as a double and narrowed to float.
			float nfRating = (float) jsArray.getJSONObject(i).getDouble(
					"average_rating");
			int rtScore = jsArray.getJSONObject(i).optInt("rt_score", -1); // -1 when there is no score
			int movie_id = jsArray.getJSONObject(i).getInt("id");

			// Create an object
			MovieItem gItem = new MovieItem(title, releaseyear, mpaaRating,
					extrainfo, availableFrom, ext_genreType, icon, bTV, bHD,
					bNYTpick, nfRating, rtScore, movie_id, netflixId,
					releaseyear);

			// Add to adapter
			adapter.add(gItem);
		}

		adapter.notifyDataSetChanged();

	}

	@Override
	protected void onDestroy() {
		// The dialog goes with its window; the handler's later dismiss is then a no-op.
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}

}
