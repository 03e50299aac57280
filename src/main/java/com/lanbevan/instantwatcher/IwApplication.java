/*
 * Application-wide state: a static context for code without a Context, a dbInit flag and the hm
 * map, both reset by resetApp. It also keeps a per-install id in default shared preferences.
 */
package com.lanbevan.instantwatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.UUID;

public class IwApplication extends Application {
    /**
     * Set in onCreate, so getAppContext returns null before the application is created.
     */
    private static Context context;
    private boolean dbInit;
    public HashMap<String, Integer> hm;
    
    public void onCreate() {
        super.onCreate();
        IwApplication.context = getApplicationContext(); 
        hm = new HashMap<String, Integer> ();   
    }

    public static Context getAppContext() {
        return IwApplication.context;
    }
    
    public void setDbInit(boolean _b) {
    	dbInit  = _b;
    }
    
    public boolean getDbInit() {
    	return dbInit;
    }
    
    public void resetApp() {
    	dbInit = false;
    	hm.clear();
    }
    
    public String getUDID() {
    	String s = "";
        Context context = getApplicationContext(); 
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        s = prefs.getString("UDID", "xxx");
        // "xxx" marks a missing id. A random UUID is generated and committed at once, so later
        // calls return the same value.
        if (s.equals("xxx")) {	// create a UDID
        	SharedPreferences.Editor editor;
        	editor = prefs.edit();
            s =  UUID.randomUUID().toString();
            editor.putString("UDID", s);
            editor.commit();	
        }
        return s;
    }

}
