/*
 * Holds a genre's display name, its id and whether it has child genres. toString returns the name,
 * which is what ArrayAdapter's default row view shows.
 */
package com.lanbevan.instantwatcher;

public class GenreItem {
	private String name="";
	private String genreID="";
	private boolean bChild;
	
    public GenreItem() { 
    	super();  
    }
	
    public GenreItem(String _name, String _genreID, boolean _hasChild) {
    	name=_name;
    	genreID = _genreID;
    	bChild = _hasChild;
    } 
    
    public String getName() { 
    	return name; 
    }
    
    public void setGenreID (String _gID) {
	    genreID =_gID;
	}  
    
    public String getGenreID() { 
    	return genreID;
    }
    
    public void setName(String name) {
        this.name = name; 
    }  
    
    public boolean hasChild() {
    	return bChild;
    }
    
    public String toString() { 
    	return getName(); 
    }
}
