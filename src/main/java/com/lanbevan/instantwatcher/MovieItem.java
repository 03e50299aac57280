/*
 * Holds one title's fields as read from the JSON feed or from a database row; MovieLazyAdapter
 * shows it and MovieDBAdapter stores it. Apart from the title, box art and check state, its values
 * are fixed at construction.
 */
package com.lanbevan.instantwatcher;

public class MovieItem { 
	// ===========================================================
	// Fields
	// ===========================================================

	private String title = "";
	private String releaseYear;
	private String extraInfo;
	private String availableFrom;
	private String genreType;
	private String imgURI = "";
	private String mpaaRating;
	private int movieId = 0;
	private String netflixId = "";
	private boolean tv = false;
	private boolean hd = false;
	private boolean nytPick = false;
	private float nfRating;
	private int rtScore;
	/**
	 * Public, and set from the constructor's last argument; both callers in this code pass the
	 * release year.
	 */
	public String section;

	private boolean isChecked; //displayed as a checkbox in the ListView

	// ===========================================================
	// Constructors
	// ===========================================================
	
    public MovieItem() {} //blank item
	

	/**
	 * The parameter order differs from the field order: the MPAA rating comes third, extra info
	 * fourth, and movieId before netflixId near the end. Every item starts unchecked.
	 */
	public MovieItem(String _title, String _releaseYear, String _mpaaRating, String _extraInfo, String _availableFrom, String _genreType, String _imgURI, boolean _tv, boolean _hd, boolean _nytPick, float _nfRating, int _rtScore, int _movieId, String _netflixId, String _orderBy) {
		this.title = _title;
		this.releaseYear = _releaseYear;
		this.extraInfo = _extraInfo;
		this.availableFrom = _availableFrom;
		this.mpaaRating = _mpaaRating;
		this.imgURI = _imgURI;
		this.movieId = _movieId;
		this.netflixId = _netflixId;
		this.genreType = _genreType;
		this.tv = _tv;
		this.hd = _hd;
		this.nytPick = _nytPick;
		this.nfRating = _nfRating;
		this.rtScore = _rtScore;
		this.section = _orderBy;
		this.isChecked = false; //unchecked by default
	}

	
	// ===========================================================
	// Getter & Setter
	// ===========================================================
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getReleaseYear() {
		return releaseYear;
	}
	
	public String getExtraInfo() {
		return extraInfo;
	}

	public String getAvailableFrom() {
		return availableFrom;
	}
	
	public String getGenreType() {
		return genreType;
	}

	public String getImgURI() {
		return imgURI;
	}

	public void setImgURI(String ImgURI) {
		this.imgURI = ImgURI;
	}
	
	public int getMovieId() {
		return movieId;
	}

	public String getNetflixId() {
		return netflixId;
	}

	public String getMpaaRating() {
		return mpaaRating;
	}

	public boolean getTV() {
		return tv;
	}

	public boolean getHD() {
		return hd;
	}

	public boolean getNYTPick() {
		return nytPick;
	}

	public float getNFRating() {
		return nfRating;
	}

	public int getRTScore() {
		return rtScore;
	}
	
	/**
	 * Returns the title, so string conversion, as in logging or a default ArrayAdapter row, shows
	 * it.
	 */
	public String toString() {
		return getTitle();
	}

	/**
	 * Only changes this object; a visible row picks up the new state the next time populateFrom
	 * runs for it.
	 */
	public void setCheckBox(boolean _b) {
		isChecked = _b;
	}
	
	public boolean getCheckBox() { return isChecked; }
	
}
