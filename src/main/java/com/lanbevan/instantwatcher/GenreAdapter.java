/*
 * Adapts a list of GenreItem objects to rows of the given layout, showing each item's name in the
 * view with id title. getView inflates a row only when no recycled view is offered. It keeps a
 * GenreHolder in the row's tag and reuses it for recycled rows, so findViewById runs once per row
 * view.
 */
package com.lanbevan.instantwatcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GenreAdapter extends ArrayAdapter<GenreItem> {
    /**
     * Layout id from the constructor. Rows are inflated from it without attaching to the parent,
     * since the ListView adds them itself.
     */
    int resource;
    
    public GenreAdapter(Context _context, int _resource, List<GenreItem> _items) {
        super(_context, _resource, _items);
        resource = _resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        GenreItem item = getItem(position);
        GenreHolder holder = null;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resource, parent, false);
            holder = new GenreHolder(row);
            row.setTag(holder);
        } else {
            holder = (GenreHolder)row.getTag();
        }
  
        holder.populateFrom(item);
        return row;
    }
    
    private static InputStream fetch(String urlString) throws MalformedURLException, IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlString);
        HttpResponse response = httpClient.execute(request);
        return response.getEntity().getContent();
    }
    
    /**
     * Caches one row's title TextView. populateFrom overwrites its text on each bind, so a
     * recycled row never keeps the previous item's name.
     */
    static class GenreHolder {	
        private TextView name=null;
        private View row=null;

        GenreHolder(View row) {
            this.row=row;
            name=(TextView)row.findViewById(R.id.title);
        }
        
        void populateFrom(GenreItem g) {
        	name.setText(g.getName());
        }
    }
}
