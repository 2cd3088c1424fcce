/*
 * Maps a station key string to a stream URL and a localized title and writes them into a passed
 * ConfigObject, using two separate if-else chains of exact, case-sensitive String.equals tests.
 * setTitleAndStream sets both values, while setTitle sets only the title, and both fall through to
 * the same default title when no key matches. For every key that both chains contain, they pick
 * the same title resource, so a station added to one chain must be added to the other to keep
 * titles consistent. Neither method keeps state or returns a value; every result lives in the
 * ConfigObject.
 */
package de.fenvomex.motorfm;

import android.content.res.Resources;

/**
 * Has only static methods and no fields, so callers use it without creating an instance.
 */
public class LocationHelper {

/**
 * Exactly one branch runs per call: the first key equal to location sets the stream and then the
 * title, and the final else covers every other value. For example "70er" selects the 70er stream
 * and playlist_today_70s, while "70ER" or "" reach the final else and get the live stream with
 * playlist_today_berlin. Nothing links the key lists of the two methods, so they have to be kept
 * aligned by hand.
 */
public static void setTitleAndStream(String location, ConfigObject config, Resources res){
		
		// location must not be null, because this first equals call is made on it and would throw
		// NullPointerException before config is touched.
		if (location.equals("alternative")) {

			// Stream URLs take three shapes that cannot be derived from the key: a path ending in
			// android2 with no trailing slash, a path ending in android2 with a trailing slash,
			// and a channels path ending in stream.mp3. The path segment also often differs from
			// the key, as with radioalt for alternative, so each branch's URL has to be edited on
			// its own.
			config.setCurrentStream("http://streams.radio.example/radioalt/mp3-128/streams.radio.example/android2");	
			config.setTitle(res.getString(R.string.playlist_today_radio_alternative));

		 } else if (location.equals("fluxkompensator")){

			 // Unlike the alternative branch, this URL ends in android2/ with a trailing slash and
			 // has no host segment before it, so the URLs are kept literal rather than built from
			 // one pattern.
			 config.setCurrentStream("http://streams.radio.example/fluxkompensator/mp3-128/android2/");	
			 config.setTitle(res.getString(R.string.playlist_today_fluxkompensator));

		 } else if (location.equals("kinder01")){

				// Key, path segment and title resource name all differ here (kinder01, kinder1,
				// mini_flux), so none of them can be computed from another.
				config.setCurrentStream("http://streams.radio.example/kinder1/mp3-128/streams.radio.example/android2");	
				config.setTitle(res.getString(R.string.playlist_today_mini_flux));
		 }  else if (location.equals("clubsandwich")) {

			 config.setCurrentStream("http://streams.radio.example/clubsandwich/mp3-128/android2/");	
			 config.setTitle(res.getString(R.string.playlist_today_clubsandwich));

		 } else if (location.equals("xjazz")) {

			 config.setCurrentStream("http://streams.radio.example/xjazz/mp3-128/android2/");	
			 config.setTitle(res.getString(R.string.playlist_today_xjazz));

		 } else if (location.equals("electroflux")) {

			 // This URL has an extra audio segment before android2/ and uses elektro rather than
			 // the key electroflux, which is another case where the URL cannot follow the key.
			 config.setCurrentStream("http://streams.radio.example/elektro/mp3-128/audio/android2/");	
			 config.setTitle(res.getString(R.string.playlist_today_electro));

		 } else if (location.equals("fluxlounge")) {

			 config.setCurrentStream("http://streams.radio.example/lounge/mp3-128/android2/");	
			 config.setTitle(res.getString(R.string.playlist_today_lounge));

		 } else if (location.equals("passport")) {

			 config.setCurrentStream("http://streams.radio.example/passport/mp3-128/android2/");	
			 config.setTitle(res.getString(R.string.playlist_today_passport));

		 } else if (location.equals("berlinsound")) {

			 config.setCurrentStream("http://streams.radio.example/soundofberlin/mp3-128/android2/");	
			 config.setTitle(res.getString(R.string.playlist_today_soundofberlin));

		 } else if (location.equals("metalfm")) {

			 config.setCurrentStream("http://streams.radio.example/metalfm/mp3-128/streams.radio.example/android2");	
			 config.setTitle(res.getString(R.string.playlist_today_metalfm));

		 } 

		 else if (location.equals("60er")) {

			 config.setCurrentStream("http://streams.radio.example/60er/mp3-128/streams.radio.example/android2");	
			 config.setTitle(res.getString(R.string.playlist_today_60s));

		 } else if (location.equals("70er")) {

			 config.setCurrentStream("http://streams.radio.example/70er/mp3-128/streams.radio.example/android2");
			 config.setTitle(res.getString(R.string.playlist_today_70s));

		 } else if (location.equals("80er")) {

			 config.setCurrentStream("http://streams.radio.example/80er/mp3-128/streams.radio.example/android2");
			 config.setTitle(res.getString(R.string.playlist_today_80s));

		 } else if (location.equals("boomfm")) {

			 config.setCurrentStream("http://streams.radio.example/boomfm/mp3-128/streams.radio.example/android2");
			 config.setTitle(res.getString(R.string.playlist_today_boomfm));

		 } else if (location.equals("boomfmclassics")) {

			 config.setCurrentStream("http://streams.radio.example/boomfmclassics/mp3-128/streams.radio.example/android2");
			 config.setTitle(res.getString(R.string.playlist_today_boomfmclassics));
		 } 

		 else if (location.equals("jaegermusic")) {

			 config.setCurrentStream("http://streams.radio.example/jaegermusic/mp3-128/streams.radio.example/android2");	
			 config.setTitle(res.getString(R.string.playlist_today_jaeger));

		 } else if (location.equals("jazzschwarz")) {

			 config.setCurrentStream("http://streams.radio.example/jazzschwarz/mp3-128/streams.radio.example/android2");	
			 config.setTitle(res.getString(R.string.playlist_today_jazzschwarz));

		 } else if (location.equals("john-reed")) {

			 config.setCurrentStream("http://streams.radio.example/john-reed/mp3-128/streams.radio.example/android2");	
			 config.setTitle(res.getString(R.string.playlist_today_johnreed));

		 } else if (location.equals("klubradio")) {

			 config.setCurrentStream("http://streams.radio.example/klubradio/mp3-128/streams.radio.example/android2");	
			 config.setTitle(res.getString(R.string.playlist_today_klubradio));

		 } else if (location.equals("event01")) {

			 config.setCurrentStream("http://streams.radio.example/event01/mp3-128/streams.radio.example/android2");	
			 // Numbered event keys map to title resources that are not named after them: event01
			 // uses playlist_today_bfunk, and event02 further down uses
			 // playlist_today_hippie_trippy.
			 config.setTitle(res.getString(R.string.playlist_today_bfunk));

		 } else if (location.equals("riot")) {

			 config.setCurrentStream("http://streams.radio.example/riotr/mp3-128/streams.radio.example/android2");	
			 config.setTitle(res.getString(R.string.playlist_today_riot));

		 } else if (location.equals("technoug")){

				config.setCurrentStream("http://streams.radio.example/technoug/mp3-128/streams.radio.example/android2");	
				config.setTitle(res.getString(R.string.playlist_today_techug));

		 } else if (location.equals("90er")){

				// 90er switches to the channels host and the stream.mp3 form. Its title resource
				// is playlist_today_xradio, not one named after the decade as with 60er to 80er
				// and 2000er.
				config.setCurrentStream("http://channels.radio.example/channels/90s/stream.mp3");	
				config.setTitle(res.getString(R.string.playlist_today_xradio));

		 } else if (location.equals("neofm")){

				config.setCurrentStream("http://streams.radio.example/neofm/mp3-128/streams.radio.example/android2");	
				config.setTitle(res.getString(R.string.playlist_today_neo));

		 } else if (location.equals("chillout-radio")){

				config.setCurrentStream("http://channels.radio.example/channels/chillout-radio/stream.mp3");	
				config.setTitle(res.getString(R.string.playlist_today_chillout_radio));

		 } else if (location.equals("hardrock")){

				config.setCurrentStream("http://streams.radio.example/hardrock/mp3-128/streams.radio.example/android2");	
				config.setTitle(res.getString(R.string.playlist_today_hardrock));

		 } else if (location.equals("indiedisco")){

				config.setCurrentStream("http://channels.radio.example/channels/indiedisco/stream.mp3");	
				config.setTitle(res.getString(R.string.playlist_today_indiedisco));

		 } else if (location.equals("ChillHop")){

				// The key must be passed with exactly these capitals, since "chillhop" or
				// "Chillhop" does not match and gets the default live stream and title.
				config.setCurrentStream("http://streams.radio.example/Chillhop/mp3-128/streams.radio.example/android2");	
				config.setTitle(res.getString(R.string.playlist_today_chillhop));

		 } else if (location.equals("dubradio")){

				config.setCurrentStream("http://streams.radio.example/dubradio/mp3-128/streams.radio.example/android2");	
				config.setTitle(res.getString(R.string.playlist_today_dub_radio));

		 } else if (location.equals("yogasounds")){

				config.setCurrentStream("http://streams.radio.example/yogasounds/mp3-128/streams.radio.example/android2");	
				config.setTitle(res.getString(R.string.playlist_today_yoga_sounds));

		 } else if (location.equals("rastaradio")){

				config.setCurrentStream("http://streams.radio.example/rastaradio/mp3-128/streams.radio.example/android2");
				config.setTitle(res.getString(R.string.playlist_today_rasta_radio));

		 } else if (location.equals("event02")){

				config.setCurrentStream("http://streams.radio.example/event02/mp3-128/streams.radio.example/android2");
				config.setTitle(res.getString(R.string.playlist_today_hippie_trippy));

		 } else if (location.equals("beachhouse")){

				config.setCurrentStream("http://channels.radio.example/channels/berlin-beach-house/stream.mp3");	
				config.setTitle(res.getString(R.string.playlist_today_beachhouse));

		 }
		 else if (location.equals("2000er")) {

			 config.setCurrentStream("http://channels.radio.example/channels/2000er/stream.mp3");
			 config.setTitle(res.getString(R.string.playlist_today_2000));

		 } 
		 else {

		 // Reached by every unmatched key, such as the empty string or a key with different
		 // capitals. Because every branch, this one included, sets both stream and title, config
		 // never keeps a stream or title left over from an earlier station.
		 config.setCurrentStream("http://streams.radio.example/live/mp3-128/android2/");	
		 config.setTitle(res.getString(R.string.playlist_today_berlin));
		 }
	}
	
