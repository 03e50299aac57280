/*
 * Turns MovieItem objects into list rows built from the given layout resource. getView reuses
 * recycled rows through a GenreHolder stored in each row's tag. It refills the text and checkbox
 * from the item, then passes the item's box-art URI and the row's icon view to imageLoader.
 */
package com.lanbevan.instantwatcher;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MovieLazyAdapter extends ArrayAdapter<MovieItem> {
    int resource;
    private Activity activity;
    private List<MovieItem> data = null;
    public ImageLoader imageLoader; 

    
// ===========================================================
// Constructors
// ===========================================================

    public MovieLazyAdapter(Context _context, int _resource, List<MovieItem> _items) {
        // The context must be an Activity, or the cast below throws; data is the same list the
        // ArrayAdapter wraps.
        super(_context, _resource, _items);
        this.resource = _resource;
        activity = (Activity) _context;
        data = _items;
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    
// ===========================================================
// Methods
// ===========================================================
@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	GenreHolder holder = null; 
        View row = convertView; 
        MovieItem item = getItem(position);
        
        // A new row is inflated and its views are looked up once; a recycled row reuses the holder
        // from its tag, so findViewById runs only when a row is first built.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resource, parent, false);

            holder = new GenreHolder(row);
            row.setTag(holder);
            
        } else {
            holder = (GenreHolder)row.getTag();
        }
        
        holder.populateFrom(item);
        
        imageLoader.DisplayImage(item.getImgURI(), activity, holder.icon);
        
    	return(row);
 }

    
// ===========================================================
// Holder
// ===========================================================

  
    static class GenreHolder {
        private TextView name = null; 
        private TextView desc = null; 
        private TextView desc2 = null;
        
        private ImageView icon = null;
        private CheckBox cb = null;
        private View row = null;
        
        GenreHolder(View row) {
            
            this.row = row; 
            name = (TextView)row.findViewById(R.id.title); 
            desc = (TextView)row.findViewById(R.id.description);
            desc2 = (TextView)row.findViewById(R.id.description2);
            
            icon = (ImageView) row.findViewById(R.id.icon); 
            cb = (CheckBox)row.findViewById(R.id.itemCheckBox);
        }
       
        
        
        /**
         * Builds the second line from the item's fields. For a 2001 R title rated 3.6 with an RT
         * score of 85, an NYT pick and HD, it reads "2001  R  NF:3.6  RT:85%   NYT   HD  ****",
         * since 3.6 rounds to four stars. An RT score below zero leaves out the RT part.
         */
        void populateFrom(MovieItem g) {
        	String sHD = "";
        	String sNYT = "";
        	String sRT;
        	
        	if (g.getHD()) sHD = "   HD";
        	if (g.getNYTPick()) sNYT = "   NYT";
        	if (g.getRTScore() < 0) sRT = "";
        	else sRT = "  RT:" + Integer.toString(g.getRTScore()) + "%";
        	
        	int iNF = Math.round(g.getNFRating());
        	
            StringBuilder sb = new StringBuilder(4);
            for (int i = 0; i < iNF; i++) {
                sb.append("*");
            }
            String stars = sb.toString();
        	
        	name.setText(g.getTitle());
        	desc.setText(g.getReleaseYear() + "  " + g.getMpaaRating()  + "  NF:" + Float.toString(g.getNFRating()) + sRT + sNYT + sHD + "  " + stars);
        	desc2.setText(g.getAvailableFrom());

            // The layout may have no checkbox; then the check state is not shown.
            if (cb != null)
                cb.setChecked(g.getCheckBox());
        }
    }  

}
