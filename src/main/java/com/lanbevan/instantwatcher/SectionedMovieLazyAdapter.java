/*
 * Renders each MovieItem into a row of the given layout: the title, a one-line summary, the
 * availability text and an icon. getView reuses recycled rows by keeping a GenreHolder in the
 * row's tag, so the view lookups run once per inflated row. populateFrom then fills the text on
 * every call, and ImageLoader.DisplayImage sets the icon.
 */
package com.lanbevan.instantwatcher;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SectionedMovieLazyAdapter extends ArrayAdapter<MovieItem> {

	private final MovieItem[] items;
	int resource;
    public ImageLoader imageLoader; 
    private Activity activity;

	public SectionedMovieLazyAdapter(Context _context, int _resource, MovieItem[] _items) {
		super(_context, _resource, _items);
		resource = _resource;
        // The context must be an Activity, or this cast throws ClassCastException.
        activity = (Activity) _context;
		items = _items;
        imageLoader=new ImageLoader(activity.getApplicationContext());

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		GenreHolder holder = null;

		MovieItem item = getItem(position);
		
		// A null convertView means there is no recycled row to reuse, so a new one is inflated.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(resource, parent, false);
			
			holder = new GenreHolder(row);
			row.setTag(holder);
		}
		else {
			holder = (GenreHolder) row.getTag();
		}
		// Runs for reused rows too, because a recycled row still shows its previous item.
		holder.populateFrom(item);
        imageLoader.DisplayImage(item.getImgURI(), activity, holder.icon); 

		return row;
	}

	static class GenreHolder {
		private TextView name = null;
		private TextView desc = null;
		private TextView desc2 = null;
		private ImageView icon = null;
		private View row = null;

		GenreHolder(View row) {
			this.row = row;

			name = (TextView) row.findViewById(R.id.title);
			desc = (TextView) row.findViewById(R.id.description);
			desc2 = (TextView) row.findViewById(R.id.description2);
			icon=(ImageView) row.findViewById(R.id.icon);
		}

		void populateFrom(MovieItem g) {
			String sHD = "";
			String sNYT = "";
			String sRT = "";
			if (g.getHD()) {
				sHD = "   HD";
			}
			if (g.getNYTPick()) {
				sNYT = "   NYT";
			}
			// A negative score, such as the -1 the search screen uses when rt_score is missing,
			// leaves the RT part out.
			if (g.getRTScore() < 0) {
				sRT = "";
			} else {
				sRT = "  RT:" + Integer.toString(g.getRTScore()) + "%";
			}
			// The rating is rounded to whole stars, so 3.6 gives "****" and 3.4 gives "***"; the
			// builder's capacity of 4 is only an initial size.
			int iNF = Math.round(g.getNFRating());
			StringBuilder sb = new StringBuilder(4);
			for (int i = 0; i < iNF; i++) {
			    sb.append("*");
			}
			String stars = sb.toString();
			name.setText(g.getTitle());
			// For year 1999, rating R, NF 3.6, RT 85 and HD only, this shows "1999  R  NF:3.6
			// RT:85%   HD  ****".
			desc.setText(
					g.getReleaseYear() + "  "
					+ g.getMpaaRating() + "  "
					+ "NF:" + Float.toString(g.getNFRating()) + sRT  
					+ sNYT + sHD
					+ "  " + stars);
			desc2.setText(g.getAvailableFrom());
		}
	}
	
    private static InputStream fetch(String urlString) throws MalformedURLException, IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlString);
        HttpResponse response = httpClient.execute(request);
        return response.getEntity().getContent();
    }

}