	/**
	 * Sets only the title and never touches the stream. Its keys differ from setTitleAndStream's:
	 * the retired "rap" and "event03" are listed only here, so setTitleAndStream sends them to the
	 * default stream and title. The parameter order is (config, location, res),
	 * with the first two swapped compared to setTitleAndStream.
	 */
	public static void setTitle(ConfigObject config, String location, Resources res){
		
		 // Same null precondition as setTitleAndStream: a null location throws here before any
		 // title is set.
		 if (location.equals("alternative")) {

			 config.setTitle(res.getString(R.string.playlist_today_radio_alternative));

		 } else if (location.equals("fluxkompensator")){

			 config.setTitle(res.getString(R.string.playlist_today_fluxkompensator));

		 } else if (location.equals("kinder01")){

			 config.setTitle(res.getString(R.string.playlist_today_mini_flux));

		 } else if (location.equals("clubsandwich")){

			 config.setTitle(res.getString(R.string.playlist_today_clubsandwich));

		 } else if (location.equals("xjazz")) {

			 config.setTitle(res.getString(R.string.playlist_today_xjazz));
	
		 } else if (location.equals("beachhouse")) {
	
			 // beachhouse and 2000er come earlier in this chain than in setTitleAndStream. Since
			 // every key is distinct, the order changes no result, only how many comparisons run.
			 config.setTitle(res.getString(R.string.playlist_today_beachhouse));
		 
		 } else if (location.equals("electroflux")) {

			 config.setTitle(res.getString(R.string.playlist_today_electro));

		 } else if (location.equals("fluxlounge")) {

			 config.setTitle(res.getString(R.string.playlist_today_lounge));

		 } else if (location.equals("passport")) {

			 config.setTitle(res.getString(R.string.playlist_today_passport));

		 } else if (location.equals("berlinsound")) {

			 config.setTitle(res.getString(R.string.playlist_today_soundofberlin));

		 } else if (location.equals("metalfm")) { 

			 config.setTitle(res.getString(R.string.playlist_today_metalfm));

		 } 

		 else if  (location.equals("60er")) {
			 config.setTitle(res.getString(R.string.playlist_today_60s));

		 } else if (location.equals("70er")) {

			 config.setTitle(res.getString(R.string.playlist_today_70s));

		 } else if (location.equals("80er")) {

			 config.setTitle(res.getString(R.string.playlist_today_80s));

		 } else if (location.equals("boomfm")) {

			 config.setTitle(res.getString(R.string.playlist_today_boomfm));

		 } else if (location.equals("boomfmclassics")) {

			 config.setTitle(res.getString(R.string.playlist_today_boomfmclassics));
		 } 
		 else if (location.equals("2000er")) {

				config.setTitle(res.getString(R.string.playlist_today_2000));
		 } 
		 else if (location.equals("jazzschwarz")) {

			 config.setTitle(res.getString(R.string.playlist_today_jazzschwarz));

		 } else if (location.equals("john-reed")) {

			 config.setTitle(res.getString(R.string.playlist_today_johnreed));

		 } else if (location.equals("klubradio")) {

			 config.setTitle(res.getString(R.string.playlist_today_klubradio));

		 } else if (location.equals("event01")) {

			 config.setTitle(res.getString(R.string.playlist_today_bfunk));

		 } else if (location.equals("riot")) {

			 config.setTitle(res.getString(R.string.playlist_today_riot));

		 } else if (location.equals("technoug")){

				config.setTitle(res.getString(R.string.playlist_today_techug));

		 } else if (location.equals("90er")){

				config.setTitle(res.getString(R.string.playlist_today_xradio));

		 } else if (location.equals("neofm")){

				config.setTitle(res.getString(R.string.playlist_today_neo));

		 } else if (location.equals("chillout-radio")){

				config.setTitle(res.getString(R.string.playlist_today_chillout_radio));

		 } else if (location.equals("hardrock")){

				config.setTitle(res.getString(R.string.playlist_today_hardrock));

		 } else if (location.equals("rap")){

				config.setTitle(res.getString(R.string.playlist_today_fluxrap));

		 } else if (location.equals("indiedisco")){

				config.setTitle(res.getString(R.string.playlist_today_indiedisco));

		 } else if (location.equals("ChillHop")){

				config.setTitle(res.getString(R.string.playlist_today_chillhop));

		 } else if (location.equals("event03")){

				config.setTitle(res.getString(R.string.playlist_today_mauli));

		 } else if (location.equals("dubradio")){

				config.setTitle(res.getString(R.string.playlist_today_dub_radio));

		 } else if (location.equals("rastaradio")){

				config.setTitle(res.getString(R.string.playlist_today_rasta_radio));

		 } else if (location.equals("yogasounds")){

				config.setTitle(res.getString(R.string.playlist_today_yoga_sounds));

		 } else if (location.equals("event02")){

				config.setTitle(res.getString(R.string.playlist_today_hippie_trippy));

		 } else if (location.equals("jaegermusic")){

				config.setTitle(res.getString(R.string.playlist_today_jaeger));

		 } else {

				// This is the same fallback title as in setTitleAndStream, so a key unknown to
				// both methods gets the same title from either one.
				config.setTitle(res.getString(R.string.playlist_today_berlin));
		}
	
	}

}
