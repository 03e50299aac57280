/*
 * Shows the filter and ordering settings from the iw_preferences XML and keeps each entry's title
 * showing its stored value. onCreate looks up the entries by key and wires the clear button.
 * onResume writes the titles from stored values and registers the change listener, and onPause
 * unregisters it, so titles update live only while the screen is in front.
 * onSharedPreferenceChanged refreshes only the entry whose key changed.
 */
package com.lanbevan.instantwatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class IwPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These must match the keys in the XML resource, or findPreference returns null for that
     * entry.
     */
    public static final String PREF_NF_RATING = "PREF_NF_RATING";
    public static final String PREF_RT_SCORE = "PREF_RT_SCORE";
    public static final String PREF_MOVIES_TV = "PREF_MOVIES_TV";
    public static final String PREF_HD = "PREF_HD";
    public static final String PREF_NYT = "PREF_NYT";
    public static final String PREF_ORDER = "PREF_ORDER";
    public static final String PREF_ORDER_BY = "PREF_ORDER_BY";
    private ListPreference mNFRating;
    private ListPreference mRTScore;
    SharedPreferences sharedPreferences;
    private ListPreference mMoviesTV;
    private CheckBoxPreference mHD;
    private CheckBoxPreference mNYT;
    private CheckBoxPreference mOrder; // only set for genres
    private ListPreference mOrderByField;
    /**
     * True unless the "path" extra is exactly "lists"; a missing extra counts as genres. Both
     * cases load the same XML, and the flag only decides whether mOrder is looked up.
     */
    private boolean bGenres;
    private String ext_path;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
	        ext_path = extras.getString("path");
        }
        // The literal comes first, so a null path gives false instead of throwing.
        if ("lists".equals(ext_path)) {
            bGenres = false;
        	addPreferencesFromResource(R.xml.iw_preferences);
        } else {
            bGenres = true;
            addPreferencesFromResource(R.xml.iw_preferences);
        }

        setContentView(R.layout.main_preferences);
        Context context = getApplicationContext(); 
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mNFRating = (ListPreference)getPreferenceScreen().findPreference(PREF_NF_RATING);
        mRTScore = (ListPreference)getPreferenceScreen().findPreference(PREF_RT_SCORE);
        mMoviesTV = (ListPreference)getPreferenceScreen().findPreference(PREF_MOVIES_TV);
        mOrderByField = (ListPreference)getPreferenceScreen().findPreference(PREF_ORDER_BY);
        mHD = (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_HD);
        if (bGenres == true) {
            // mOrder stays null on the lists screen, which is why the PREF_ORDER branch of the
            // listener checks bGenres first.
            mOrder = (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_ORDER);
        }
        mNYT = (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_NYT);

        Button button = (Button) findViewById(R.id.clear_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on clicks
                clearFilters();
                Toast.makeText(IwPreferences.this, "Filters reset", Toast.LENGTH_LONG).show();
            }
        });
       
        // Set up front, so the caller receives RESULT_OK however the screen is left, whether or
        // not anything changed.
        setResult(RESULT_OK);   	
    }  
    /**
     * Writes the same defaults the readers here fall back to: rating "1", score "0", order by
     * "release_year", movies and TV "0", and the three checkboxes false. commit writes
     * synchronously.
     */
    private void clearFilters() {
        Context context = getApplicationContext(); 
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor;
    	editor = prefs.edit();
    	editor.putString(PREF_NF_RATING, "1");
    	editor.putString(PREF_RT_SCORE, "0");
    	editor.putBoolean(PREF_ORDER, false);
    	editor.putString(PREF_ORDER_BY, "release_year");
    	editor.putString(PREF_MOVIES_TV, "0");
    	editor.putBoolean(PREF_HD, false);
    	editor.putBoolean(PREF_NYT, false);
    	editor.commit();	
    }
    protected void onResume() {
        super.onResume();

    	// The list stores numbers as strings. "0", "1" and "2" each pick a title, any other number
    	// leaves the title from the XML, and a non-numeric value makes parseInt throw.
    	int movie_tv = Integer.parseInt(sharedPreferences.getString(PREF_MOVIES_TV, "0"));        
        if (movie_tv == 0) {
        	mMoviesTV.setTitle("Show Movies and TV ");
        } else if (movie_tv == 1) {
        	mMoviesTV.setTitle("Show Movies only ");
        } else if (movie_tv == 2) {
        	mMoviesTV.setTitle("Show TV only ");
        }
    
        // Titles show the raw stored string, with the defaults clearFilters writes when nothing is
        // stored.
        mNFRating.setTitle("Netflix Rating: " + sharedPreferences.getString(PREF_NF_RATING, "1"));
        mRTScore.setTitle("Rotten Tomato Score: " + sharedPreferences.getString(PREF_RT_SCORE, "0"));
        String orderField = sharedPreferences.getString(PREF_ORDER_BY, "release_year");
        if (orderField.equals("release_year") == true) {
        	mOrderByField.setTitle("Order by Release year ");
        } else if (orderField.equals("available_from") == true) {
        	mOrderByField.setTitle("Order by Netflix available date ");
        } else if (orderField.equals("title") == true) {
        	mOrderByField.setTitle("Order by Title ");
        }
        // Paired with the unregister in onPause. Changes made while paused show only when the next
        // onResume rereads every value.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    	
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	
    	if (key.equals(PREF_NF_RATING)) {
    		mNFRating.setTitle("Netflix Rating: " + sharedPreferences.getString(PREF_NF_RATING, "1"));
    	} else if (key.equals(PREF_RT_SCORE)) {
    		mRTScore.setTitle("Rotten Tomato Score: " + sharedPreferences.getString(PREF_RT_SCORE,"0"));
    	} else if (key.equals(PREF_MOVIES_TV)) {
        	int movie_tv = Integer.parseInt(sharedPreferences.getString(PREF_MOVIES_TV, "0"));
            
            if (movie_tv == 0) {
            	mMoviesTV.setTitle("Show Movies and TV ");
            } else if (movie_tv == 1) {
            	mMoviesTV.setTitle("Show Movies only ");
            } else if (movie_tv == 2) {
            	mMoviesTV.setTitle("Show TV only ");
            }
    	} else if (key.equals(PREF_HD)) {
    		// Copies the stored value into the checkbox, so a write not made through the widget,
    		// such as clearFilters, shows in it.
    		mHD.setChecked(sharedPreferences.getBoolean(PREF_HD, false));
    	} else if (key.equals(PREF_ORDER_BY)) {
    		String orderField = sharedPreferences.getString(PREF_ORDER_BY, "release_year");

    		if (orderField.equals("release_year") == true) {
            	mOrderByField.setTitle("Order by release year ");
            } else if (orderField.equals("available_from") == true) {
            	mOrderByField.setTitle("Order by Netflix available date ");
            } else if (orderField.equals("title")) {
            	mOrderByField.setTitle("Order by title name");
            }
    	} else if (key.equals(PREF_ORDER)) {
    		// only for genres
    		if (bGenres == true) {
    			mOrder.setChecked(sharedPreferences.getBoolean(PREF_ORDER, false));
    		}  			
    	} else if (key.equals(PREF_NYT)) {
    		mNYT.setChecked(sharedPreferences.getBoolean(PREF_NYT, false));
    	}   	
    }
}
