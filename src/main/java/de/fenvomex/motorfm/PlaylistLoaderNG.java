/*
 * Builds a request URL for a track-list service, either listing a whole day or searching by text,
 * and fetches it over HTTP during construction. The response body is parsed by TrackList into
 * tracks. Any failure is logged and leaves tracks null. The getters turn tracks into parallel
 * string arrays in the same order, and nameSearch decides whether dates or times are shown.
 */
package de.fenvomex.motorfm;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;

public class PlaylistLoaderNG {
	
	/**
	 * Holds the request URL built by readAjaxUrl.
	 */
	public String URL;
	public String[] links;
	public ArrayList ajaxArtists;
	public ArrayList ajaxTitles;
	public ArrayList ajaxTimes;
	/**
	 * Null until a load succeeds; a non-200 response, an IOException or a JSONException leaves it
	 * null.
	 */
	private TrackInterface[] tracks; 

/**
 * When true, getAll and getTimes show each track's date instead of its time.
 */
private boolean nameSearch;
	
/**
 * List mode for one day; the request runs on the calling thread, which on Android must not be the
 * main thread.
 */
public PlaylistLoaderNG(String baseUrl,String date, String loc,boolean nameSearch) { 
	this.nameSearch=nameSearch;
	readAjaxUrl(baseUrl,date,loc, null);
}

/**
 * Search mode: the date argument is not used, and channel is sent as loc.
 */
public PlaylistLoaderNG(String baseUrl,String date, String channel, String query,boolean nameSearch) { 
	this.nameSearch=nameSearch;
	readAjaxUrl(baseUrl,null,channel, query);
	
}

/**
 * reads the url and collects the tracks from the returned track list
 */
private void readAjaxUrl(String baseUrl,String date,String loc, String query) {
	
	//Load the URL
	
	try {
		// List mode asks for the whole given day, from 00:00:00 to 23:59:59; %20 is the encoded
		// space between date and time. The search text is encoded; the other values are appended as they are.
		if(query==null) URL = baseUrl +"?act=list&loc="+loc+"&start="+date+"%2000:00:00&end="+date+"%2023:59:59";
		else URL = baseUrl +"?act=search&q="+Uri.encode(query)+"&loc="+loc;
		HttpURLConnection url = null;
		try {
		    url = (HttpURLConnection) new URL(URL).openConnection();
		    int responseCode = url.getResponseCode();
			// Only HTTP 200 is read; any other status leaves tracks null without a log entry.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(url.getInputStream());
			
				InputStreamReader isw = new InputStreamReader(in);
		        BufferedReader reader = new BufferedReader(isw);
		        StringBuffer sb = new StringBuffer();
		        String line;
		        // readLine drops line breaks, so the lines are joined directly, which JSON parsing
		        // tolerates.
		        while ((line = reader.readLine()) != null) {
		            sb.append(line);
		        }
		      
		        try {
					 TrackList jsonReader = new TrackList(sb.toString());
					 tracks = jsonReader.getTracks();
				} catch (JSONException e) {
					Log.d("cant read tracklist", e.getMessage(),e);
				}
		        
			
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		    // Disconnects whether reading succeeded or not.
		    if (url != null) url.disconnect();
		}
		
		
	} finally {
		
	}
}	

/**
 * if loaded successfully returns all found tracks as a string array
 *  else returns null
 */
public String[] getAll(){
	// Example: time T, artist A and title B give "T - A - B", with the date in place of T when
	// nameSearch is set.
	if(tracks==null) return null;
	String[] aAll = new String[tracks.length];
	for(int i=0; i<tracks.length;i++){
		if(nameSearch) aAll[i] = tracks[i].getDate()+" - "+ tracks[i].getArtist()+ " - " + tracks[i].getTitle();
		else aAll[i] = tracks[i].getTime()+" - "+ tracks[i].getArtist()+ " - " + tracks[i].getTitle();
	}
	return aAll;
}

/**
 * These getters need tracks to be loaded (getAll returns null when it isn't), and their indices
 * line up with getAll.
 */
public String[] getTimes(){
	String[] aTimes = new String[tracks.length];
	for(int i=0; i<tracks.length;i++){
		if(nameSearch) aTimes[i] = tracks[i].getDate();
		else aTimes[i] = tracks[i].getTime();
	}
	return aTimes;
}


public String[] getArtists(){
	String[] aArtists = new String[tracks.length];
	for(int i=0; i<tracks.length;i++){
		aArtists[i] = tracks[i].getArtist();
	}
	return aArtists;
}


public String[] getSongTitles(){
	String[] aTitles = new String[tracks.length];
	for(int i=0; i<tracks.length;i++){
		aTitles[i] = tracks[i].getTitle();
	}
	return aTitles;
}

public String[] getCoverurls(){
	String[] aCoverurls = new String[tracks.length];
	for(int i=0; i<tracks.length;i++){
		aCoverurls[i] = tracks[i].getCoverurl();
	}
	return aCoverurls;
}
}
