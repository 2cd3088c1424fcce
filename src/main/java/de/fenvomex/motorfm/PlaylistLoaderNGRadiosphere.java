/*
 * Loads one day's track history for a location by sending two HTTP GET requests to a track-history
 * endpoint and exposes the result as string arrays that share one index per track. readAjaxUrl
 * runs from both constructors, so all network work and JSON parsing happen while the object is
 * being built. The caller must therefore construct it off the UI thread. The first request covers
 * the selected day in UTC. The second covers the previous day's last UTC hours, which are still
 * the selected day in Central European time. Both responses are parsed by TrackListRadiosphere and
 * joined into the tracks array, which the getters then read.
 */
package de.fenvomex.motorfm;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;

public class PlaylistLoaderNGRadiosphere {
	public String URL;
	public String[] links;
	public ArrayList ajaxTitles;
	public ArrayList ajaxArtists;
	public ArrayList ajaxTimes;
	/**
	 * Stays null if neither request returns parseable data. Only getAll checks for null; the other
	 * getters assume the array is set.
	 */
	private TrackInterface[] tracks;
	/**
	 * When true, getAll and getTimes show each track's date instead of its time of day.
	 */
	private boolean nameSearch;

	/**
	 * The time argument is not used; date is the day to load and is also handed on as selectedDate.
	 */
	public PlaylistLoaderNGRadiosphere(String baseUrl, String time, String location, String date, boolean nameSearch) {

		this.nameSearch = nameSearch;
		this.readAjaxUrl(baseUrl, date, location, date);

	}

	// loads the songs of the given date (yyyy-MM-dd)
	public PlaylistLoaderNGRadiosphere(String baseUrl, String date, String location, boolean nameSearch) {

		this.nameSearch = nameSearch;
		this.readAjaxUrl(baseUrl, date, location, null);
	}

	private void readAjaxUrl(String baseUrl, String date, String location, String selectedDate) {
		// The yyyy, MM and dd parts of a yyyy-MM-dd date.
		String dYear = date.substring(0, 4);
		// The month is the text between the first and the last '-', and the day is the text after
		// the last '-'. Both feed the calendar used for the second request.
		String dMonth = date.substring(date.indexOf('-') + 1, date.lastIndexOf('-'));
		String dDay = date.substring(date.lastIndexOf('-') + 1);
		// The window is the whole selected day in UTC, from 00:00:00.000Z to 23:59:59.999Z, with
		// at most 500 entries.
		this.URL = baseUrl + location + "/track-history?limit=500&from=" + date + "T00:00:00.000Z&to=" + date
				+ "T23:59:59.999Z";

		HttpURLConnection httpUrlConnection = null;
		TrackListInterface tracklist = null;
		try {
			httpUrlConnection = (HttpURLConnection) new URL(this.URL).openConnection();
			// On any status other than 200, tracklist stays null and the second request still
			// runs, so its tracks alone can become the result.
			if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedInputStream in = new BufferedInputStream(httpUrlConnection.getInputStream());
				InputStreamReader isw = new InputStreamReader(in);

				BufferedReader br = new BufferedReader(isw);

				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				String data = sb.toString();

			
				try {
					tracklist = new TrackListRadiosphere(data);
					this.tracks = tracklist.getTracks();
				} catch (JSONException e) {
					Log.d("cant read tracklist", e.getMessage(), e);

				}

			}
		} catch (IOException e2) {
			e2.printStackTrace();

		} finally {
			httpUrlConnection.disconnect();
		}

