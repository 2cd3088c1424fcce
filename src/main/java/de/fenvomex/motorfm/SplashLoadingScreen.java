/*
 * Shows a splash layout while a background thread loads today's playlist for the location saved in
 * the preferences. It then opens MotorFMPlaylist with the results packed into a bundle and closes
 * itself. The loading runs on a separate thread because PlaylistLoaderNGRadiosphere does its
 * network requests inside its constructor.
 */
package de.fenvomex.motorfm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

public class SplashLoadingScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		Thread loadingBar = new Thread() {
			int wait = 0;

			public void run() {
				String[] timesAndSongs = null;
				String[] times = null;
				String[] songs = null;
				String[] artists = null;
				String[] coverurls = null;
				try {
					super.run();
					
					/*Read the selected location from the preferences: */
					SharedPreferences prefs = getSharedPreferences("MOTORFM_PRO_PREFS", MODE_PRIVATE);
					
					// Falls back to "fluxfm" when no location has been saved yet.
					String selectedLocation = prefs.getString("listPrefLocationRadiosphere", "fluxfm");
					
					PlaylistLoaderNGRadiosphere p = new PlaylistLoaderNGRadiosphere("https://fluxmusic.api.radiosphere.io/channels/",
							MotorFMPlaylist.getGermanDateToday(),selectedLocation, false);
					
					timesAndSongs = p.getAll();
					times = p.getTimes();
					songs = p.getSongTitles();
					artists = p.getArtists();
					coverurls = p.getCoverurls();
					
				} catch (Exception e) {
					// loading failed; the playlist is started with whatever was loaded
					System.out.println("EXc=" + e);
				} finally {
					// Runs whether loading succeeded or failed, so the playlist screen always
					// opens. Any array that was not filled is passed on as null.
					Intent inList = new Intent(SplashLoadingScreen.this, MotorFMPlaylist.class);
					Bundle playlist = new Bundle();
					playlist.putStringArray("timesAndSongs", timesAndSongs); // now
																				// contains
																				// time
																				// -
																				// artist
																				// -
																				// title
					playlist.putStringArray("times", times);
					playlist.putStringArray("songs", songs);
					playlist.putStringArray("artists", artists);
					playlist.putStringArray("coverurls", coverurls);

					inList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					inList.putExtras(playlist);
					startActivity(inList);
					// Finishing removes the splash screen, so going back from the playlist does
					// not return to it.
					SplashLoadingScreen.this.finish();
				}
			}
		};

		loadingBar.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Toast.makeText(SplashLoadingScreen.this, "new intent!", Toast.LENGTH_SHORT).show();

	}
}
