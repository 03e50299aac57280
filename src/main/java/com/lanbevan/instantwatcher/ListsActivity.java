/*
 * Downloads one named list of titles as JSON and shows it in a ListView. onCreate takes the list
 * name and genre type from the intent extras, shows a progress dialog and starts a worker thread
 * that runs this activity's run method. run calls init, which picks a file from the list name and
 * stores the parsed array in jsArray, then always posts a message. The handler, back on the UI
 * thread, dismisses the dialog and builds MovieItem rows from jsArray through loadMovieList.
 * jsArray is the only data passed from the worker to the UI thread.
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

public class ListsActivity extends ListActivity implements Runnable {
	/**
	 * Shown while the download runs; dismissed by the handler or in onDestroy, whichever comes
	 * first.
	 */
	private ProgressDialog pd;
	private JSONArray jsArray;
	private JSONObject jObject;
	/**
	 * ext_genre picks the file to download and becomes the screen title; ext_genreType is copied
	 * into every MovieItem as its genre type.
	 */
	private String ext_genre, ext_genreType;
	private ListView myListView;
    private MovieLazyAdapter adapter;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * dialog and the list; any exception from loadMovieList becomes a toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			try {
				loadMovieList();
			} catch (Exception e) {
				// jsArray is null when the download failed
				Toast.makeText(ListsActivity.this, "Unable to retrieve movie information.", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
        // Without extras both fields stay null; init then throws on ext_genre, and the user sees
        // the failure toast.
        Bundle extras = getIntent().getExtras(); 
        if(extras !=null)
        {
            ext_genre= extras.getString("genre");
            ext_genreType= extras.getString("genreID");
        }

		myListView = (ListView) findViewById(android.R.id.list);

		try {
			this.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void start() {

		pd = ProgressDialog.show(this, "One moment please...",
				"Retrieving movie information", true, false);
		// The activity itself is the Runnable, so run executes on this new thread, not the UI
		// thread.
		Thread thread = new Thread(this);
		thread.start();
	}

	public void run() {
		try {

			init();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sent even when init threw, so the dialog is dismissed and the failure reaches the UI
		// thread.
		handler.sendEmptyMessage(0);
	}

	private void init() throws Exception {

		String filename = null;

		// Example: "Highest Rated" gives highest_rated. "Most Popular in Last 24 Hours" and
		// "Recently Queued" share popular with "Popular", and any other name falls back to
		// popular_new. The result names the .json file under titles/ on the server.
		if (ext_genre.equals("New"))
			filename = "new";
		else if (ext_genre.equals("Popular New"))
			filename = "popular_new";
		else if (ext_genre.equals("Popular"))
			filename = "popular";
		else if (ext_genre.equals("Expiring"))
			filename = "expiring";
		else if (ext_genre.equals("Highest Rated"))
			filename = "highest_rated";
		else if (ext_genre.equals("Lowest Rated"))
			filename = "lowest_rated";
		else if (ext_genre.equals("Most Popular in Last 24 Hours"))
			filename = "popular";
		else if (ext_genre.equals("Recently Queued"))
			filename = "popular";
		else
			filename = "popular_new";

		// runs on the worker thread; the title is a view, so it is set on the UI thread
		runOnUiThread(new Runnable() { public void run() { setTitle(ext_genre); } });

		String sURL = "http://instantwatcher.com/titles/" + filename + ".json";

		// Blocks on the network; if this throws, jsArray keeps its earlier value, null on the
		// first run.
		jsArray = getJSONArrayFromURL(sURL);

	}

	private void loadMovieList() throws Exception {

		int resID = R.layout.row;

		ArrayList<MovieItem> MovieItems = new ArrayList<MovieItem>();
		// The list is attached empty and then filled row by row; ArrayAdapter.add adds to
		// MovieItems, the list this adapter wraps.
		adapter = new MovieLazyAdapter(this, resID, MovieItems);

		myListView.setAdapter(adapter);

		String title, releaseyear, extrainfo, mpaaRating,  availableFrom, icon, netflixId;
		float nfRating;
		int rtScore;
		int movie_id;
		boolean bTV, bHD, bNYTpick;

		// Every key but extra_info and rt_score is required: a missing key or wrong type throws
		// JSONException, which stops the loop, but items already added stay in the list.
		for (int i = 0; i < jsArray.length(); i++) {

			title = jsArray.getJSONObject(i).getString("plain_text_title");

			releaseyear = jsArray.getJSONObject(i).getString("release_year");
			
			extrainfo = jsArray.getJSONObject(i).optString("extra_info", "");
			
			mpaaRating = jsArray.getJSONObject(i).getString("mpaa");
			
			availableFrom = jsArray.getJSONObject(i).getString("instant_available_from");

			icon = jsArray.getJSONObject(i).getString("tiny_box_art");

			netflixId = jsArray.getJSONObject(i).getString("netflix_id");

			bTV = jsArray.getJSONObject(i).getBoolean("tv");

			bHD = jsArray.getJSONObject(i).getBoolean("hd");

			bNYTpick = jsArray.getJSONObject(i).getBoolean(
					"nyt_critics_pick");

			nfRating = (float) jsArray.getJSONObject(i).getDouble(
					"average_rating");

			rtScore = jsArray.getJSONObject(i).optInt("rt_score", -1); // -1 when there is no score

			movie_id = jsArray.getJSONObject(i).getInt("id");

			// The release year is passed twice, the second time as the item's section.
			MovieItem gItem = new MovieItem(title,  releaseyear, mpaaRating,
					extrainfo, availableFrom, ext_genreType, icon, bTV, bHD, bNYTpick,
					nfRating, rtScore, movie_id, netflixId, releaseyear);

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

	private String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		// read returns one UTF-16 unit or -1 at the end, so surrogate pairs survive the cast to
		// char; the BufferedReader keeps the one-char reads cheap.
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}

	public JSONObject getJSONFromURL(String url) throws IOException,
			JSONException {
		InputStream is = new URL(url).openStream();
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is,
					Charset.forName("UTF-8")));
			String jsonText = readAll(rd);
			JSONObject json = new JSONObject(jsonText);
			return json;
		} finally {
			is.close();
		}
	}

	public JSONArray getJSONArrayFromURL(String url) throws IOException,
			JSONException {
		// Reads the whole body before parsing, and the finally block closes the stream even when
		// parsing throws JSONException.
		InputStream is = new URL(url).openStream();
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is,
					Charset.forName("UTF-8")));
			String jsonText = readAll(rd);
			JSONArray json = new JSONArray(jsonText);
			return json;
		} finally {
			is.close();
		}
	}

}
