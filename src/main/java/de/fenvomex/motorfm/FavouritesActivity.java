/*
 * Shows the saved favourite songs as a list, with sharing, lookup and deletion. onCreate loads
 * favourites from DBHelper into four index-aligned lists (artist, time, song, url) and puts a
 * header or placeholder row at index 0; IconicAdapter then draws each row from those lists by
 * position. Row buttons either open a song-info dialog or delete the entry and restart the
 * activity so the lists are rebuilt from the database. Each share shows a spinner dialog before
 * the system chooser, and onResume dismisses it. ImageDownloader loads cover art for the dialog
 * off the main thread.
 */
package de.fenvomex.motorfm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class FavouritesActivity extends MyListActivity {

	/**
	 * The four lists are parallel, so index n in each describes the same row, and the adapter and
	 * click handlers read all of them by list position; any insert or removal must be applied to
	 * all four to keep them aligned.
	 */
	private List<String> viewItems = null;
	private List<String> viewItemsTimes = null;
	private List<String> viewItemsSongs = null;
	private List<String> viewItemsUrls = null;
	private DBHelper fluxfmDB;
	ProgressDialog shareWaitDialog;
	FavouriteObject favs = null;
	private ShareActionProvider mShareActionProvider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The style is applied before super.onCreate so it is in place before the window and
		// content views are set up.
		getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, /* force */ false);
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.getSupportActionBar().setLogo(R.drawable.icon_small);
		this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		this.getSupportActionBar().setDisplayUseLogoEnabled(true);
		this.getSupportActionBar().setTitle("  " + this.getResources().getString(R.string.app_favourites));

		fluxfmDB = DBHelper.getInstance(this);
		favs = fluxfmDB.getAllFavourites();
		viewItems = favs.getArtist();
		viewItemsTimes = favs.getTime();
		viewItemsSongs = favs.getSong();
		viewItemsUrls = favs.getUrl();
		// With no favourites a single message row is added, with the text in the time column and
		// empty strings elsewhere. Otherwise a header row is inserted at index 0 of every list,
		// which shifts the real entries to start at 1, so three favourites give four rows.
		if (viewItems.size() == 0) {
			viewItemsTimes.add(getString(R.string.no_app_favourites));
			viewItems.add("");
			viewItemsSongs.add("");
			viewItemsUrls.add("");
		} else {
			viewItemsTimes.add(0, getString(R.string.app_favourites));
			viewItems.add(0, "");
			viewItemsSongs.add(0, "");
			viewItemsUrls.add(0, "");
		}

		// The adapter is backed by viewItems, so its row count is that list's size, header row
		// included.
		final IconicAdapter adapter = new IconicAdapter(this);
		setContentView(R.layout.fav_layout);
		setListAdapter(adapter);

	}

	/** Creating the menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		this.getMenuInflater().inflate(R.menu.favmenu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The method returns true for every item, not only for share.
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.action_share) {
			shareAll();
		}
		return true;
	}

	/**
	 * Builds one "artist - song" line per entry, starting at index 1. Two entries A/X and B/Y give
	 * "A - X\nB - Y\n". If favs is null or its artist list has one element or fewer, the text
	 * stays "n/a".
	 */
	private void shareAll() {
		String title = this.getResources().getString(R.string.sharedialog);
		String message = this.getResources().getString(R.string.sharedialogmsg);
		shareWaitDialog = new ProgressDialog(FavouritesActivity.this);
		shareWaitDialog.setTitle(title);
		shareWaitDialog.setMessage(message);
		shareWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		shareWaitDialog.show();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String txt = "n/a";
		if (favs != null) {
			if (favs.getArtist().size() > 1) {
				txt = "";
				for (int x = 1; x < favs.getArtist().size(); x++) {
					txt = txt + favs.getArtist().get(x);
					txt = txt + " - " + favs.getSong().get(x) + "\n";
				}
			}
		}

		intent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.favourite_title));
		intent.putExtra(Intent.EXTRA_TEXT, txt);
		startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.sharevia)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The wait dialog is shown before the chooser opens and is dismissed here when the user
		// comes back.
		if (shareWaitDialog != null) {
			if (shareWaitDialog.isShowing()) shareWaitDialog.dismiss();
		}
	}

	/**
	 * onclick event handler for list item click action
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		String item = (String) getListAdapter().getItem(position);
	}

	/**
	 * Builds a dialog that shows the placeholder art at once and swaps in the downloaded image
	 * when it arrives. Every button captures artist and song from this call.
	 */
	private void loadSongInfoPopup(String imageurl, final String song, final String artist, int height, int width) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.layout_root));

		ImageView iv = (ImageView) layout.findViewById(R.id.fullimage);
		Drawable image = this.getResources().getDrawable(R.drawable.icon_no_art_big);
		iv.setImageDrawable(image);

		if ((imageurl != null) && (imageurl.length() > 0)) {
			// Every "SL75" in the address is replaced with "SL400" before the download; an address
			// without it is fetched unchanged.
			imageurl = imageurl.replace("SL75", "SL400");
			ImageDownloader it = new ImageDownloader(iv);
			it.execute(imageurl);
		}

		TextView tvsart = (TextView) layout.findViewById(R.id.custom_fullimage_artist);
		tvsart.setText(artist);
		TextView tvssong = (TextView) layout.findViewById(R.id.custom_fullimage_song);
		tvssong.setText(song);

		ImageButton ibShare = (ImageButton) layout.findViewById(R.id.sharebutton);
		ibShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareIt(artist, song);
			}
		});

		ImageButton ibyou = (ImageButton) layout.findViewById(R.id.youtube);
		ibyou.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Form-encoded: spaces become '+', e.g. "a b" and "c d" give "a+b+c+d", and "&" becomes
				// "%26".
				Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/results?search_query=" + URLEncoder.encode(artist + " " + song)));
				startActivity(search);
			}
		});

		ImageButton ibCopy = (ImageButton) layout.findViewById(R.id.copy);
		ibCopy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(artist + " - " + song);
				Toast t = Toast.makeText(FavouritesActivity.this, R.string.clipboard_done, Toast.LENGTH_SHORT);
				t.show();
			}
		});

		ImageButton ibSpotify = (ImageButton) layout.findViewById(R.id.spotify);
		ibSpotify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the component cannot be started, for example when that app is not installed
				// and startActivity throws ActivityNotFoundException, the catch opens the store
				// page instead.
				try {
					Intent spotifyIntent = new Intent(Intent.ACTION_MAIN);
					spotifyIntent.setAction(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
					spotifyIntent.setComponent(new ComponentName("com.spotify.music", "com.spotify.music.MainActivity"));
					spotifyIntent.putExtra(SearchManager.QUERY, artist + " " + song);
					startActivity(spotifyIntent);
				} catch (Exception e) {
					Intent goStore = new Intent(Intent.ACTION_VIEW);
					goStore.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music"));
					startActivity(goStore);
				}
			}
		});

		ImageButton ibSC = (ImageButton) layout.findViewById(R.id.lastfmsc);
		ibSC.setVisibility(View.INVISIBLE);

		ImageButton ibLautde = (ImageButton) layout.findViewById(R.id.lautde);
		ibLautde.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the artist is used, with spaces turned into hyphens, so "Foo Bar" gives
				// "Foo-Bar"; other characters are passed as they are.
				Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.laut.de/" + artist.replace(" ", "-")));
				startActivity(search);
			}
		});

		alert.setView(layout);
		alert.create().show();
	}

	/**
	 * Works like shareAll but for one song, and uses a different subject string; the onResume
	 * dismissal covers this dialog too.
	 */
	private void shareIt(String artist, String song) {
		String title = this.getResources().getString(R.string.sharedialog);
		String message = this.getResources().getString(R.string.sharedialogmsg);
		shareWaitDialog = new ProgressDialog(FavouritesActivity.this);
		shareWaitDialog.setTitle(title);
		shareWaitDialog.setMessage(message);
		shareWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		shareWaitDialog.show();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String txt = artist + " - " + song;
		intent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.evernote_title));
		intent.putExtra(Intent.EXTRA_TEXT, txt);
		startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.sharevia)));
	}

	/**
	 * Used to display the fav list
	 */
	class IconicAdapter extends ArrayAdapter implements Filterable {
		private LayoutInflater mInflater;

		private Bitmap mIcon1;
		private Bitmap mIcon2;
		private Bitmap mIcon3;
		Activity context;

		/**
		 * Passing viewItems to super means the adapter reads the same list that onCreate filled,
		 * header row included.
		 */
		IconicAdapter(Activity context) {
			super(context, R.layout.fav_row_chooser, viewItems);
			mInflater = LayoutInflater.from(context);
			registerForContextMenu(getListView());
			this.context = context;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A null convertView means a fresh row is inflated and its child views are cached in a
			// ViewHolder tag. A recycled row reuses its cached holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.fav_row_chooser, null);

				// Creates a ViewHolder and stores references to the child
				// views we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.label);
				holder.songView = (TextView) convertView.findViewById(R.id.label2);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon_more);
				holder.iconDelete = (ImageView) convertView.findViewById(R.id.icon_delete);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(viewItems.get(position));
			holder.timeView.setText(viewItemsTimes.get(position));
			holder.songView.setText(viewItemsSongs.get(position));
			// Position 0 gets the head background. After that, odd positions use the drawable
			// named even and even positions use the one named uneven, so position 1 is even and
			// position 2 is uneven.
			if (position == 0) {
				convertView.setBackgroundResource(R.drawable.head);
			} else if ((position > 0) && ((position % 2) > 0)) {
				convertView.setBackgroundResource(R.drawable.even);
			} else {
				convertView.setBackgroundResource(R.drawable.uneven);
			}
			// Listeners are set again on every getView because rows are recycled. The position is
			// worked out from the view tree at click time, not captured here, so it matches the
			// row the view shows now. This relies on the layout nesting: the icon's parent is the
			// row, and the row's grandparent is the ListView.
			holder.icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					View parent = (View) v.getParent();
					int position = ((ListView) parent.getParent().getParent()).getPositionForView(parent);
					// Position 0 is the header or placeholder row and has no song, so it opens
					// nothing.
					if (position > 0) {
						String url = viewItemsUrls.get(position);
						String song = viewItemsSongs.get(position);
						String artist = viewItems.get(position);
						loadSongInfoPopup(url, song, artist, 100, 100);
					}
				}
			});

			holder.iconDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					View main = (View) v.getParent();
					int position = ((ListView) main.getParent().getParent()).getPositionForView(main);
					if (position > 0) {
						// The entry is deleted by song and artist. The activity then finishes and
						// restarts with its own intent, so onCreate reloads all four lists from
						// the database instead of patching them in place.
						fluxfmDB.deleteFavourite(viewItemsSongs.get(position), viewItems.get(position));

						Intent intent = getIntent();
						finish();
						startActivity(intent);
					}
				}
			});
			return convertView;
		}

	}

	class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public ImageDownloader(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Only the first address is used. Any failure while opening or decoding is logged and
		 * gives a null bitmap.
		 */
		protected Bitmap doInBackground(String... addr) {
			String urldisplay = addr[0];
			Bitmap mIcon11 = null;
			try (InputStream in = new URL(urldisplay).openStream()) {
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()), e);
			}
			return mIcon11;
		}

		// A null result from a failed download keeps the placeholder.
		protected void onPostExecute(Bitmap result) {
			if (result != null) bmImage.setImageBitmap(result);
		}
	}

	/**
	 * Holds one row's child views so that getView can bind recycled rows without looking them up
	 * again each time.
	 */
	static class ViewHolder {
		TextView text;
		TextView songView;
		TextView timeView;
		ImageView icon;
		ImageView iconDelete;
	}
}