		/* Second request for the last UTC hours of the previous day, which already belong to the selected day in CET */
		GregorianCalendar cal = new GregorianCalendar(Integer.valueOf(dYear), Integer.valueOf(dMonth) - 1,
				Integer.valueOf(dDay), 0, 0, 0);
		// Going one hour back from midnight lands on the previous calendar day and rolls over
		// month and year as needed. For example, the first day of a month becomes the last day of
		// the month before.
		cal.add(Calendar.HOUR, -1);
		String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
		// Month and day are padded to two digits to match the yyyy-MM-dd form used in the query.
		if (month.length() == 1) {
			month = "0" + month;
		}
		String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1) {
			day = "0" + day;
		}
		TimeZone tz = TimeZone.getTimeZone("CET");
		boolean summerTime = tz.inDaylightTime(cal.getTime());
		String zDT;
		String zDTHour;
		
		zDT = cal.get(Calendar.YEAR) + "-" + month + "-" + day;
		
		// Central European summer time is UTC+2, so local midnight is 22:00 UTC and the window
		// starts at 21:59:59.999Z. In winter the offset is UTC+1, so midnight is 23:00 UTC and the
		// window starts at 22:59:59.999Z.
		zDTHour =  (summerTime) ? "T21:59:59.999Z" : "T22:59:59.999Z";
		
		this.URL = baseUrl + location + "/track-history?limit=500&from=" + zDT + zDTHour + "&to=" + zDT + "T23:59:59.999Z";
		
		try {
			httpUrlConnection = (HttpURLConnection) new URL(this.URL).openConnection();
			if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedInputStream in = new BufferedInputStream(httpUrlConnection.getInputStream());
				InputStreamReader isw = new InputStreamReader(in);

				BufferedReader br = new BufferedReader(isw);

				StringBuffer sb = new StringBuffer();
				String line;

				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				String data = sb.toString();

				try {
					TrackListInterface trackList2 = new TrackListRadiosphere(data);
					// The result lists the selected day's tracks first, followed by the previous
					// evening's tracks; without the first list, only the evening's.
					this.tracks = tracklist == null ? trackList2.getTracks() : tracklist.addTracks(trackList2.getTracks());

				} catch (JSONException e) {
					Log.d("cant read tracklist", e.getMessage(), e);

				}
			}
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			httpUrlConnection.disconnect();
		}
	}

	/**
	 * Builds "time - artist - title" strings, or "date - artist - title" strings when nameSearch
	 * is set. Returns null when no tracks were loaded.
	 */
	public String[] getAll() {
		
		if(this.tracks == null) {
			return null;
		}
		
		String allSongs[] = new String[this.tracks.length];
		for (int i = 0; i < this.tracks.length; i++) {

			if (this.nameSearch) {
				allSongs[i] = this.tracks[i].getDate() + " - " + this.tracks[i].getArtist() + " - "
						+ this.tracks[i].getTitle();
			} else {
				allSongs[i] = this.tracks[i].getTime() + " - " + this.tracks[i].getArtist() + " - "
						+ this.tracks[i].getTitle();
			}
		}

		return allSongs;
	}

	/**
	 * The times, artists, titles and cover URLs arrays are parallel: index i in each refers to the
	 * same track.
	 */
	public String[] getTimes() {
		String times[] = new String[this.tracks.length];

		for (int i = 0; i < this.tracks.length; i++) {

			if (this.nameSearch) {
				times[i] = this.tracks[i].getDate();
			} else {
				times[i] = this.tracks[i].getTime();
			}
		}
		return times;
	}

	public String[] getArtists() {
		String artists[] = new String[this.tracks.length];

		for (int i = 0; i < this.tracks.length; i++) {
			artists[i] = this.tracks[i].getArtist();
		}

		return artists;
	}

	public String[] getSongTitles() {
		String Titles[] = new String[this.tracks.length];

		for (int i = 0; i < this.tracks.length; i++) {
			Titles[i] = this.tracks[i].getTitle();
		}

		return Titles;
	}

	public String[] getCoverurls() {
		String Coverurls[] = new String[this.tracks.length];

		for (int i = 0; i < this.tracks.length; i++) {
			Coverurls[i] = this.tracks[i].getCoverurl();
		}

		return Coverurls;
	}
}
