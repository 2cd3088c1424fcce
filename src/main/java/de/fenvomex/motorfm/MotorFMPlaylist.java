/*
 * Shows a station's playlist and plays its stream through a bound PlaybackService or a Cast
 * receiver, with search, favourites, scrobbling, sharing and an alarm. loadPlaylistInThread
 * fetches parallel time, artist, song and cover arrays on a worker thread and messages
 * myGUIUpdateHandler. That handler passes the arrays through fillWithValues and fill into row
 * lists with a header at index 0 for IconicAdapter. Search-box text runs MyFilter, whose result
 * updateView intersects with the loaded data. co survives configuration changes, and the
 * MOTORFM_PRO_PREFS preferences hold station, timer, alarm and Cast settings; togglePlay drives a
 * connected Cast receiver, else the local service.
 */
package de.fenvomex.motorfm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouter.RouteInfo;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import de.fenvomex.motorfm.scrobbler.NetApp;
import de.fenvomex.motorfm.scrobbler.NetworkerManager;
import de.fenvomex.motorfm.scrobbler.util.ScrobblesDatabase;
import de.fenvomex.motorfm.scrobbler.util.Track;
import de.fenvomex.motorfm.scrobbler.util.Util;
import de.fenvomex.pro.net.ActionLoggingAsyncTask;
import de.fenvomex.pro.net.CustomerRegisterAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * MotorFM playlist screen.
 */
public class MotorFMPlaylist extends MyListActivity {
    public static String APP_VERSION = "4.8.0.0";

    private Menu actionBar;

    // Used Menu-MenuItem IDs:
    private static final int SCROBBLE_ID = 6;

    /**
     * Item IDs for the row context menu, matched in onContextItemSelected. They only need to
     * differ from one another inside that menu, because options-menu selections arrive through
     * onOptionsItemSelected instead.
     */
    private static final int CLIPBOARD_ID = 13;

    private static final int EVERNOTE_ID = 14;

    private static final int YOUTUBE_ID = 7;

    private static final int LAUT_ID = 9;

    // swappable Menu-MenuItem IDs:
    private static final int SELECT_SEARCH_DATE_ID = 2;

    /**
     * onCreateOptionsMenu adds SELECT_ALARM_ID by hand next to the inflated mainmenu items.
     * onOptionsItemSelected switches on these IDs together with the R.id values from that
     * resource, so a new ID equal to one of those R.id values would be a duplicate case label.
     */
    private static final int SELECT_SEARCH_NAME_ID = 3;

    private static final int SELECT_STREAM_PLAYER_ID = 4;

    private static final int SELECT_ALARM_ID = 12;

    private static final int PREFS_ID = 5;

    // search
    private static final String searchUri = "http://playlists.example/motorfm/?searchtype=normal&search=";

    private static final String searchByDateUri = "http://playlists.example/motorfm/?date=";

    private static final String extendedSearchByName1 = "http://playlists.example/motorfm/?searchtype=advanced&sartist=";

    private static final String extendedSearchByName2 = "&searchcond=or&stitle=";

    public static final String motorSearchUri = "http://www.motor.de/kuenstler/";

    public static final String playlistUri = "http://playlists.example/motorfm/";

    // playlist api, used for the search by date and by name
    public static final String playlistAPIUri = "http://old.fluxfm.de/fluxfm-playlist/api.php";

    // playlist api for the "today" playlist
    public static final String playlistAPIRadiosphereUri = "https://fluxmusic.api.radiosphere.io/channels/";

    // lastfm search
    public static final String lastFMSearchUri = "http://www.lastfm.de/music/";

    /**
     * With this item, lastFMSearchUri gets the row's artist appended with each space turned into
     * "+", so "Daft Punk" becomes "Daft+Punk".
     */
    private static final int LASTFM_SEARCH_ID = 11;

    private static final int NOTEPAD_ID = 1;

    // grooveshark
    private static final int GROOVESHARK_ID = 8;

    /**
     * The Grooveshark context item is added only while this is true; as a static boolean it starts
     * false.
     */
    private static boolean ENABLE_GROOVESHARK;

    /**
     * The GROOVESHARK_ID handler appends artist and song to this prefix joined by "+", and spaces
     * inside each of them are also replaced by "+".
     */
    public static final String groovesharkUri = "http://listen.grooveshark.com/#/search/?query=";

    public static final String lautSearchUri = "http://www.laut.de/";

    /**
     * The YOUTUBE_ID handler appends "artist song" run through URLEncoder.encode. Spaces become
     * "+" and characters such as "&" are percent-escaped, so they cannot split the query.
     */
    public static final String youtubeUri = "http://www.youtube.com/results?search_query=";

    /**
     * Dialog IDs passed to showDialog and switched on in onCreateDialog. The activity keeps each
     * created dialog by its ID, so onCreateDialog runs once per ID, and the name dialog keeps its
     * EditText between uses.
     */
    static final int DATE_DIALOG_ID = 0;

    static final int NAME_DIALOG_ID = 1;

    static final int ALARM_DIALOG_ID = 2;

    /**
     * Stream of the default station (drawer position 0, key "berlin"). The drawer click handler
     * stores one of these URLs with co.setCurrentStream, and both player.listen and startStream
     * read it back from co.
     */
    public static final String streamUri = "http://streams.fluxfm.de/live/mp3-128/android2/";

	/**
	 * Further station streams. A station's URL stays in co from the drawer click until another
	 * station is picked, so editing a constant here affects the next selection, not a stream
	 * already playing.
	 */
	public static final String streamUriFluxForward = "http://streams.fluxfm.de/forward/mp3-128/android2/";
	public static final String streamUriPassport = "http://streams.fluxfm.de/passport/mp3-128/android2/";
	public static final String streamUriOhrspiel = "http://streams.fluxfm.de/ohrspiel/mp3-128/android2/";
	public static final String streamUriElektroFlux = "http://streams.fluxfm.de/elektro/mp3-128/audio/android2/";
	public static final String streamUriFluxLounge = "http://streams.fluxfm.de/lounge/mp3-128/android2/";
	
	public static final String streamUriClubsandwich = "http://streams.fluxfm.de/clubsandwich/mp3-128/android2/";
	public static final String streamUriFluxkompensator = "http://streams.fluxfm.de/fluxkompensator/mp3-128/android2/";
	
	public static final String streamUriSoundOfBerlin = "http://streams.fluxfm.de/soundofberlin/mp3-128/android2/";
	public static final String streamBeachHouse = "http://fluxmusic.api.radiosphere.io/channels/berlin-beach-house/stream.mp3";
	
	public static final String streamUriJazz = "http://streams.fluxfm.de/xjazz/mp3-128/android2/";
	
	public static final String streamUriEvent06 = "http://streams.fluxfm.de/brazil/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriEvent01 = "http://streams.fluxfm.de/event01/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriEvent02 = "http://streams.fluxfm.de/event02/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriEvent03 = "http://streams.fluxfm.de/event03/mp3-128/streams.fluxfm.de/android2";
	
	public static final String streamUriMiniFlux = "http://streams.fluxfm.de/kinder1/mp3-128/streams.fluxfm.de/android2";
	
	public static final String streamUri60er = "http://streams.fluxfm.de/60er/mp3-128/streams.fluxfm.de/android2"; 
	public static final String streamUri70er = "http://streams.fluxfm.de/70er/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUri80er = "http://streams.fluxfm.de/80er/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUri2000er = "http://fluxmusic.api.radiosphere.io/channels/2000er/stream.mp3";
	
	public static final String streamUriHardrock = "http://streams.fluxfm.de/hardrock/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriPopRadio = "http://streams.fluxfm.de/popradio/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriTechUnderground = "http://streams.fluxfm.de/technoug/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriHamburg = "http://streams.fluxfm.de/flux-hamburg/mp3-128/streams.fluxfm.de/android2";
	
	public static final String streamUriJohnReed = "http://streams.fluxfm.de/john-reed/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriJaegermeister = "http://streams.fluxfm.de/jaegermusic/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriXRadio = "http://fluxmusic.api.radiosphere.io/channels/90s/stream.mp3";
	
	public static final String streamUriJazzSchwarz = "http://streams.fluxfm.de/jazzschwarz/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriKlubradio = "http://streams.fluxfm.de/klubradio/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriRnB = "http://streams.fluxfm.de/rnb/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriRap = "http://streams.fluxfm.de/rap/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriRiot = "http://streams.fluxfm.de/riotr/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriMetal = "http://streams.fluxfm.de/metalfm/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriNeo = "http://streams.fluxfm.de/neofm/mp3-128/streams.fluxfm.de/android2"; 
	public static final String streamUriAlternative = "http://streams.fluxfm.de/radioalt/mp3-128/streams.fluxfm.de/android2";
	
	public static final String streamUriYogaSounds = "http://streams.fluxfm.de/yogasounds/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriBoom = "http://streams.fluxfm.de/boomfm/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriBoomClassic = "http://streams.fluxfm.de/boomfmclassics/mp3-128/streams.fluxfm.de/android2";
	public static final String streamIndieDisco = "http://fluxmusic.api.radiosphere.io/channels/indiedisco/stream.mp3";
	public static final String streamUriChillHop = "http://streams.fluxfm.de/Chillhop/mp3-128/streams.fluxfm.de/android2";
	public static final String streamChilloutRadio = "http://fluxmusic.api.radiosphere.io/channels/chillout-radio/stream.mp3";
	public static final String streamUriDubRadio = "http://streams.fluxfm.de/dubradio/mp3-128/streams.fluxfm.de/android2";
	public static final String streamUriRastaRadio = "http://streams.fluxfm.de/rastaradio/mp3-128/streams.fluxfm.de/android2";
	
	/**
	 * Volume change per key press while casting, on the receiver's 0..1 scale: twenty presses take
	 * the volume from 0 to 1.
	 */
	public static final double DEFAULT_VOLUME_STEP = 0.05;
	
    static final int androidVersion = Integer.parseInt(Build.VERSION.SDK);

    /**
     * Points at the live activity: set in onCreate and cleared in onDestroy. The loader thread and
     * myGUIUpdateHandler go through it, so a load started before a rotation reaches the instance
     * that replaced its starter.
     */
    public static MotorFMPlaylist ACTIVE_INSTANCE = null;

    private String fixedPath;

    private String currentPath;

    /**
     * The row data lives in parallel lists. items and the view lists start with the header row at
     * index 0. items holds "time - artist - song" strings or filter results, and the view lists
     * are what IconicAdapter draws. The filterView lists hold songs only, so their index i matches
     * row i + 1, and MyFilter removes entries from them.
     */
    private List<String> items = null;

    private List<String> viewItems = null;

    private List<String> filterViewItems = null;

    private List<String> itemsTimes = null;

    private List<String> viewItemsTimes = null;

    private List<String> filterViewItemsTimes = null;

    private List<String> itemsSongs = null;

    private List<String> viewItemsSongs = null;

    private List<String> filterViewItemsSongs = null;

    /**
     * Cover URL per row, index-aligned with items, with an empty string for the header. The info
     * popup and the favourite icon read it by row position.
     */
    private List<String> itemsCoverurls = null;

    private EditText filterText = null;

    /**
     * Progress dialog of the running load. The loader thread reaches it through ACTIVE_INSTANCE
     * when dismissing it.
     */
    protected ProgressDialog mypd = null;

    /**
     * Main-thread handler that runs mUpdateTimeTask; removing its callbacks is how the timed
     * refresh is stopped.
     */
    private Handler mHandler = new Handler();

    /**
     * Refresh interval in milliseconds, set from the "listPref" seconds by runTimerTaks; 0 means
     * no timed refresh.
     */
    private int mRefreshTime = 0;

    /**
     * Written by the loader thread and read by myGUIUpdateHandler. It is false when a timed
     * refresh found nothing new, which skips the rebuild of the screen. It shares its name with
     * the updateView() method, which rebuilds the row lists after filtering.
     */
    private boolean updateView = true;

    /**
     * Holds the playlist arrays, title, stream, adapter and the scrobble database for this screen.
     * It is handed to the next instance on a configuration change through
     * onRetainCustomNonConfigurationInstance, so data kept here survives rotation while plain
     * fields start over.
     */
    ConfigObject co;

    TextView selection;

    private String fileType;

    private String prefsOption;

    /**
     * Favourites database; insertFavourite is called from the heart icon of each row.
     */
    private DBHelper fluxfmDB;

    /**
     * Last date searched, as "yyyy-MM-dd". Picking that same date again in the date picker neither
     * reloads nor retitles.
     */
    private String date_selected = "";

    /**
     * Scrobble queue database, opened in onCreate and closed in onDestroy; later code reaches it
     * through co.getMDb().
     */
    private ScrobblesDatabase mDb;

    private NetworkerManager mNetManager;

    private NotificationManager mNotManager;

    private SwipeRefreshLayout mSwipeRefreshLayout = null;

    private DrawerLayout mDrawerLayout;

    private ListView mDrawerList;

    private DrawerItemCustomAdapter mAdapter;
    
    private String mActivityTitle;

    /**
     * Playlist arrays from the last load, index-aligned: entry z of times, songs, artists and
     * coverurls belongs to entry z of timesAndSongs. The length of timesAndSongs drives the row
     * loops in fill and updateView.
     */
    private String[] times;

    private String[] songs;

    private String[] artists;

    private String[] coverurls;

    private String[] timesAndSongs;

    /**
     * Station key used with the date and name search API and for titles and drawer selection,
     * stored under "listPrefLocation". locationKeyRadiosphere is the matching channel id for
     * today's playlist, stored under "listPrefLocationRadiosphere".
     */
    private String locationKey;

    private String locationKeyRadiosphere;

    /**
     * Bound PlaybackService. It is null until onServiceConnected and again after
     * onServiceDisconnected.
     */
    private PlaybackService player;

    private ServiceConnection conn;

    /**
     * Preference keys for Cast session recovery. The launch callback stores the session id and
     * onRouteSelected the route id, and canConsiderSessionRecovery needs both before onResume
     * tries to reconnect.
     */
    public static final String PREFS_KEY_SESSION_ID = "session-id";

    public static final String PREFS_KEY_ROUTE_ID = "route-id";

    public static final String PREFS_KEY_SSID = "ssid";

    /**
     * Message.what used by the loader thread to ask myGUIUpdateHandler for a rebuild.
     */
    protected static final int GUIUPDATEIDENTIFIER = 12345;

    MediaRouter mMediaRouter;

    MediaRouteSelector mMediaRouteSelector;

    /**
     * Added in onStart and removed in onStop, so route events arrive only while the activity is
     * started.
     */
    MediaRouter.Callback mMediaRouterCallback;

    /**
     * Device of the selected route, read by launchReceiver when building the Cast options;
     * teardown clears it.
     */
    CastDevice mCastDevice;

    /**
     * Spinner shown while the share chooser opens; onResume dismisses it when the user returns.
     */
    ProgressDialog shareWaitDialog;

    /**
     * Cached filter. Loads set it to null, which makes the next getFilter refill the lists from co
     * before filtering, so a search after a reload sees the new playlist.
     */
    private MyFilter mf;
    
    private ActionBarDrawerToggle mDrawerToggle;
    
    /**
     * True while a stored Cast session is being recovered. It makes onConnected join the existing
     * receiver application instead of launching a new one, and the recovery countdown clears it on
     * timeout.
     */
    private boolean mReconnectionStatus = false;
    
    /**
     * Receives the audio-becoming-noisy broadcast; registered in onCreate and unregistered in
     * onDestroy.
     */
    private BecomingNoisyReceiver myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();
    
    /**
     * Play item from the last menu build, kept so the noisy receiver can reset its icon without
     * rebuilding the menu.
     */
    private MenuItem playButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The style is applied before super.onCreate and setContentView, so the layout inflated
    	// below already uses it.
    	getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, false);
        super.onCreate(savedInstanceState);

        // Set early so the loader thread and myGUIUpdateHandler, which fillWithValues may trigger
        // further down, find this instance.
        ACTIVE_INSTANCE = this;

        co = new ConfigObject();
        // After a configuration change, restoreMe swaps in the previous instance's co. That object
        // has initalLoaded set, which selects the restore branch below instead of a new load.
        restoreMe();

        fluxfmDB = DBHelper.getInstance(this);
        SharedPreferences prefs1 = this.getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE);

        // Restore preferences only if first run
        if (co.initalLoaded == false) {
            // Unset keys fall back to the default station: "berlin" for the search API and
            // "fluxfm" for today's playlist.
            locationKey = prefs1.getString("listPrefLocation", "berlin");
            locationKeyRadiosphere = prefs1.getString("listPrefLocationRadiosphere", "fluxfm");
        }
        
        // android O changes
        this.createNotificationChannel();
        fileType = getIntent().getStringExtra("fileType");
        
        // setContentView is overridden below. Besides inflating, it builds the drawer and rereads
        // both station keys from the preferences.
        setContentView(R.layout.main);
        
        if (getSupportActionBar() != null) {
        	getSupportActionBar().setDisplayShowHomeEnabled(true);
        	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        
        // audio stream
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Paired with unregisterReceiver in onDestroy, which ends the registration together with
        // the activity.
        registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
        
        filterText = (EditText) findViewById(R.id.building_list_search_box);
        // Each keystroke in this box filters the list through co's adapter.
        filterText.addTextChangedListener(filterTextWatcher);
        selection = (TextView) findViewById(R.id.selection);
        this.setTitle("FluxFM");

        if (co.initalLoaded == false) {
            locationKey = prefs1.getString("listPrefLocation", "berlin");
            locationKeyRadiosphere = prefs1.getString("listPrefLocationRadiosphere", "fluxfm");
            
            // Keys of stations no longer in the drawer are reset in the preferences only. The
            // fields keep the old key for the rest of onCreate, and onResume reads the reset
            // values back when it runs next.
            if (locationKey.equals("bremen") 				|| locationKey.equals("stuttgart")
            	|| locationKey.equals("electronicbeats") 	|| locationKey.equals("feierstarter")
            	|| locationKey.equals("rap") 				|| locationKey.equals("event03")
            	|| locationKey.equals("event06") 			|| locationKey.equals("fluxforward") 
            	|| locationKey.equals("jaegermusic")        || locationKey.equals("fluxfm-hamburg")
            	|| locationKey.equals("popradio")           || locationKey.equals("rnb")) {
            	// reset locations that are no longer offered
                Editor prefsEdit1c = this.getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE).edit();
                prefsEdit1c.putString("listPrefLocation", "berlin");
                prefsEdit1c.putString("listPrefLocationRadiosphere", "fluxfm");
                prefsEdit1c.commit();
            } 
            
            // Sets co's title and current stream from the station key.
            LocationHelper.setTitleAndStream(locationKey, co, getResources());

            // The launching intent may carry a preloaded playlist. When these extras are absent,
            // fillWithValues finds a null timesAndSongs on this first load and starts
            // loadPlaylistInThread itself.
            times = getIntent().getStringArrayExtra("times");
            songs = getIntent().getStringArrayExtra("songs");
            artists = getIntent().getStringArrayExtra("artists");
            coverurls = getIntent().getStringArrayExtra("coverurls");

            fillWithValues(getIntent().getStringArrayExtra("timesAndSongs"), times, songs, artists, coverurls);

            mDb = new ScrobblesDatabase(this);
            // Closed again in onDestroy; a restored co reopens it in the other branch.
            mDb.open();

            // co keeps these references, so the next instance after a rotation reuses the objects
            // and skips this branch.
            mNetManager = new NetworkerManager(this, mDb);

            // set the objects to the ConfigObject to save them from the screen refreshes
            co.setMDb(mDb);
            co.setMNetManager(mNetManager);
            
            // Authentication is started before the scrobblers, which send any queued tracks.
            mNetManager.launchAuthenticator(NetApp.fromValue(NetApp.LASTFM.getValue()));
            mNetManager.launchAllScrobblers();
            
            co.setTodayView(true);
            
            // "listPref" holds the refresh interval in seconds as a string, and "0" disables the
            // timed refresh.
            String timersetting = prefs1.getString("listPref", "0");
            if (!timersetting.equals("0"))
                runTimerTaks(timersetting);

            boolean ok = prefs1.getBoolean("checkBoxPref", false);
            co.setStreamFix(ok);

        } else {
            // onDestroy closes co's database, so the retained one is reopened before use. The
            // retained playlist is shown again and kept for the timed refresh's comparison.
            co.getMDb().open();
            timesAndSongs = co.getTimesAndSongs();
            times = co.getTimes();
            songs = co.getSongs();
            artists = co.getArtists();
            coverurls = co.getCoverurls();
            // The retained arrays are shown without any network request.
            fill(timesAndSongs, times, songs, artists, coverurls);
        }

        // The value "from_alarm" under this key marks a start caused by the alarm. Clearing it
        // before init(true) also keeps onResume, which runs right after, from calling init(true) a
        // second time.
        String fromAlarm = prefs1.getString("from_alarm", "");

        if (fromAlarm != null && fromAlarm.equals("from_alarm")) {
            // We are called by the alarm receiver
            // Clear the shared preferences
            Editor prefsEdit1c = this.getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE).edit();
            prefsEdit1c.putString("from_alarm", "");
            prefsEdit1c.commit();

            // start the app and start the stream...
            init(true);

        } else {
            // Normal app start
            init(false);
        }

        // Configure Cast device discovery
        mCastContext = CastContext.getSharedInstance(this);
        // The router instance is taken from the application context rather than from this
        // activity.
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        // Only devices able to run the given receiver application are discovered and offered by
        // the route button.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(
                        CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID")).build();
        mMediaRouterCallback = new MediaRouter.Callback() {

            @Override
            public void onRouteSelected(MediaRouter router, RouteInfo info) {
                // The remote player is created before launchReceiver runs, because the launch
                // callback registers that player's message channel. The route id is stored for
                // reconnecting in a later onResume.
                super.onRouteSelected(router, info);
                Log.d("mfmplayer", "Connected to " + info.getName());
                initRemoteMediaPlayer();

                // in response to the user selecting a route
                Editor prefsEdit1 = getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE)
                        .edit();
                prefsEdit1.putString(PREFS_KEY_ROUTE_ID, info.getId());
                prefsEdit1.commit();
                // CastDevice.getFromBundle reads the device from the route extras.
                mCastDevice = CastDevice.getFromBundle(info.getExtras());
                launchReceiver();
                Toast.makeText(getApplicationContext(), "Connected to " + info.getName(),
                        Toast.LENGTH_LONG).show();

            }

            @Override
            public void onRouteUnselected(MediaRouter router, RouteInfo info) {
                // teardown pauses, stops the receiver application and disconnects. The two fields
                // cleared after it are also reset at the end of teardown.
                super.onRouteUnselected(router, info);
                teardown(false);
                mCastDevice = null;
                mVideoIsLoaded = false;
            }

        };

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // A pull on the list reloads today's playlist with a progress dialog and restores today's
        // title.
        mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPlaylistInThread(null, false, null, true);
                LocationHelper.setTitle(co, locationKey, getResources());
                co.setTodayView(true);
            }
        });
        

        getListView().setOnScrollListener(new OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                    int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Pull-to-refresh is allowed only when the first row is visible and its top is at
                // or below the list's top edge. firstVisibleItem 0 with a top of -20 pixels means
                // partly scrolled, so refresh stays off. An empty list counts as top.
                int y = 0;
                // top position of the first visible row
                 if (getListView() != null) {
                     if (getListView().getChildCount() == 0){
                    	 y = 0; 
                     } else {
                    	 y = getListView().getChildAt(0).getTop();
                     }
                 } 
                
                // enable only if top item and on the Y position
                 mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (y >= 0));
            }
        });

    }
    
    /**
     * Creates the low-importance channel "fluxfmnoti" on Android O and later, where notifications
     * need a channel. Creating an existing channel again is allowed, so calling this on each
     * onCreate does not fail.
     */
    private void createNotificationChannel(){
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "fluxi1";
            String description = "fluxi2";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("fluxfmnoti", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    /**
     * Runs on every layout inflation in this activity, from onCreate and from myGUIUpdateHandler,
     * so the drawer and its toggle are rebuilt each time the layout is replaced.
     */
    @Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		mDrawerList = (ListView)findViewById(R.id.navList);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);   
        mActivityTitle = getTitle().toString();
        
        addDrawerItems();
		setupDrawer();
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true); 
        
        // SET THE DEFAULT SELECTED ITEM FROM SHARED PREFERENCES
        
        SharedPreferences prefsAfter = this.getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE);
        // The stored keys are read again here, so each re-inflation resets locationKey and
        // locationKeyRadiosphere to what the preferences hold.
        locationKey = prefsAfter.getString("listPrefLocation", "berlin");
        locationKeyRadiosphere = prefsAfter.getString("listPrefLocationRadiosphere", "fluxfm");
        
        // Each key maps to its row index in addDrawerItems, which is also the position onItemClick
        // switches on, so the three places must change together. Unknown keys select index 0, the
        // default station; "kinder01", for example, selects 2, "Mini Flux".
        if (locationKey.equals("fluxkompensator")) {
        	mAdapter.setSelected(1);
        } else if (locationKey.equals("kinder01")) {
        	mAdapter.setSelected(2);
        } else if (locationKey.equals("clubsandwich")) {
        	mAdapter.setSelected(3);
        } else if (locationKey.equals("xjazz")) {
        	mAdapter.setSelected(4);
        } else if (locationKey.equals("metalfm")) {
        	mAdapter.setSelected(5);
        } else if (locationKey.equals("beachhouse")) {
        	mAdapter.setSelected(6);
        } else if (locationKey.equals("electroflux")) {
        	mAdapter.setSelected(7);
        } else if (locationKey.equals("fluxlounge")) {
        	mAdapter.setSelected(8);
        } else if (locationKey.equals("passport")) {
        	mAdapter.setSelected(9);
        } else if (locationKey.equals("berlinsound")) {
        	mAdapter.setSelected(10);
        } else if (locationKey.equals("60er")) {
        	mAdapter.setSelected(11);
        } else if (locationKey.equals("70er")) {
        	mAdapter.setSelected(12);    	
        } else if (locationKey.equals("80er")) {
        	mAdapter.setSelected(13);
        } else if (locationKey.equals("2000er")) {
        	mAdapter.setSelected(14);
        } else if (locationKey.equals("jazzschwarz")) {
        	mAdapter.setSelected(15);
        } else if (locationKey.equals("john-reed")) {
        	mAdapter.setSelected(16);
        } else if (locationKey.equals("klubradio")) {
        	mAdapter.setSelected(17);
        } else if (locationKey.equals("event01")) {
        	mAdapter.setSelected(18);
        } else if (locationKey.equals("riot")) {
        	mAdapter.setSelected(19);
        } else if (locationKey.equals("technoug")) {
        	mAdapter.setSelected(20);
        } else if (locationKey.equals("90er")) {
        	mAdapter.setSelected(21);
        } else if (locationKey.equals("neofm")) {
        	mAdapter.setSelected(22);
        } else if (locationKey.equals("alternative")) {
        	mAdapter.setSelected(23);
        } else if (locationKey.equals("boomfm")) {
        	mAdapter.setSelected(24);
        } else if (locationKey.equals("boomfmclassics")) {
        	mAdapter.setSelected(25);
        } else if (locationKey.equals("chillout-radio")) {
        	mAdapter.setSelected(26);
        } else if (locationKey.equals("hardrock")) {
        	mAdapter.setSelected(27);
        } else if (locationKey.equals("yogasounds")) {
        	mAdapter.setSelected(28);
        } else if (locationKey.equals("indiedisco")) {
        	mAdapter.setSelected(29);
        } else if (locationKey.equals("ChillHop")) {
        	mAdapter.setSelected(30);
        } else if (locationKey.equals("event02")) {
        	mAdapter.setSelected(31);
        } else if (locationKey.equals("dubradio")) {
        	mAdapter.setSelected(32);
        } else if (locationKey.equals("rastaradio")) {
        	mAdapter.setSelected(33);
        } else {
        	mAdapter.setSelected(0);
        }
        
        // Brings the toggle icon in line with the drawer's state after the layout was replaced.
        mDrawerToggle.syncState();
	}

	/**
	 * Builds the 34 drawer rows. The array index of each row is the position the click listener
	 * matches, so adding a station means extending the array, the click branches and the selection
	 * mapping in setContentView.
	 */
	private void addDrawerItems() {
        ObjectDrawerItem[] drawerItem = new ObjectDrawerItem[34];
        drawerItem[0] = new ObjectDrawerItem(R.drawable.fluxfm_150_150, "FluxFM live");
		drawerItem[1] = new ObjectDrawerItem(R.drawable.flux_finest_rnd_150x150, "FluxFM Finest");
		drawerItem[2] = new ObjectDrawerItem(R.drawable.fluxfm_mini_flux_150x150_rnd, "Mini Flux");
		drawerItem[3] = new ObjectDrawerItem(R.drawable.fluxfm_clubsandwich_150_150, "Clubsandwich");
		drawerItem[4] = new ObjectDrawerItem(R.drawable.fluxfm_jazz_150_150, "XJazz");
		drawerItem[5] = new ObjectDrawerItem(R.drawable.metalfm_in_metal_we_trut_150x150, "MetalFM");
		drawerItem[6] = new ObjectDrawerItem(R.drawable.beachhouse_150x150_round, "Beach House Radio");
		drawerItem[7] = new ObjectDrawerItem(R.drawable.fluxfm_elektroflux_150_150, "Elektro Flux");
		drawerItem[8] = new ObjectDrawerItem(R.drawable.fluxfm_lounge_150_150, "Flux Lounge");
		drawerItem[9] = new ObjectDrawerItem(R.drawable.fluxfm_passport_150_150, "Passport");
		drawerItem[10] = new ObjectDrawerItem(R.drawable.fluxfm_sound_of_berlin_150_150, "Sound of Berlin");
		drawerItem[11] = new ObjectDrawerItem(R.drawable.fluxfm_60s_150x150_rnd, "60s");
		drawerItem[12] = new ObjectDrawerItem(R.drawable.top_of_the_70s_150x150_rnd, "70s");
		drawerItem[13] = new ObjectDrawerItem(R.drawable.eighties_2_ohneclaim_150x150, "80s");
		drawerItem[14] = new ObjectDrawerItem(R.drawable.fluxfm_2000er_150_150_rnd, "2000er");
		drawerItem[15] = new ObjectDrawerItem(R.drawable.jazzradio_schwarzenstein_gross_150x150, "Jazz Schwarzenstein");
		drawerItem[16] = new ObjectDrawerItem(R.drawable.johnreedradio_150x150, "John Reed Radio");
		drawerItem[17] = new ObjectDrawerItem(R.drawable.klubradio_2k_150x150, "Klubradio");
		drawerItem[18] = new ObjectDrawerItem(R.drawable.fluxfm_b_funk_150x150_rnd, "B-Funk");
		drawerItem[19] = new ObjectDrawerItem(R.drawable.riotradio_150x150, "Riot Radio");
		drawerItem[20] = new ObjectDrawerItem(R.drawable.tur_hr_150x150, "Techno Underground");
		drawerItem[21] = new ObjectDrawerItem(R.drawable.x_radio_logo_150x150, "X Radio");
		drawerItem[22] = new ObjectDrawerItem(R.drawable.neofm_150x150, "NeoFM");
		drawerItem[23] = new ObjectDrawerItem(R.drawable.fluxfm_radio_alternative_150x150_rnd, "Radio Alternative");
		drawerItem[24] = new ObjectDrawerItem(R.drawable.boomfm_150x150, "BoomFM");
		drawerItem[25] = new ObjectDrawerItem(R.drawable.fluxfm_boomfm_classics_n1_150x150, "BoomFM Classics");
		drawerItem[26] = new ObjectDrawerItem(R.drawable.chilloutradio_150x150_round, "Chillout Radio");
		drawerItem[27] = new ObjectDrawerItem(R.drawable.fluxfm_hard_rock_2_150x150_rnd, "Hard Rock FM");
		drawerItem[28] = new ObjectDrawerItem(R.drawable.fluxfm_yoga_sounds_9_150x150_rnd, "Yoga Sounds");
		drawerItem[29] = new ObjectDrawerItem(R.drawable.indiedisco_150x150_round, "Indie Disco");
		drawerItem[30] = new ObjectDrawerItem(R.drawable.fuxfm_chillhop_150x150_rnd, "ChillHop");
		drawerItem[31] = new ObjectDrawerItem(R.drawable.hippietgp18_150x_150_rnd, "Hippie Trippy");
		drawerItem[32] = new ObjectDrawerItem(R.drawable.fluxfm_dubradio_150x150_rnd, "Dub Radio");
		drawerItem[33] = new ObjectDrawerItem(R.drawable.fluxfm_rasta6radio_150x150_rnd, "Rasta Radio");

        mAdapter = new DrawerItemCustomAdapter(this, R.layout.drawer_listview_item_row, drawerItem);
        // setContentView overrides this with the stored station right after this method returns.
        mAdapter.setSelected(2);
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawerLayout.closeDrawers();
				// false means the location has changed
				boolean unchanged = true;
				
				// Each branch sets the stream and title on co and both location keys. unchanged turns
				// false only when the chosen key differs from the current one, so tapping the
				// active channel reloads nothing.
				if (position == 1) {
					co.setCurrentStream(streamUriFluxkompensator);
					co.setTitle(getResources().getString(R.string.playlist_today_fluxkompensator));
					if (!locationKey.equals("fluxkompensator"))  unchanged = false;
					locationKey = "fluxkompensator";
					locationKeyRadiosphere = "a777b93d-e60c-47f9-be28-1233e6c9802d";
				} else if (position == 2) {
					co.setCurrentStream(streamUriMiniFlux);
					co.setTitle(getResources().getString(R.string.playlist_today_mini_flux));
					if (!locationKey.equals("kinder01")) unchanged = false;
					locationKey = "kinder01";
					locationKeyRadiosphere = "mini-flux";				
				} else if (position == 3) {
					co.setTitle(getResources().getString(R.string.playlist_today_clubsandwich));
					co.setCurrentStream(streamUriClubsandwich);
					if (!locationKey.equals("clubsandwich")) unchanged = false;
					locationKey = "clubsandwich";
					locationKeyRadiosphere = "clubsandwich";
				} else if (position == 4) {
					co.setTitle(getResources().getString(R.string.playlist_today_xjazz));
					co.setCurrentStream(streamUriJazz);
					if (!locationKey.equals("xjazz")) unchanged = false;
					locationKey = "xjazz";
					locationKeyRadiosphere = "x-jazz";
				} else if (position == 5) {
					co.setTitle(getResources().getString(R.string.playlist_today_metalfm));
					co.setCurrentStream(streamUriMetal);
					if (!locationKey.equals("metalfm")) unchanged = false;
					locationKey = "metalfm";
					locationKeyRadiosphere = "metal-fm";
				} else if (position == 6) {
					co.setTitle(getResources().getString(R.string.playlist_today_beachhouse));
					co.setCurrentStream(streamBeachHouse);
					if (!locationKey.equals("beachhouse")) unchanged = false;
					locationKey = "beachhouse";
					locationKeyRadiosphere = "berlin-beach-house";
				} else if (position == 7) {
					co.setTitle(getResources().getString(R.string.playlist_today_electro));
					co.setCurrentStream(streamUriElektroFlux);
					unchanged = locationKey.equals("electroflux") ? unchanged : false;
					locationKey = "electroflux";
					locationKeyRadiosphere = "electro-flux";
				} else if (position == 8) {
					co.setTitle(getResources().getString(R.string.playlist_today_lounge));
					co.setCurrentStream(streamUriFluxLounge);
					unchanged = locationKey.equals("fluxlounge") ? unchanged : false;
					locationKey = "fluxlounge";
					locationKeyRadiosphere = "flux-lounge";
				} else if (position == 9) {
					co.setTitle(getResources().getString(R.string.playlist_today_passport));
					co.setCurrentStream(streamUriPassport);
					unchanged = locationKey.equals("passport") ? unchanged : false;
					locationKey = "passport";
					locationKeyRadiosphere = "passport";
				} else if (position == 10) {
					co.setTitle(getResources().getString(R.string.playlist_today_soundofberlin));
					co.setCurrentStream(streamUriSoundOfBerlin);
					unchanged = locationKey.equals("berlinsound") ? unchanged : false;
					locationKey = "berlinsound";
					locationKeyRadiosphere = "sound-of-berlin";
				} else if (position == 11) {
					co.setTitle(getResources().getString(R.string.playlist_today_60s));
					co.setCurrentStream(streamUri60er);
					unchanged = locationKey.equals("60er") ? unchanged : false;
					locationKey = "60er";
					locationKeyRadiosphere = "60s";
				} else if (position == 12) {
					co.setTitle(getResources().getString(R.string.playlist_today_70s));
					co.setCurrentStream(streamUri70er);
					unchanged = locationKey.equals("70er") ? unchanged : false;
					locationKey = "70er";
					locationKeyRadiosphere = "70s";
				} else if (position == 13) {
					co.setTitle(getResources().getString(R.string.playlist_today_80s));
					co.setCurrentStream(streamUri80er);
					unchanged = locationKey.equals("80er") ? unchanged : false;
					locationKey = "80er";
					locationKeyRadiosphere = "80s";
				} else if (position == 14) {
					co.setTitle(getResources().getString(R.string.playlist_today_2000));
					co.setCurrentStream(streamUri2000er);
					unchanged = locationKey.equals("2000er") ? unchanged : false;
					locationKey = "2000er";
					locationKeyRadiosphere = "2000er";
				} else if (position == 15) {
					co.setTitle(getResources().getString(R.string.playlist_today_jazzschwarz));
					co.setCurrentStream(streamUriJazzSchwarz);
					unchanged = locationKey.equals("jazzschwarz") ? unchanged : false;
					locationKey = "jazzschwarz";
					locationKeyRadiosphere = "jazz-schwarzenstein";
				} else if (position == 16) {
					co.setTitle(getResources().getString(R.string.playlist_today_johnreed));
					co.setCurrentStream(streamUriJohnReed);
					unchanged = locationKey.equals("john-reed") ? unchanged : false;
					locationKey = "john-reed";
					locationKeyRadiosphere = "john-reed-radio";
				} else if (position == 17) {
					co.setTitle(getResources().getString(R.string.playlist_today_klubradio));
					co.setCurrentStream(streamUriKlubradio);
					unchanged = locationKey.equals("klubradio") ? unchanged : false;
					locationKey = "klubradio";
					locationKeyRadiosphere = "klub-radio";
				} else if (position == 18) {
					co.setTitle(getResources().getString(R.string.playlist_today_bfunk));
					co.setCurrentStream(streamUriEvent01);
					unchanged = locationKey.equals("event01") ? unchanged : false;
					locationKey = "event01";
					locationKeyRadiosphere = "b-funk";
				} else if (position == 19) {
					co.setTitle(getResources().getString(R.string.playlist_today_riot));
					co.setCurrentStream(streamUriRiot);
					unchanged = locationKey.equals("riot") ? unchanged : false;
					locationKey = "riot";
					locationKeyRadiosphere = "riot";
				} else if (position == 20) {
					co.setTitle(getResources().getString(R.string.playlist_today_techug));
					co.setCurrentStream(streamUriTechUnderground);
					unchanged = locationKey.equals("technoug") ? unchanged : false;
					locationKey = "technoug";
					locationKeyRadiosphere = "techno-underground";
				} else if (position == 21) {
					co.setTitle(getResources().getString(R.string.playlist_today_xradio));
					co.setCurrentStream(streamUriXRadio);
					unchanged = locationKey.equals("90er") ? unchanged : false;
					locationKey = "90er";
					locationKeyRadiosphere = "90s";
				} else if (position == 22) {
					co.setTitle(getResources().getString(R.string.playlist_today_neo));
					co.setCurrentStream(streamUriNeo);
					unchanged = locationKey.equals("neofm") ? unchanged : false;
					locationKey = "neofm";
					locationKeyRadiosphere = "neofm";
				} else if (position == 23) { 
					co.setCurrentStream(streamUriAlternative);
					co.setTitle(getResources().getString(R.string.playlist_today_radio_alternative));
					if (!locationKey.equals("alternative"))  unchanged = false;
					locationKey = "alternative";
					locationKeyRadiosphere = "alternative";
				} else if (position == 24) {
					co.setTitle(getResources().getString(R.string.playlist_today_boomfm));
					co.setCurrentStream(streamUriBoom);
					unchanged = locationKey.equals("boomfm") ? unchanged : false;
					locationKey = "boomfm";
					locationKeyRadiosphere = "boomfm";
				} else if (position == 25) {
					co.setTitle(getResources().getString(R.string.playlist_today_boomfmclassics));
					co.setCurrentStream(streamUriBoomClassic);
					unchanged = locationKey.equals("boomfmclassics") ? unchanged : false;
					locationKey = "boomfmclassics";
					locationKeyRadiosphere = "boom-fm-classics";
				} else if (position == 26) {
					co.setTitle(getResources().getString(R.string.playlist_today_chillout_radio));
					co.setCurrentStream(streamChilloutRadio);
					unchanged = locationKey.equals("chillout-radio") ? unchanged : false;
					locationKey = "chillout-radio";
					locationKeyRadiosphere = "chillout-radio";
				} else if (position == 27) {
					co.setTitle(getResources().getString(R.string.playlist_today_hardrock));
					co.setCurrentStream(streamUriHardrock);
					unchanged = locationKey.equals("hardrock") ? unchanged : false;
					locationKey = "hardrock";
					locationKeyRadiosphere = "hardrock";
				} else if (position == 28) {
					co.setTitle(getResources().getString(R.string.playlist_today_yoga_sounds));
					co.setCurrentStream(streamUriYogaSounds);
					unchanged = locationKey.equals("yogasounds") ? unchanged : false;
					locationKey = "yogasounds";
					locationKeyRadiosphere = "yoga-sounds";
				} else if (position == 29) {
					co.setTitle(getResources().getString(R.string.playlist_today_indiedisco));
					co.setCurrentStream(streamIndieDisco);
					unchanged = locationKey.equals("indiedisco") ? unchanged : false;
					locationKey = "indiedisco";
					locationKeyRadiosphere = "indiedisco";
				} else if (position == 30) {
					co.setTitle(getResources().getString(R.string.playlist_today_chillhop));
					co.setCurrentStream(streamUriChillHop);
					unchanged = locationKey.equals("ChillHop") ? unchanged : false;
					locationKey = "ChillHop";
					locationKeyRadiosphere = "chillhop";
				} else if (position == 31) {
					co.setTitle(getResources().getString(R.string.playlist_today_hippie_trippy));
					co.setCurrentStream(streamUriEvent02);
					unchanged = locationKey.equals("event02") ? unchanged : false;
					locationKey = "event02";
					locationKeyRadiosphere = "htgp";
				} else if (position == 32) {
					co.setTitle(getResources().getString(R.string.playlist_today_dub_radio));
					co.setCurrentStream(streamUriDubRadio);
					unchanged = locationKey.equals("dubradio") ? unchanged : false;
					locationKey = "dubradio"; 
					locationKeyRadiosphere = "dubradio";
				} else if (position == 33) { 
					co.setTitle(getResources().getString(R.string.playlist_today_rasta_radio));
					co.setCurrentStream(streamUriRastaRadio);
					unchanged = locationKey.equals("rastaradio") ? unchanged : false;
					locationKey = "rastaradio";
					locationKeyRadiosphere = "rastaradio";
				} else if (position == 0) {
					co.setTitle(getResources().getString(R.string.playlist_today_berlin));
					co.setCurrentStream(streamUri);
					if (!locationKey.equals("berlin")) unchanged = false;
					locationKey = "berlin";
					locationKeyRadiosphere = "fluxfm";
				} else {
					// A position outside 0..33 marks a change but keeps the old keys and stream,
					// so only the reload below happens.
					unchanged = false;
				}
				
				// The keys are written even when unchanged; onResume and setContentView read them
				// back from here.
				Editor prefsEdit1c = MotorFMPlaylist.this.getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE).edit();
				prefsEdit1c.putString("listPrefLocation", locationKey);
				prefsEdit1c.putString("listPrefLocationRadiosphere", locationKeyRadiosphere);
				prefsEdit1c.commit();
				
				// On a real change, today's playlist for the new channel is reloaded. A playing
				// local player is switched to the new stream. Otherwise, if a Cast receiver is
				// connected and playing, startStream loads the new stream there. When neither was
				// playing, playback stays off.
				if (!unchanged) {
					loadPlaylistInThread(null, false, null, true);
					if (player != null && player.isPlaying()) {
						player.stop();
						try {
							Toast.makeText(MotorFMPlaylist.this, R.string.stream_buffers, Toast.LENGTH_SHORT).show();
							player.listen(co.getCurrentStream());
							co.setPlaying(true);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else if (mApiClient != null && mApiClient.isConnected() && mIsPlaying) {
						startStream();
					}
				}
			}
		});
	}
	
	/**
	 * The toggle links the action bar home button with the drawer. onOptionsItemSelected hands
	 * each selection to it first, and onPostCreate and onConfigurationChanged keep its icon in
	 * step.
	 */
	private void setupDrawer() {
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);	
			}

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}
		};

		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open drawer instead of leaving the activity.
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
			return;
		}

		super.onBackPressed();
	}

    private RemoteMediaPlayer mRemoteMediaPlayer;

    private CastContext mCastContext;

    /**
     * Connection to the Cast device, null when none is connected; most Cast code checks it
     * together with isConnected().
     */
    private GoogleApiClient mApiClient;

    private Cast.Listener mCastListener;

    private ConnectionCallbacks mConnectionCallbacks;

    private ConnectionFailedListener mConnectionFailedListener;

    /**
     * Countdown started by reconnectSessionIfPossible; a new call cancels the previous one.
     */
    protected AsyncTask<Void, Integer, Boolean> mReconnectionTask;

    /**
     * Set when the connection is suspended, so the next onConnected rejoins instead of launching.
     */
    private boolean mWaitingForReconnect;

    private String mSessionId;

    /**
     * True once the receiver application was launched or joined; teardown stops the application
     * only when this is set.
     */
    private boolean mApplicationStarted;

    /**
     * Remote player state from status updates. It is true only for PLAYER_STATE_PLAYING, so
     * paused, buffering and idle all read as not playing.
     */
    private boolean mIsPlaying;

    /**
     * True once media was loaded on the receiver. togglePlay loads the stream while this is false
     * and plays or pauses once it is true.
     */
    private boolean mVideoIsLoaded;

    /**
     * Builds and connects a GoogleApiClient for the selected device. connect returns at once, and
     * the result arrives in ConnectionCallbacks or ConnectionFailedListener. Any exception is
     * logged.
     */
    private void launchReceiver() {
        try {
            mCastListener = new Cast.Listener() {

                @Override
                public void onApplicationDisconnected(int errorCode) {
                    // The receiver application stopping on the device tears down the whole
                    // connection.
                    Log.d("mfmplayer", "application has stopped");
                    teardown(true);
                }
            };
            // Connect to Google Play services
            mConnectionCallbacks = new ConnectionCallbacks();
            mConnectionFailedListener = new ConnectionFailedListener();

            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                    .builder(mCastDevice, mCastListener);

            mApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mConnectionFailedListener)
                    .build();

            mApiClient.connect();
        } catch (Exception e) {
            Log.e("mfmplayer", "Failed launchReceiver", e);
        }
    }

    /**
     * A hint saying the receiver application is gone leads to teardown. Otherwise
     * mRemoteMediaPlayer is registered for its namespace's messages so status updates arrive. A
     * null mRemoteMediaPlayer ends in the NullPointerException branch and leaves no channel
     * registered.
     */
    private void reconnectChannels(Bundle hint) {
        if ((hint != null)
                && hint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
            teardown(false);
        } else {
            // re-create the custom message channel
            try {
                Cast.CastApi.setMessageReceivedCallbacks(
                        mApiClient,
                        mRemoteMediaPlayer.getNamespace(),
                        mRemoteMediaPlayer);
            } catch (IOException e) {
            } catch (NullPointerException e) {
            }

        }
    }

    /**
     * A fresh remote player replaces any previous one; its status listener keeps mIsPlaying and
     * mVideoIsLoaded in step with the receiver.
     */
    private void initRemoteMediaPlayer() {
        mRemoteMediaPlayer = new RemoteMediaPlayer();
        mRemoteMediaPlayer
                .setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {

                    @Override
                    public void onStatusUpdated() {
                        MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                        // A null status means no media session, so the next togglePlay loads the
                        // stream again.
                        if (mediaStatus == null) {
                            mVideoIsLoaded = false;
                            mIsPlaying = false;
                        } else {
                            mIsPlaying = mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
                        }
                    }
                });

        mRemoteMediaPlayer
                .setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {

                    @Override
                    public void onMetadataUpdated() {
                    }
                });
    }

    /**
     * Stops the receiver application and drops the connection. Playing media is first paused
     * through controlStream, which pauses because mIsPlaying is true. Then the flags are reset,
     * the menu rebuilt, the stored ids overwritten, the application stopped and the message
     * channel removed.
     */
    private void teardown(boolean selectDefaultRoute) {
        if (mApiClient != null) {
            if (mApplicationStarted) {
                try {
                    if (mIsPlaying) {
                        controlStream();
                    }
                    
                    mIsPlaying = false;  // We assume, that if we stop the stream, the playback state is "stop"
                    
                    // Rebuilds the options menu so the play icon shows play again.
                    invalidateOptionsMenu();
                    // reset the preferences
                    Editor prefsEdit1 = MotorFMPlaylist.this.getSharedPreferences(
                            "MOTORFM_PRO_PREFS", Context.MODE_PRIVATE).edit();
                    prefsEdit1.putString(PREFS_KEY_ROUTE_ID, PREFS_KEY_ROUTE_ID);
                    prefsEdit1.commit();
                    prefsEdit1.putString(PREFS_KEY_SESSION_ID, PREFS_KEY_SESSION_ID);
                    prefsEdit1.commit();

                    if ((mApiClient != null) && mApiClient.isConnected()) {
                        Cast.CastApi.stopApplication(mApiClient);
                    }

                    if (mRemoteMediaPlayer != null) {
                        Cast.CastApi.removeMessageReceivedCallbacks(
                                mApiClient,
                                mRemoteMediaPlayer.getNamespace());
                        mRemoteMediaPlayer = null;
                    }
                } catch (IOException e) {
                }
                mApplicationStarted = false;
            }
            // The client is disconnected and dropped even when no application was started, so the
            // next route selection builds a new one.
            if (mApiClient.isConnected()) {
                mApiClient.disconnect();
            }
            mApiClient = null;
        }
        mCastDevice = null;
        mVideoIsLoaded = false;
    }

    /**
     * Receives the Cast client's connection results. After a suspension or during session
     * recovery, onConnected joins the stored session; otherwise it launches the receiver
     * application.
     */
    private class ConnectionCallbacks implements
            GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle hint) {
            // Both flags are cleared first, so a later onConnected takes the launch path unless a
            // new suspension or recovery sets them again.
            if (mWaitingForReconnect || mReconnectionStatus) {
                mWaitingForReconnect = false;
                mReconnectionStatus = false;
                // check if the application is running on the Cast device;
                if ((hint != null) && hint.getBoolean(
                        Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                    // application is no longer running, we will stop here
                    teardown(true);
                } else {
                    // application is running, we will try to reconnect
                    if (mApiClient == null) {
                        // we got disconnected while waiting for the entry lock.
                        return;
                    }
                    // The session id saved by the launch callback; joinApplication receives
                    // whatever is stored, including null.
                    SharedPreferences prefs1 = getSharedPreferences(
                            "MOTORFM_PRO_PREFS",
                            Context.MODE_PRIVATE);
                    String sessionId = prefs1.getString(
                            PREFS_KEY_SESSION_ID,
                            null);

                    Cast.CastApi.joinApplication(mApiClient, "YOUR_CAST_APP_ID", sessionId)
                            .setResultCallback(
                                    new ResultCallback<Cast.ApplicationConnectionResult>() {

                                        @Override
                                        public void onResult(Cast.ApplicationConnectionResult result) {
                                            // On a successful join, a new remote player is built
                                            // with its own listeners and its channel is
                                            // registered. A status request then sets
                                            // mVideoIsLoaded and mIsPlaying, so the menu icon
                                            // matches what the receiver is already playing.
                                            if (result.getStatus().isSuccess()) {
                                                mApplicationStarted = true;

                                                mRemoteMediaPlayer = new RemoteMediaPlayer();
                                                mRemoteMediaPlayer
                                                        .setOnStatusUpdatedListener(
                                                                new RemoteMediaPlayer.OnStatusUpdatedListener() {

                                                                    @Override
                                                                    public void onStatusUpdated() {
                                                                        Log.d(
                                                                                "----Chromecast----",
                                                                                "in onStatusUpdated");
                                                                        MediaStatus mediaStatus = mRemoteMediaPlayer
                                                                                .getMediaStatus();
                                                                        if (mediaStatus == null) {
                                                                            mVideoIsLoaded = false;
                                                                            mIsPlaying = false;
                                                                        } else {
                                                                            mIsPlaying = mediaStatus
                                                                                    .getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
                                                                        }
                                                                    }
                                                                });

                                                mRemoteMediaPlayer
                                                        .setOnMetadataUpdatedListener(
                                                                new RemoteMediaPlayer.OnMetadataUpdatedListener() {

                                                                    @Override
                                                                    public void onMetadataUpdated() {
                                                                        Log.d(
                                                                                "----Chromecast----",
                                                                                "in onMetadataUpdated");
                                                                    }
                                                                });

                                                try {
                                                    Cast.CastApi
                                                            .setMessageReceivedCallbacks(
                                                                    mApiClient,
                                                                    mRemoteMediaPlayer
                                                                            .getNamespace(),
                                                                    mRemoteMediaPlayer);
                                                } catch (IOException e) {
                                                    Log.e(
                                                            "----Chromecast----",
                                                            "Exception while creating media channel",
                                                            e);
                                                }

                                                mRemoteMediaPlayer
                                                        .requestStatus(
                                                                mApiClient)
                                                        .setResultCallback(
                                                                new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                                                    @Override
                                                                    public void onResult(MediaChannelResult result) {
                                                                        Status status = result
                                                                                .getStatus();
                                                                        if (status != null && status
                                                                                .isSuccess()) {
                                                                            // set the
                                                                            // correct
                                                                            // buttons
                                                                            mVideoIsLoaded = true;
                                                                            MediaStatus mediaStatus = mRemoteMediaPlayer
                                                                                    .getMediaStatus();
                                                                            if (mediaStatus == null) {
                                                                                mVideoIsLoaded = false;
                                                                                mIsPlaying = false;
                                                                            } else {
                                                                                mIsPlaying = (mediaStatus
                                                                                        .getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
                                                                            }
                                                                            invalidateOptionsMenu();
                                                                            Log.d(
                                                                                    "----Chromecast----",
                                                                                    "mMediaPlayer getMediaStatus success");
                                                                        } else {
                                                                            Log.d(
                                                                                    "----Chromecast----",
                                                                                    "mMediaPlayer getMediaStatus failure");
                                                                        }
                                                                    }
                                                                });

                                            } else {
                                                Log.d("----Chromecast----", "in status failed");
                                            }
                                        }
                                    });

                }
                // Runs right after the join request is sent, before its result arrives, so it
                // registers whichever remote player exists at that moment; the result callback
                // registers the new one again.
                reconnectChannels(hint);
                return;
            }

            // Launch path: relaunchIfRunning false keeps an already running receiver application
            // instead of restarting it.
            try {
                Cast.CastApi
                        .launchApplication(mApiClient, "YOUR_CAST_APP_ID", false)
                        .setResultCallback(
                                new ResultCallback<Cast.ApplicationConnectionResult>() {
                                    @Override
                                    public void onResult(Cast.ApplicationConnectionResult result) {

                                        Status status = result.getStatus();

                                        if (status.isSuccess()) {
                                            // Saved so a later onResume can rejoin this session
                                            // through reconnectSessionIfPossible.
                                            String sessionId = result.getSessionId();

                                            // remember the session for a later reconnect
                                            Editor prefsEdit1 = MotorFMPlaylist.this
                                                    .getSharedPreferences(
                                                            "MOTORFM_PRO_PREFS",
                                                            Context.MODE_PRIVATE).edit();
                                            prefsEdit1
                                                    .putString(PREFS_KEY_SESSION_ID, sessionId);
                                            prefsEdit1.commit();

                                            mApplicationStarted = true;

                                            // Registers the channel of the remote player created
                                            // in onRouteSelected.
                                            reconnectChannels(null);
                                            
                                            // Hands local playback over to the receiver. With the
                                            // client now connected, togglePlay stops the local
                                            // player and calls startStream, since no media is
                                            // loaded yet.
                                            if (player != null && player.isPlaying()) {
                                                togglePlay();
                                            }

                                        }
                                    }
                                });

            } catch (Exception e) {
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Marks the next onConnected as a reconnect, which takes the join path.
            mWaitingForReconnect = true;
        }
    }

    private class ConnectionFailedListener implements
            GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // A failed connection is handled like a route being unselected.
            teardown(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu is cleared first, so repeated builds do not add the alarm item twice.
    	menu.clear();
        getMenuInflater().inflate(R.menu.mainmenu, menu); 
        menu.add(0, SELECT_ALARM_ID, 0, R.string.set_alarm);
        // Kept for the noisy receiver. The icon below shows stop when either the local player or
        // the receiver is playing.
        playButton = menu.findItem(R.id.action_play);
        
        // added for showing player buttons
        if ((player != null && player.isPlaying()) || mIsPlaying) {
        	menu.findItem(R.id.action_play).setIcon(R.drawable.ic_action_stop);
        } else {
        	menu.findItem(R.id.action_play).setIcon(R.drawable.ic_action_play);
        }
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        MediaRouteActionProvider mediaRouteActionProvider =
                (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
        // Gives the route button the same selector as discovery, so it lists the same devices.
        mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
        actionBar = menu;
        
        
        return super.onCreateOptionsMenu(menu); 
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Active discovery runs between onStart and onStop; the callback added here is removed
        // there.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    @Override
    protected void onStop() {
        mMediaRouter.removeCallback(mMediaRouterCallback);
        super.onStop();
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    /**
     * autoplay true toggles playback once the service is bound; false only binds. With
     * startServiceFirst false, the binding completes only if the service is already running.
     */
    private void init(boolean autoplay) {
        attachToPlaybackService(autoplay, false);
    }

    /**
     * Creates a new connection object on each call and unbinds the previous one; onDestroy
     * unbinds the last. Flags 0 bind without creating the service, so onServiceConnected fires
     * only once the service exists, either started here with startServiceFirst or started
     * elsewhere.
     */
    public void attachToPlaybackService(final boolean autoplay, final boolean startServiceFirst) {
        Intent i = new Intent(MotorFMPlaylist.this, PlaybackService.class);
        if (conn != null) {
            this.getApplicationContext().unbindService(conn);
        }

        conn = new ServiceConnection() {
            // The binder gives direct access to the service object. With autoplay, togglePlay runs
            // once here, so the bound player starts or stops depending on its current state.
            public void onServiceConnected(ComponentName className, IBinder rawBinder) {
                player = ((PlaybackService.ListenBinder)rawBinder).getService();
                Log.w("mfmplayer", "CONNECT");

                if (autoplay == true)
                    togglePlay();

            }

            public void onServiceDisconnected(ComponentName className) {
                Log.w("mfmplayer", "DISCONNECT");
                
                // Rebuilds the menu so the play icon no longer reflects a service that is gone.
                MotorFMPlaylist.this.invalidateOptionsMenu();
                player = null;
            }
        };

        // Start the service, in case it is not running yet (so we can disconnect from the UI, but
        // still listen to audio)
        if (startServiceFirst){
        	// From Android O on, the service is started with startForegroundService, so it can
        	// keep playing with the activity in the background; older versions use startService.
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        		this.startPlaybackService(i);
            } else {
            	this.getApplicationContext().startService(i);
            }
        }
        // bind without creating the service
        this.getApplicationContext().bindService(i, conn, 0);
    }
    
    /**
     * Requires API 26; attachToPlaybackService calls it only on Android O and later.
     */
    public void startPlaybackService(final Intent serviceIntent){
    	this.getApplicationContext().startForegroundService(serviceIntent);
    }

    /**
     * Converts the "listPref" seconds string to milliseconds ("120" becomes 120000) and schedules
     * mUpdateTimeTask once after that delay; the task then reposts itself. Removing pending
     * callbacks first keeps repeated calls from running several refresh loops. A value that is not
     * a number throws NumberFormatException.
     */
    private void runTimerTaks(String timersetting) {
        mRefreshTime = Integer.parseInt(timersetting) * 1000; //Time in ms

        mHandler.removeCallbacks(mUpdateTimeTask);
        
        if (mRefreshTime > 0)
            mHandler.postDelayed(mUpdateTimeTask, mRefreshTime);
    }

    private Runnable mUpdateTimeTask = new Runnable() {
        // Loads today's playlist quietly, taking the compare-first-entry path because showDialog
        // is false, then reschedules itself. Only removeCallbacks on mHandler ends the loop.
        public void run() {
            final int refreshTime = mRefreshTime;

            loadPlaylistInThread(null, false, null, false);

            mHandler.postDelayed(this, refreshTime);
        }
    };

    /**
     * Loads a playlist on a new thread and posts GUIUPDATEIDENTIFIER when done, even after a
     * failure. showDialog false means the timed refresh of today. A non-null searchParam means a
     * date search, or a name search with isSearchByName. Anything else is a manual reload of
     * today. Results go into the array fields, and myGUIUpdateHandler passes them on.
     */
    private void loadPlaylistInThread(final String searchParam, final boolean isSearchByName,
            final String displayDate, final boolean showDialog) {

        final String title = getString(R.string.getting_playlist_data);

        if (showDialog == true) {

            // The dialog is created on the calling thread, before the worker starts.
            ACTIVE_INSTANCE.mypd = ProgressDialog.show(
                    this, title,
                    getString(R.string.please_wait),
                    false);
        }
        
        new Thread() {
            public void run() {
                try {
                    // Reset per load, so only the timed path can suppress the rebuild.
                    updateView = true;

                    if (!showDialog) {
                        // load today playlist in the timed updates
                        PlaylistLoaderNGRadiosphere pl = new PlaylistLoaderNGRadiosphere(
                                playlistAPIRadiosphereUri,
                                getGermanDateToday(),
                                locationKeyRadiosphere,
                                false);
                        timesAndSongs = pl.getAll();

                        // reload again if nothing is there
                        if (timesAndSongs == null || timesAndSongs.length == 0) {
                        	pl = new PlaylistLoaderNGRadiosphere(
                                    playlistAPIRadiosphereUri,
                                    getGermanDateToday(),
                                    locationKeyRadiosphere,
                                    false);
                            timesAndSongs = pl.getAll();
                        }

                        // check if the first line is still the same
                        String[] tempTimes = pl.getTimes();

                        // The arrays are replaced only when today's first time differs from the
                        // shown one: shown "14:05" and loaded "14:09" replaces times, songs,
                        // artists and coverurls. An equal first time, or nothing shown yet, sets
                        // updateView false and skips the rebuild. timesAndSongs itself was already
                        // replaced above.
                        if (timesAndSongs != null && timesAndSongs.length > 0 && times != null && times.length > 0
                                && !times[0].equals(tempTimes[0])) {
                            times = tempTimes;

                            // only reload if the last time in the list is a new entry
                            songs = pl.getSongTitles();
                            artists = pl.getArtists();
                            coverurls = pl.getCoverurls();
                        } else {
                            // don't reload at all
                            updateView = false;
                        }
                    } else if (searchParam != null && isSearchByName == false) {
                        // load date specific playlist
                        PlaylistLoaderNG pl = new PlaylistLoaderNG(
                                playlistAPIUri, searchParam, locationKey, false);
                        // searchParam is the "yyyy-MM-dd" date from the date picker.
                        timesAndSongs = pl.getAll();
                        times = pl.getTimes();
                        songs = pl.getSongTitles();
                        artists = pl.getArtists();
                        coverurls = pl.getCoverurls();
                    } else if (isSearchByName) {
                        // load search name specific playlist
                        PlaylistLoaderNG pl = new PlaylistLoaderNG(
                                playlistAPIUri, null, locationKey, searchParam, true);
                        // searchParam is the text typed in the name dialog, and the date argument
                        // is null.
                        timesAndSongs = pl.getAll();
                        times = pl.getTimes();
                        songs = pl.getSongTitles();
                        artists = pl.getArtists();
                        coverurls = pl.getCoverurls();

                    } else {
                        PlaylistLoaderNGRadiosphere pl = new PlaylistLoaderNGRadiosphere(
                                playlistAPIRadiosphereUri,
                                getGermanDateToday(),
                                locationKeyRadiosphere,
                                false);
                        timesAndSongs = pl.getAll();

                        // reload again if nothing is there
                        if (timesAndSongs == null || timesAndSongs.length == 0) {
                        	// The retry calls getAll again on the same loader object.
                        	timesAndSongs = pl.getAll();
                        }

                        times = pl.getTimes();
                        songs = pl.getSongTitles();
                        artists = pl.getArtists();
                        coverurls = pl.getCoverurls();
                    }

                    // Makes getFilter refill its lists before the next search.
                    mf = null;

                } catch (Exception e) {
                    // A failed load is only logged. The dialog is still dismissed and the message
                    // still sent, so the screen is rebuilt from whatever the arrays hold.
                    Log.e("playlist", "Can't load", e);
                }

                if (ACTIVE_INSTANCE != null && ACTIVE_INSTANCE.mypd != null)
                    ACTIVE_INSTANCE.mypd.dismiss();

                // handleMessage runs on the thread that created myGUIUpdateHandler, so the list is
                // rebuilt outside this worker.
                Message message = new Message();
                message.what = GUIUPDATEIDENTIFIER;
                myGUIUpdateHandler.sendMessage(message);

            }

        }.start();

        // This runs right after the worker starts, not when it finishes. The pull-to-refresh
        // spinner stops at once, and the progress dialog is the indicator during the load.
        if (mSwipeRefreshLayout != null) {
            if (mSwipeRefreshLayout.isRefreshing())
                setRefreshing(false);
        }

    }

    /**
     * Created with the activity, so it handles messages on the main thread; the loader thread uses
     * it to get back there.
     */
    Handler myGUIUpdateHandler = new Handler() {

        // Create handleMessage function
        public void handleMessage(Message msg) {
            // Check message ID of what called this function
            if (msg.what == GUIUPDATEIDENTIFIER) {
                if (ACTIVE_INSTANCE != null && ACTIVE_INSTANCE != MotorFMPlaylist.this) {
                    // The load began before a configuration change: the new screen shows its result.
                    ACTIVE_INSTANCE.timesAndSongs = timesAndSongs;
                    ACTIVE_INSTANCE.times = times;
                    ACTIVE_INSTANCE.songs = songs;
                    ACTIVE_INSTANCE.artists = artists;
                    ACTIVE_INSTANCE.coverurls = coverurls;
                    ACTIVE_INSTANCE.updateView = updateView;
                    ACTIVE_INSTANCE.myGUIUpdateHandler.sendEmptyMessage(GUIUPDATEIDENTIFIER);
                } else if (ACTIVE_INSTANCE != null && updateView) {
                    // The layout is inflated again, which rebuilds the drawer through the
                    // setContentView override. The filter box, swipe layout and scroll listener
                    // must therefore be looked up and wired again. With co already loaded, null
                    // arrays from a failed load are copied into co and leave only the header row.
                    setContentView(R.layout.main);

                    co.setAdapter(new IconicAdapter(MotorFMPlaylist.ACTIVE_INSTANCE));
                    setListAdapter(co.getAdapter());
                    getListView().setTextFilterEnabled(true);

                    filterText = (EditText) findViewById(R.id.building_list_search_box);
                    filterText.addTextChangedListener(filterTextWatcher);
                    selection = (TextView) findViewById(R.id.selection);
                    // Show the new gui
                    fillWithValues(timesAndSongs, times, songs, artists, coverurls);

                    mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
                    mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            loadPlaylistInThread(null, false, null, true);
                            LocationHelper.setTitle(co, locationKey, getResources());
                            co.setTodayView(true);
                        }
                    });

                    getListView().setOnScrollListener(new OnScrollListener() {
                        
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view,
                                int firstVisibleItem, int visibleItemCount,
                                int totalItemCount) {
                            int y = 0;
                            // top position of the first visible row
                             if (getListView() != null) {
                                 if (getListView().getChildCount() == 0){
                                	 y = 0; 
                                 } else {
                                	 y = getListView().getChildAt(0).getTop();
                                 }
                             } 
                            
                            // enable only if top item and on the Y position
                             mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (y >= 0));
                        }
                    });
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Posted to the view's message queue, so it can be called from any thread and takes effect on
     * the main thread.
     */
    private void setRefreshing(final boolean value) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override public void run() {
                	mSwipeRefreshLayout.setRefreshing(value);
                }
            });
        }
    }

    /**
     * Stores the arrays in co, where they survive rotation and feed getFilter, then builds the
     * rows. On the very first load with no playlist, it starts a load instead and shows just the
     * header until that finishes.
     */
    private void fillWithValues(String[] timesAndSongs, String[] times,
            String[] songs, String[] artists, String[] coverurls) {
        // set the array to the configobject
        if (!co.isInitalLoaded() && timesAndSongs == null) {
            loadPlaylistInThread(null, false, null, true);
        } else {
            co.setTimesAndSongs(timesAndSongs);
            co.setTimes(times);
            co.setSongs(songs);
            co.setArtists(artists);
            co.setCoverurls(coverurls);
        }

        fill(timesAndSongs, times, songs, artists, coverurls);

        // From here on, a null playlist is stored in co instead of triggering a load.
        co.setInitalLoaded(true);
    }

    /**
     * With a connected Cast client, playback goes to the receiver: the local player is stopped,
     * then the stream is loaded if nothing is loaded yet, otherwise play and pause alternate.
     * Without a client, the local player starts the current stream when idle and stops when
     * playing; player must already be bound here.
     */
    private void togglePlay() {
    	// controller for the chrome cast
        if (mApiClient != null && mApiClient.isConnected()) {
        	if (player != null && player.isPlaying()) {
                player.stop();
            }
        	
            if (mVideoIsLoaded == false) {
                startStream();
            } else {
                controlStream();
            }
            
            return;
        }
        
        
        if (player.isPlaying() == false) {
            Toast.makeText(this, R.string.stream_buffers, Toast.LENGTH_SHORT).show();
              try {
                player.listen(co.getCurrentStream());
                co.setPlaying(true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (player.isPlaying()) {
        	player.stop();
            co.setPlaying(false);
        } else   {
        	player.play();
            co.setPlaying(true);
        } 
    }

    private void controlStream() {
        // Together, these checks make this a no-op until startStream has loaded media on a
        // connected receiver.
        if (mRemoteMediaPlayer == null || mVideoIsLoaded != true) {
            // don't do anything if we have no mediaplayer.
            return;
        }

        if (mApiClient == null || !mApiClient.isConnected()) {
            return;
        }

        // The flag changes when the receiver reports its new status, not here.
        if (mIsPlaying) {
            mRemoteMediaPlayer.pause(mApiClient);
        } else {
            mRemoteMediaPlayer.play(mApiClient);
        }

    }

    /**
     * Loads the current stream on the receiver as a buffered "audio/mp3" item with a logo image
     * and autoplay. The load result sets mVideoIsLoaded, and later status updates set mIsPlaying.
     * A null remote player ends in the catch and is only printed.
     */
    private void startStream() {

        MediaMetadata movieMetadata = new MediaMetadata(
                MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        movieMetadata.addImage(new WebImage(Uri.parse("https://cast.example/chromecast/logo.png")));

        MediaInfo mediaInfo = new MediaInfo.Builder(
                co.getCurrentStream())
                .setContentType("audio/mp3")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(movieMetadata)
                .build();

        try {
            mRemoteMediaPlayer.load(mApiClient, mediaInfo, true)
                    .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {

                        @Override
                        public void onResult(MediaChannelResult result) {
                            if (result.getStatus().isSuccess()) {
                                mVideoIsLoaded = true;
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The drawer toggle sees each selection first, so the home button opens and closes the
    	// drawer before the switch.
    	super.onOptionsItemSelected(item);
     	if (mDrawerToggle.onOptionsItemSelected(item)) {
    		return true;
    	}

    	switch (item.getItemId()) {
            case SELECT_SEARCH_DATE_ID:
                showDialog(DATE_DIALOG_ID);
                break;
            case SELECT_SEARCH_NAME_ID:
                showDialog(NAME_DIALOG_ID);
                break;
            case SELECT_STREAM_PLAYER_ID:
                togglePlay();
                break;
            case PREFS_ID:
                showPreferences();
                break;
            case SELECT_ALARM_ID:
                showDialog(ALARM_DIALOG_ID);
                break;
            case R.id.searchbydate:
                showDialog(DATE_DIALOG_ID);
                break;
            case R.id.searchbyname:
                showDialog(NAME_DIALOG_ID);
                break;
            case R.id.action_favourites:
                showFavourites();
                break;
            case R.id.action_settings:
            	showPreferences();
                break;
            // Reloading today's list also restores today's title, restarts the timed refresh that
            // a search stopped, and drops the cached filter.
            case R.id.action_refresh:
            	loadPlaylistInThread(null, false, null, true);
                LocationHelper.setTitle(co, locationKey, getResources());
                co.setTodayView(true);
                String timersetting1 = this.getSharedPreferences("MOTORFM_PRO_PREFS",
                        Context.MODE_PRIVATE).getString("listPref", "0");
                if (!timersetting1.equals("0"))
                    runTimerTaks(timersetting1);

                mf = null;
                break;
            // The icon is switched before togglePlay to the state playback is about to enter: stop
            // while nothing plays, play while something does. Without a bound player, the service
            // is started and bound with autoplay, and playback begins in onServiceConnected.
            case R.id.action_play:
            {
            	if (mApiClient != null && mApiClient.isConnected()) {
            		if (mIsPlaying == false) {
            			item.setIcon(R.drawable.ic_action_stop);
            		} else if  (mIsPlaying) {
                		item.setIcon(R.drawable.ic_action_play);
                	} else {
                		item.setIcon(R.drawable.ic_action_stop);
                	}
            		togglePlay();
            		return true;
            	} 
            	
            	if (player == null)  {
            		item.setIcon(R.drawable.ic_action_stop);
            		attachToPlaybackService(true, true);
            		return true;
            	}
            	
                if (player.isPlaying() == false && mIsPlaying == false) {
                    item.setIcon(R.drawable.ic_action_stop); // Stop image
                  } else if (player.isPlaying() || mIsPlaying) {
                    item.setIcon(R.drawable.ic_action_play); // Start image
                  } else {
                	  item.setIcon(R.drawable.ic_action_stop);
                  }
                  togglePlay();
                  return true;
            	
            }
            default:
                break;
            
    	}

    	return true;
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	// Sync the toggle state after onRestoreInstanceState has occured.
    	super.onPostCreate(savedInstanceState);
    	mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Rows get this menu through registerForContextMenu in IconicAdapter; position 0, the header,
     * gets none.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // no context menu for the header row
        AdapterContextMenuInfo acmi = (AdapterContextMenuInfo)menuInfo;
        if (acmi.position <= 0)
            return;

        menu.setHeaderTitle(R.string.menu_actions);
        menu.add(0, YOUTUBE_ID, 0, R.string.youtube);
        menu.add(0, LAUT_ID, 0, R.string.laut_search);
        if (ENABLE_GROOVESHARK)
            menu.add(0, GROOVESHARK_ID, 0, R.string.grooveshark);
        menu.add(0, LASTFM_SEARCH_ID, 0, R.string.lastfm_search);
        menu.add(0, SCROBBLE_ID, 0, R.string.scrobble);
        menu.add(0, CLIPBOARD_ID, 0, R.string.clipboard);
        menu.add(0, EVERNOTE_ID, 0, R.string.to_evernote);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The artist comes from the adapter's item, a viewItems entry, and the song from
        // itemsSongs at the same position; both lists are index-aligned with the header at 0.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
        String artist = getListAdapter().getItem(info.position).toString();
        String song = itemsSongs.get(info.position);

        switch (item.getItemId()) {
            case SCROBBLE_ID:
                // Stamps the track with the current UTC time in seconds and queues it for each
                // NetApp when the insert succeeds; an insertTrack result of -1 queues nothing.
                Track.Builder builder = new Track.Builder();
                builder.setWhen(Util.currentTimeSecsUTC());
                builder.setArtist(artist);
                builder.setTrack(song);
                Track row = builder.build();

                long id = co.getMDb().insertTrack(builder.build());
                if (id != -1) {
                    row.setQueued();
                    for (NetApp netApp : NetApp.values()) {
                        co.getMDb().insertScrobble(netApp, id);
                    }
                }

                // Getting shared preferences
                SharedPreferences prefs = getSharedPreferences(
                        "MOTORFM_PRO_PREFS", Context.MODE_PRIVATE);
                // Read before the flag is cleared below, so the message choice still knows that an
                // authentication was just restarted.
                boolean isDirty = prefs.getBoolean("dirty",
                        true);

                SharedPreferences.Editor editor = null;

                // If we have the dirty flag set, relaunch
                // authenticator
                if (prefs.getBoolean("dirty", true)) {
                    // Relaunch authenticator
                    co.getMNetManager().launchAuthenticator(NetApp.fromValue(NetApp.LASTFM.getValue()));
                    editor = prefs.edit();
                    editor.putBoolean("dirty", false);
                    // Commit the edits!
                    editor.commit();
                }

                // Check how the authenticator proceeded to
                // determine how to display messages
                if (prefs.getBoolean("authenticated",
                        false)) {
                    // An authenticated account sends at once and reports success. If not, a
                    // just-restarted authentication reports refreshing, and anything else reports
                    // invalid credentials.
                    co.getMNetManager().launchAllScrobblers();
                    Toast.makeText(this, R.string.scrobbled_successfull, Toast.LENGTH_SHORT).show();
                } else if (isDirty) {
                    Toast.makeText(this, R.string.lastfm_refreshing, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.lastfm_invalid, Toast.LENGTH_SHORT).show();
                }

                break;
            case YOUTUBE_ID:
                // The search text is form-encoded, so each space becomes "+".
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUri
                        + URLEncoder.encode(artist + " " + song))));
                return true;
            case LAUT_ID:
                // Spaces in the artist become hyphens, so "Daft Punk" gives "Daft-Punk" appended
                // to lautSearchUri.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lautSearchUri
                        + artist.replace(" ", "-"))));
                return true;
            case GROOVESHARK_ID:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(groovesharkUri
                        + artist.replace(" ", "+") + "+" + song.replace(" ", "+"))));
                return true;
            case LASTFM_SEARCH_ID:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lastFMSearchUri
                        + artist.replace(" ", "+"))));
                return true;
            case CLIPBOARD_ID:
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                // This ClipboardManager is android.text's, so setText puts plain "artist - song"
                // text on the clipboard.
                clipboard.setText(artist + " - " + song);
                break;
            case EVERNOTE_ID:
                newNoteWithContent(artist + " - " + song);

        }

        return true;
    }

    /**
     * Tapping the header reloads today's playlist with a dialog, restores the title, restarts the
     * timed refresh if one is set, and drops the cached filter.
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        if (position == 0) {
            // we are clicking the header...
            loadPlaylistInThread(null, false, null, true);
            LocationHelper.setTitle(co, locationKey, getResources());
            
            co.setTodayView(true);
            String timersetting = this.getSharedPreferences("MOTORFM_PRO_PREFS",
                    Context.MODE_PRIVATE).getString("listPref", "0");
            if (!timersetting.equals("0"))
                runTimerTaks(timersetting);

            mf = null;
            return;
        }

        // Other rows record their "time - artist - song" string.
        currentPath = fixedPath = new String(items.get(position));

    }

    /**
     * Rebuilds the visible lists from co, keeping only the entries present in items, and puts the
     * header back at index 0. While items is still empty, only the header row results.
     */
    private void updateView() {

        List<String> so = new ArrayList<String>();
        List<String> soItems = new ArrayList<String>();
        List<String> soItemsTimes = new ArrayList<String>();
        List<String> soItemsTimesView = new ArrayList<String>();

        List<String> soItemsSongs = new ArrayList<String>();
        List<String> soItemsSongsView = new ArrayList<String>();

        List<String> soItemsCoverurls = new ArrayList<String>();

        // The filterView lists are rebuilt from the full playlist in co, so the next keystroke
        // filters all songs again rather than the previous result.
        filterViewItems = new ArrayList<String>();
        filterViewItemsTimes = new ArrayList<String>();
        filterViewItemsSongs = new ArrayList<String>();

        // Always the first element is the header
        so.add("");
        soItems.add("");
        soItemsTimes.add(getString(R.string.reload_elem));
        soItemsTimesView.add(co.getTitle());

        soItemsSongs.add("");
        soItemsSongsView.add("");

        soItemsCoverurls.add(""); // all lists need the same size as the first list
        
        // The create method can leave this empty, so don't nullpointer
        if (items == null) {
            items = new ArrayList<String>();
            itemsTimes = new ArrayList<String>();
            itemsSongs = new ArrayList<String>();
            itemsCoverurls = new ArrayList<String>();

        }

        // A loaded entry becomes a row once for each equal string in items, so the entries
        // MyFilter kept reappear in playlist order with their times, songs and covers.
        if (co.getTimesAndSongs() != null) {
            for (int z = 0; z < co.getTimesAndSongs().length; z++) {
                String temp = co.getTimesAndSongs()[z];
                String tempSong = co.getSongs()[z];
                String tempArtist = co.getArtists()[z];
                String tempTimesAndSongsTimes = co.getTimes()[z];
                String tempCoverurl = co.getCoverurls()[z];

                for (int sz = 0; sz < items.size(); sz++) {
                    String oldStuff = items.get(sz);
                    if (temp.equals(oldStuff)) {
                        so.add(tempArtist);
                        soItems.add(tempArtist);
                        soItemsTimes.add(tempTimesAndSongsTimes);
                        soItemsTimesView.add(tempTimesAndSongsTimes);
                        soItemsSongs.add(tempSong);
                        soItemsSongsView.add(tempSong);

                        soItemsCoverurls.add(tempCoverurl);
                    }
                }

                filterViewItems.add(tempArtist);
                filterViewItemsTimes.add(tempTimesAndSongsTimes);
                filterViewItemsSongs.add(tempSong);

            }
        }

        // All row lists are replaced together, so they stay index-aligned when the new adapter
        // reads them.
        items = soItems;
        viewItems = so;
        itemsTimes = soItemsTimes;
        viewItemsTimes = soItemsTimesView;
        itemsSongs = soItemsSongs;
        viewItemsSongs = soItemsSongsView;

        itemsCoverurls = soItemsCoverurls;

        selection = (TextView) findViewById(R.id.selection);

        co.setAdapter(new IconicAdapter(this));
        setListAdapter(co.getAdapter());
        getListView().setTextFilterEnabled(true);

    }

    /**
     * Rebuilds every row list from the arrays: row z + 1 shows entry z, behind a header that
     * carries the reload hint and co's title, so three songs give four rows. times, songs, artists
     * and coverurls must be at least as long as timesAndSongs. A null timesAndSongs leaves only
     * the header.
     */
    private void fill(String[] timesAndSongs, String[] times, String[] songs, String[] artists,
            String[] coverurls) {
        items = new ArrayList<String>();
        viewItems = new ArrayList<String>();
        filterViewItems = new ArrayList<String>();

        itemsTimes = new ArrayList<String>();
        viewItemsTimes = new ArrayList<String>();
        filterViewItemsTimes = new ArrayList<String>();

        itemsSongs = new ArrayList<String>();
        viewItemsSongs = new ArrayList<String>();
        filterViewItemsSongs = new ArrayList<String>();

        itemsCoverurls = new ArrayList<String>();

        // add the header entry at the first place
        items.add("");
        viewItems.add("");
        itemsSongs.add("");
        viewItemsSongs.add("");
        itemsTimes.add(getString(R.string.reload_elem));
        viewItemsTimes.add(co.getTitle());
        itemsCoverurls.add(""); // all lists need the same size as the first list

        if (timesAndSongs != null) {
            for (int z = 0; z < timesAndSongs.length; z++) {
                // Same "time - artist - song" form that MyFilter builds for its results.
                items.add(times[z] + " - " + artists[z] + " - " + songs[z]);
                viewItems.add(artists[z]);
                filterViewItems.add(artists[z]);
                itemsSongs.add(songs[z]);
                viewItemsSongs.add(songs[z]);
                filterViewItemsSongs.add(songs[z]);
                itemsTimes.add(times[z]);
                viewItemsTimes.add(times[z]);
                filterViewItemsTimes.add(times[z]);
                itemsCoverurls.add(coverurls[z]);

            }
        }

        selection = (TextView) findViewById(R.id.selection);

        // A new adapter is needed because the lists it reads were just replaced.
        co.setAdapter(new IconicAdapter(this));
        setListAdapter(co.getAdapter());
        getListView().setTextFilterEnabled(true);
    }

    /**
     * Row views are looked up once per inflated row and kept in its tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        TextView text;

        TextView songView;

        TextView timeView;

        ImageView icon;

        // favourite icon
        ImageView iconHeart;
    }

    /**
     * Backed by the viewItems list present at construction. getView reads viewItems,
     * viewItemsTimes and viewItemsSongs by position, so after those lists are replaced a new
     * adapter must be set, as fill and updateView do.
     */
    class IconicAdapter extends ArrayAdapter implements Filterable {
        Activity context;

        private LayoutInflater mInflater;

        private Bitmap mIcon1;

        private Bitmap mIcon2;

        private Bitmap mIcon3;

        IconicAdapter(final Activity context) {
            super(context, R.layout.row_chooser, viewItems);

            mInflater = LayoutInflater.from(context);

            // Each new adapter registers the list for the row context menu again.
            registerForContextMenu(getListView());

            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // make view
                convertView = mInflater.inflate(R.layout.row_chooser, null);

                // set view holder
                holder = new ViewHolder();
                holder.text = (TextView)convertView.findViewById(R.id.label);
                holder.songView = (TextView)convertView.findViewById(R.id.label2);
                
                
                holder.timeView = (TextView)convertView.findViewById(R.id.time);
                holder.icon = (ImageView)convertView.findViewById(R.id.icon_more);
                holder.iconHeart = (ImageView)convertView.findViewById(R.id.icon_favourite);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();

            }

            holder.text.setText(viewItems.get(position));

            holder.timeView.setText(viewItemsTimes.get(position));
            holder.songView.setText(viewItemsSongs.get(position));
            
            // Position 0 gets the header background. Odd positions use "even", and even positions
            // from 2 on use "uneven", so rows 1, 2 and 3 get even, uneven, even.
            if (position == 0) {
            	convertView.setBackgroundResource((R.drawable.head));
            } else if  (position > 0 && (position % 2) > 0) {
            	convertView.setBackgroundResource((R.drawable.even));
            } else {
            	convertView.setBackgroundResource((R.drawable.uneven));
            }
            
            // bind the row-"button" click event to our handler.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The row position is looked up at click time from the view tree, because a
                    // recycled row would make the captured position stale. The casts need the
                    // ListView to be the grandparent of the icon's parent.
                    View vParent = (View)v.getParent();
                    int position = ((ListView)vParent.getParent().getParent()).getPositionForView(vParent);

                    // Clicks on the header, or on a view no longer in the list (position -1), are
                    // ignored.
                    if (position > 0) {
                        loadSongInfoPopup(itemsCoverurls.get(position),
                            itemsSongs.get(position),
                            viewItems.get(position), 100, 100);
                    }
                }
            });
            
            holder.iconHeart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    View vParent = (View)v.getParent();
                    int position = ((ListView)vParent.getParent().getParent()).getPositionForView(vParent);
                  
                    if (position <= 0)
                        return;
                    
                    // A false result is reported as already in the favourites. On success, the
                    // action is logged as "song::::artist::::station key".
                    if (fluxfmDB.insertFavourite(itemsSongs.get(position), viewItems.get(position), itemsCoverurls.get(position))) {
                        Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.added_to_favourites),
                            Toast.LENGTH_SHORT
                            ).show();

                        new ActionLoggingAsyncTask(ACTIVE_INSTANCE)
                            .execute(new String[] { itemsSongs.get(position) + "::::" + viewItems.get(position) + "::::" + locationKey });

                    } else {
                        Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.already_in_favourites),
                            Toast.LENGTH_SHORT
                            ).show();
                    }
                }
            });

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // After a load cleared mf, the lists are refilled from co so the search starts from
            // the whole playlist. Each call makes a new MyFilter over the current filterView
            // lists, which it then shrinks in place.
            if (mf == null) {
                String[] tas = co.getTimesAndSongs();
                String[] t = co.getTimes();
                String[] a = co.getArtists();
                String[] s = co.getSongs();
                String[] cu = co.getCoverurls();

                fill(tas, t, s, a, cu);
            }
            mf = new MyFilter(filterViewItems, filterViewItemsTimes, filterViewItemsSongs);
            return mf;
        }
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {

        }

        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        // Filter.filter runs performFiltering off the main thread and publishResults back on it.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Filter f = co.getAdapter().getFilter();

            f.filter(s);
        }
    };

    /**
     * Matches rows by case-insensitive substring of artist, time or song. It works on the lists
     * handed to its constructor and removes non-matching entries from them in place.
     */
    private class MyFilter extends Filter {
        List<String> artists;

        List<String> times;

        List<String> songs;

        public MyFilter(List<String> artists, List<String> times, List<String> songs) {
            this.artists = artists;
            this.times = times;
            this.songs = songs;

        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // Original data from the listview
            List<String> arti = this.artists;
            List<String> tims = this.times;
            List<String> songs = this.songs;

            // loop throug all items starting from the last to avoid
            // concurrent modification problems
            for (int i = arti.size() - 1; i >= 0; i--) {
                // Walking backwards keeps the indexes still to be visited valid while entries are
                // removed. The constraint "cure" keeps artist "The Cure"; an empty constraint
                // matches everything and removes nothing.
                String a = arti.get(i);
                String t = tims.get(i);
                String s = songs.get(i);
                // delete the item if it's not containing the filter string
                if (!a.toLowerCase().contains(constraint.toString().toLowerCase())
                        && !t.toLowerCase().contains(constraint.toString().toLowerCase())
                        && !s.toLowerCase().contains(constraint.toString().toLowerCase())) {
                    arti.remove(i);
                    tims.remove(i);
                    songs.remove(i);
                }
            }

            List<String> itemsFiltered = new ArrayList<String>();
            for (int i = 0; i < arti.size(); i++) {
                itemsFiltered.add(tims.get(i) + " - " + arti.get(i) + " - " + songs.get(i));
            }

            // put the whole list again in a list of lists
            List<List<String>> listOfLists = new ArrayList<List<String>>();
            // publishResults relies on this order: rows, then times, then songs.
            listOfLists.add(itemsFiltered);
            listOfLists.add(tims);
            listOfLists.add(songs);

            filterResults.values = listOfLists;
            // count is the number of lists, three, not the number of matches.
            filterResults.count = listOfLists.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces items and its times and songs lists; updateView then keeps the loaded
            // entries whose strings appear in the new items.
            @SuppressWarnings("unchecked")
            ArrayList<List<String>> list = (ArrayList<List<String>>)results.values;
            if (list != null) {
                items = list.get(0);
                itemsTimes = list.get(1);
                itemsSongs = list.get(2);
                updateView();
            }

        }
    }

    /**
     * Opens a dialog with the cover, artist, song and action buttons. The no-art image shows at
     * once and is replaced when ImageDownloader finishes.
     */
    private void loadSongInfoPopup(final String url, final String song, final String artist,
        final int width, final int height) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_dialog,
                (ViewGroup)findViewById(R.id.layout_root));

        ImageView image = (ImageView)layout.findViewById(R.id.fullimage);
        
        Drawable dr = this.getResources().getDrawable(R.drawable.icon_no_art_big);
        
        image.setImageDrawable(dr);
        
        // load the biggest possible image
        if (url != null && url.length() > 0) {
        	ImageDownloader task = new ImageDownloader(image);
            // URLs without the "SL75" token are fetched unchanged.
            task.execute(url.replace("SL75", "SL400"));
        }

        TextView tview2 = (TextView)layout.findViewById(R.id.custom_fullimage_artist);
        tview2.setText(artist);

        TextView tview = (TextView)layout.findViewById(R.id.custom_fullimage_song);
        tview.setText(song);

        ImageButton shareit = (ImageButton)layout.findViewById(R.id.sharebutton);
        shareit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                shareIt(artist, song);
            }
        });

        ImageButton youtube = (ImageButton)layout.findViewById(R.id.youtube);
        youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Builds the same encoded query as the YOUTUBE_ID context item, from its own copy
                // of the prefix.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://www.youtube.com/results?search_query="
                        + URLEncoder.encode(artist + " " + song)));
                startActivity(intent);
            }
        });

        ImageButton copy = (ImageButton)layout.findViewById(R.id.copy);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Copies plain "artist - song" text and confirms with a toast.
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(artist + " - " + song);
                Toast.makeText(MotorFMPlaylist.this, R.string.clipboard_done, Toast.LENGTH_SHORT)
                        .show();
            }
        });

        ImageButton spotify = (ImageButton)layout.findViewById(R.id.spotify);
        // Starts a search in the Spotify app through its explicit component. Any exception, such
        // as the app not being installed, opens its store page instead.
        spotify.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
              try {
                  Intent intent2 = new Intent("android.intent.action.MAIN");
                  intent2.setAction("android.media.action.MEDIA_PLAY_FROM_SEARCH");
                  intent2.setComponent(new ComponentName("com.spotify.music",
                          "com.spotify.music.MainActivity"));
                  intent2.putExtra("query", artist + " " + song);
                  startActivity(intent2);
              } catch (Exception e) {
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.spotify.music"));
                  startActivity(intent);

              }
          }
      });

        // scrobblebutton
        ImageButton scrobble = (ImageButton)layout.findViewById(R.id.lastfmsc);
        // Same scrobble path as the context menu's SCROBBLE_ID: the track is queued,
        // authentication restarts if the dirty flag is set, and the message depends on the
        // authenticated flag.
        scrobble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Track.Builder builder = new Track.Builder();
                builder.setWhen(Util.currentTimeSecsUTC());
                builder.setArtist(artist);
                builder.setTrack(song);
                Track row = builder.build();

                long id = co.getMDb().insertTrack(builder.build());
                if (id != -1) {
                    row.setQueued();
                    for (NetApp netApp : NetApp.values()) {
                        co.getMDb().insertScrobble(netApp, id);
                    }
                }

                // Getting shared preferences
                SharedPreferences prefs = getSharedPreferences(
                        "MOTORFM_PRO_PREFS", Context.MODE_PRIVATE);
                boolean isDirty = prefs.getBoolean("dirty",
                        true);

                SharedPreferences.Editor editor = null;

                // If we have the dirty flag set, relaunch
                // authenticator
                if (prefs.getBoolean("dirty", true)) {
                    // Relaunch authenticator
                    co.getMNetManager().launchAuthenticator(NetApp.fromValue(NetApp.LASTFM.getValue()));
                    editor = prefs.edit();
                    editor.putBoolean("dirty", false);
                    // Commit the edits!
                    editor.commit();
                }

                // Check how the authenticator proceeded to
                // determine how to display messages
                if (prefs.getBoolean("authenticated",
                        false)) {
                    co.getMNetManager().launchAllScrobblers();
                    Toast.makeText(MotorFMPlaylist.this, R.string.scrobbled_successfull,
                            Toast.LENGTH_SHORT).show();
                } else if (isDirty) {
                    Toast.makeText(MotorFMPlaylist.this, R.string.lastfm_refreshing,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MotorFMPlaylist.this, R.string.lastfm_invalid, Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });

        ImageButton lautde = (ImageButton)layout.findViewById(R.id.lautde);
        lautde.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Same hyphen rule as the LAUT_ID context item.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lautSearchUri
                        + artist.replace(" ", "-")));
                startActivity(intent);
            }
        });

        builder.setView(layout);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Fetches and decodes the cover off the main thread, then shows it in the popup's image view.
     */
    class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public ImageDownloader(final ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(final String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // try-with-resources closes the stream whether or not decoding works; any failure is
            // logged and yields null.
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()), e);
            }
            return mIcon11;
        }

        /**
         * A null result from a failed download keeps the placeholder.
         */
        protected void onPostExecute(final Bitmap result) {
            if (result != null) {
                bmImage.setImageBitmap(result);
            }
        }
    }

    /**
     * The spinner goes up before the chooser starts and stays until onResume dismisses it when the
     * user comes back.
     */
    private void shareIt(final String artist, final String song) {
        String str = getResources().getString(R.string.sharedialog);
        String msg = getResources().getString(R.string.sharedialogmsg);

        shareWaitDialog = new ProgressDialog(this);
        shareWaitDialog.setTitle(str);
        shareWaitDialog.setMessage(msg);
        shareWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        shareWaitDialog.show();

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareBody = artist + " - " + song;
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.evernote_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(
                shareIntent, getResources().getString(R.string.sharevia)));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands co to the next instance after a configuration change, where restoreMe picks it up.
        return co;
    }

    /**
     * This method restores the variables on screen configuration changes
     */
    private void restoreMe() {
        // Without a retained co this is a fresh start, the only case that runs
        // CustomerRegisterAsyncTask, so a rotation does not register again.
        if (getLastCustomNonConfigurationInstance() != null) {
            co = (ConfigObject)getLastCustomNonConfigurationInstance();
        } else {
            new CustomerRegisterAsyncTask(this).execute();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Same alarm check as in onCreate, for an alarm that reaches an activity already running.
        super.onNewIntent(intent);

        SharedPreferences prefs1 = this.getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE);
        String fromAlarm = prefs1.getString("from_alarm", "");

        if (fromAlarm != null && fromAlarm.equals("from_alarm")) {
            // We are called by the alarm receiver
            // Clear the shared preferences
            Editor prefsEdit1c = MotorFMPlaylist.this
                    .getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE).edit();
            prefsEdit1c.putString("from_alarm", "");
            prefsEdit1c.commit();

            // start the app and start the stream...
            init(true);
        }
    }

    // The callback received when the user sets the alarm time.
    private TimePickerDialog.OnTimeSetListener mAlarmTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Called from the alarm time picker; setAlarm decides between today and tomorrow.
        public void onTimeSet(TimePicker view, int hour, int minute) {
            setAlarm(hour, minute);
        }
    };

    // the callback received when the user selects a new date
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Builds "yyyy-MM-dd" for the search and "dd.MM.yyyy" for the title. DatePicker months
        // start at 0, so monthOfYear 2 and day 5 give month "03" and day "05". A new date stops
        // the timed refresh, leaves today's view and loads that day.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Month and date must be 2 digit
            String correctTempMonth = String.valueOf(monthOfYear + 1);
            if (correctTempMonth.length() == 1) {
                correctTempMonth = "0" + correctTempMonth;
            }
            String correctTempDay = String.valueOf(dayOfMonth);
            if (correctTempDay.length() == 1) {
                correctTempDay = "0" + correctTempDay;
            }

            String newDate = String.valueOf(year)
                    + "-" + correctTempMonth
                    + "-" + correctTempDay;

            if (date_selected.equals(newDate) == false) {
                date_selected = newDate;

                String displayDate = correctTempDay + "." + correctTempMonth + "." + year;
                co.setTodayView(false);

                if (mHandler != null) {
                    mHandler.removeCallbacks(mUpdateTimeTask);
                }

                loadPlaylistInThread(date_selected, false, displayDate, true);

                int tid = 0;

                // Later matches overwrite earlier ones, but the keys are distinct, so at most one
                // applies. Keys without a line here get the default station's title.
                if (locationKey.equals("alternative")) tid = R.string.results_by_date_radio_alternative;
                if (locationKey.equals("fluxkompensator")) tid = R.string.results_by_date_fluxkompensator;
                if (locationKey.equals("kinder01")) tid = R.string.results_by_date_mini_flux;
                if (locationKey.equals("clubsandwich")) tid = R.string.results_by_date_clubsandwich;
                if (locationKey.equals("xjazz")) tid = R.string.results_by_date_xjazz;
                if (locationKey.equals("feierstarter")) tid = R.string.results_by_date_studio56;
                if (locationKey.equals("fluxforward")) tid = R.string.results_by_date_fluxforward;
                if (locationKey.equals("electroflux")) tid = R.string.results_by_date_electro;
                if (locationKey.equals("fluxlounge")) tid = R.string.results_by_date_lounge;
                if (locationKey.equals("passport")) tid = R.string.results_by_date_passport;
                if (locationKey.equals("berlinsound")) tid = R.string.results_by_date_soundofberlin;
                if (locationKey.equals("metalfm")) tid = R.string.results_by_date_metalfm;
                if (locationKey.equals("60er")) tid = R.string.results_by_date_60s;
                if (locationKey.equals("70er")) tid = R.string.results_by_date_70s;
                if (locationKey.equals("80er")) tid = R.string.results_by_date_80s;
                
                if (locationKey.equals("boomfm")) tid = R.string.results_by_date_boomfm;
                if (locationKey.equals("boomfmclassics")) tid = R.string.results_by_date_boomfmclassics;
                if (locationKey.equals("jazzschwarz")) tid = R.string.results_by_date_jazzschwarz;
                if (locationKey.equals("john-reed")) tid = R.string.results_by_date_johnreed;
                if (locationKey.equals("klubradio")) tid = R.string.results_by_date_klubradio;
                if (locationKey.equals("event01")) tid = R.string.results_by_date_bfunk;
                if (locationKey.equals("riot")) tid = R.string.results_by_date_riot;
                if (locationKey.equals("technoug")) tid = R.string.results_by_date_techug;
                if (locationKey.equals("90er")) tid = R.string.results_by_date_xradio;
                if (locationKey.equals("neofm")) tid = R.string.results_by_date_neo;
                
                if (locationKey.equals("2000er")) tid = R.string.results_by_date_2000er;
                if (locationKey.equals("beachhouse")) tid = R.string.results_by_date_beachhouse;
                
                
                if (locationKey.equals("event02")) tid = R.string.results_by_date_hippie_trippy;
                if (locationKey.equals("yogasounds")) tid = R.string.results_by_date_yoga_sounds;
                if (locationKey.equals("rastaradio")) tid = R.string.results_by_date_rasta_radio;
                if (locationKey.equals("dubradio")) tid = R.string.results_by_date_dub_radio;
                if (locationKey.equals("event03")) tid = R.string.results_by_date_mauli;
                
                if (locationKey.equals("ChillHop")) tid = R.string.results_by_date_chillhop;
                if (locationKey.equals("indiedisco")) tid = R.string.results_by_date_indiedisco;
                if (locationKey.equals("hardrock")) tid = R.string.results_by_date_hardrock;
                if (locationKey.equals("chillout-radio")) tid = R.string.results_by_date_chillout_radio;
                if (locationKey.equals("rap")) tid = R.string.results_by_date_fluxrap;

                
                if (tid == 0) {
                    tid = R.string.results_by_date_berlin; // berlin
                }

                co.setTitle(getString(tid) + " " + displayDate);
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The date dialog opens on today; the alarm picker opens at 0:00 in 24-hour mode.
        final Calendar c = Calendar.getInstance();

        switch (id) {
            case DATE_DIALOG_ID:
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                return new DatePickerDialog(this,
                        mDateSetListener,
                        mYear, mMonth, mDay);

            case ALARM_DIALOG_ID:
                return new TimePickerDialog(this, mAlarmTimeSetListener, 0, 0, true);

            case NAME_DIALOG_ID:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(R.string.searchbyname);
                alert.setMessage(getString(R.string.searchbynameorartist));

                alert.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                            }
                        });
                // Set an EditText view to get user input
                final EditText input = new EditText(this);
                alert.setView(input);
                // OK stops the timed refresh and loads matches for the typed text on the current
                // station. It sets the title from the station key, as the date search does.
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        co.setTodayView(false);
                        if (mHandler != null) {
                            mHandler.removeCallbacks(mUpdateTimeTask);
                        }
                        loadPlaylistInThread(value, true, null, true);

                        int tid = 0;

                        if (locationKey.equals("alternative")) tid = R.string.results_by_nameradio_alternative;
                        if (locationKey.equals("fluxkompensator")) tid = R.string.results_by_name_fluxkompensator;
                        if (locationKey.equals("kinder01")) tid = R.string.results_by_name_mini_flux;
                        if (locationKey.equals("clubsandwich")) tid = R.string.results_by_name_clubsandwich;
                        if (locationKey.equals("xjazz")) tid = R.string.results_by_name_xjazz;
                        if (locationKey.equals("feierstarter")) tid = R.string.results_by_name_studio56;
                        if (locationKey.equals("fluxforward")) tid = R.string.results_by_name_fluxforward;
                        if (locationKey.equals("electroflux")) tid = R.string.results_by_name_electro;
                        if (locationKey.equals("fluxlounge")) tid = R.string.results_by_name_lounge;
                        if (locationKey.equals("passport")) tid = R.string.results_by_name_passport;
                        if (locationKey.equals("berlinsound")) tid = R.string.results_by_name_soundofberlin;
                        if (locationKey.equals("metalfm")) tid = R.string.results_by_name_metalfm;
                        if (locationKey.equals("60er")) tid = R.string.results_by_name_60s;
                        if (locationKey.equals("70er")) tid = R.string.results_by_name_70s;
                        if (locationKey.equals("80er")) tid = R.string.results_by_name_80s;
                        
                        if (locationKey.equals("boomfm")) tid = R.string.results_by_name_boomfm;
                        if (locationKey.equals("boomfmclassics")) tid = R.string.results_by_name_boomfmclassics;
                        if (locationKey.equals("jazzschwarz")) tid = R.string.results_by_name_jazzschwarz;
                        if (locationKey.equals("john-reed")) tid = R.string.results_by_name_johnreed;
                        if (locationKey.equals("klubradio")) tid = R.string.results_by_name_klubradio;
                        if (locationKey.equals("event01")) tid = R.string.results_by_name_bfunk;
                        if (locationKey.equals("riot")) tid = R.string.results_by_name_riot;
                        if (locationKey.equals("technoug")) tid = R.string.results_by_name_techug;
                        if (locationKey.equals("90er")) tid = R.string.results_by_name_xradio;
                        if (locationKey.equals("neofm")) tid = R.string.results_by_name_neo;
                        
                        if (locationKey.equals("2000er")) tid = R.string.results_by_name_2000er;
                        if (locationKey.equals("beachhouse")) tid = R.string.results_by_name_beachhouse;
                        
                        
                        if (locationKey.equals("event02")) tid = R.string.results_by_name_hippie_trippy;
                        if (locationKey.equals("yogasounds")) tid = R.string.results_by_name_yoga_sounds;
                        if (locationKey.equals("rastaradio")) tid = R.string.results_by_name_rasta_radio;
                        if (locationKey.equals("dubradio")) tid = R.string.results_by_name_dub_radio;
                        if (locationKey.equals("event03")) tid = R.string.results_by_name_mauli;
                        
                        if (locationKey.equals("ChillHop")) tid = R.string.results_by_name_chillhop;
                        if (locationKey.equals("indiedisco")) tid = R.string.results_by_name_indiedisco;
                        if (locationKey.equals("hardrock")) tid = R.string.results_by_name_hardrock;
                        if (locationKey.equals("chillout-radio")) tid = R.string.results_by_name_chillout_radio;
                        if (locationKey.equals("rap")) tid = R.string.results_by_name_fluxrap;
                        
                        if (tid == 0) {
                            tid = R.string.results_by_name_berlin; // berlin
                        }

                        co.setTitle(getString(tid) + " " + value);
                    }
                });

                alert.setCancelable(true);

                return alert.create();
        }

        return null;
    }

    /**
     * this method returns todays GERMAN date in the format "yyyy-MM-dd"
     * 
     * @return
     */
    public static String getGermanDateToday() {
        // Reads the calendar in the "CET" time zone and pads month and day to two digits, so month
        // 3 and day 9 give "-03-09" at the end.
        final TimeZone tz = TimeZone.getTimeZone("CET");
        GregorianCalendar germanCal = new GregorianCalendar(tz); // today for Berlin
        int year = germanCal.get(Calendar.YEAR);
        int month = 1 + germanCal.get(Calendar.MONTH);
        int day = germanCal.get(Calendar.DAY_OF_MONTH);

        // Month and date are to be 2 digit
        String correctTempMonth = String.valueOf(month);
        if (correctTempMonth.length() == 1) {
            correctTempMonth = "0" + correctTempMonth;
        }
        String correctTempDay = String.valueOf(day);
        if (correctTempDay.length() == 1) {
            correctTempDay = "0" + correctTempDay;
        }

        String today = String.valueOf(year)
                + "-" + correctTempMonth
                + "-" + correctTempDay;

        return today;
    }

    /**
     * Sets a one-time alarm at the next occurrence of the given time.
     */
    public void setAlarm(int h, int m) {
        // The callback will be a receiver
        Intent intent1 = new Intent(this, AlarmReceiver.class);

        // The fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
        // call, so setting an alarm replaces the previous one.
        PendingIntent pi = PendingIntent.getBroadcast(this, 192837, intent1,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am1 = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        GregorianCalendar date = new GregorianCalendar();

        // The alarm moves to tomorrow when the time has passed: at 14:40, 14:30 means tomorrow. At
        // 14:30:20, 14:30 stays today; it lies slightly in the past and is delivered at once.
        if (date.get(Calendar.HOUR_OF_DAY) > h) {
            date.add(Calendar.DATE, 1);
        } else if (date.get(Calendar.HOUR_OF_DAY) == h
                && date.get(Calendar.MINUTE) > m) {
            date.add(Calendar.DATE, 1);
        }

        // The alarm fires at h:m:00.000.
        date.set(Calendar.HOUR_OF_DAY, h);
        date.set(Calendar.MINUTE, m);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        am1.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pi);
        // Minutes are not padded, so 7:05 shows as "7:5".
        Toast.makeText(this, "Alarm set to " + h + ":" + m, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onDestroy() {
        // Closes co's database, which a retained co reopens in the next onCreate. It also
        // dismisses the progress dialog, stops the timed refresh, and releases the receiver and
        // the service binding. ACTIVE_INSTANCE is cleared here and set again by the next
        // instance's onCreate.
        super.onDestroy();
        if (co.getMDb() != null) {
            co.getMDb().close();
        }

        if (ACTIVE_INSTANCE != null) {
            if (ACTIVE_INSTANCE.mypd != null) {
                ACTIVE_INSTANCE.mypd.dismiss();
            }
        }

        ACTIVE_INSTANCE = null;

        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
        
        unregisterReceiver(myNoisyAudioStreamReceiver);

        if (conn != null) {
            getApplicationContext().unbindService(conn);
        }

    }

    @Override
    protected void onResume() {
        // Runs after onCreate and after returning from other screens. It dismisses the share
        // spinner, restarts authentication when the dirty flag is set, handles an alarm start,
        // restarts or stops the timed refresh, rereads settings, and tries to rejoin a stored Cast
        // session.
        super.onResume();

        if (shareWaitDialog != null) {
            if (shareWaitDialog.isShowing()) {
                shareWaitDialog.dismiss();
            }
        }

        this.setTitle("FluxFM");

        // Getting shared preferences
        SharedPreferences prefs = this
                .getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = null;

        // If we have the dirty flag set, relaunch authenticator
        if (prefs.getBoolean("dirty", true) && co.getMNetManager() != null) {
            // Relaunch authenticator
            co.getMNetManager().launchAuthenticator(NetApp.fromValue(NetApp.LASTFM.getValue()));
            editor = prefs.edit();
            editor.putBoolean("dirty", false);
            // Commit the edits!
            editor.commit();
        }

        String fromAlarm = prefs.getString("from_alarm", "");

        if (fromAlarm != null && fromAlarm.equals("from_alarm")) {
            // We are called by the alarm receiver
            // Clear the shared preferences
            Editor prefsEdit1c = MotorFMPlaylist.this.getSharedPreferences(
                    "MOTORFM_PRO_PREFS", Context.MODE_PRIVATE).edit();
            prefsEdit1c.putString("from_alarm", "");
            prefsEdit1c.commit();

            // start the app and start the stream...
            init(true);
        }

        String timersetting = prefs.getString("listPref", "0");
        // The timed refresh runs only on today's view, so a date or name search result is not
        // replaced by today's playlist.
        if (co.isTodayView() == true && !timersetting.equals("0"))
            runTimerTaks(timersetting);
        else {
            if (mHandler != null) {
                mHandler.removeCallbacks(mUpdateTimeTask);
            }
        }

        // Rereading here lets a change made in the preferences screen take effect on return.
        boolean ok = prefs.getBoolean("checkBoxPref", false);
        co.setStreamFix(ok);
        
        locationKey = prefs.getString("listPrefLocation", "berlin");
        locationKeyRadiosphere = prefs.getString("listPrefLocationRadiosphere", "fluxfm");
        
        // check if we have an existing chromecast session
        reconnectSessionIfPossible(5, null);
    }

    /**
     * Changed settings are picked up when onResume rereads the preferences on return.
     */
    private void showPreferences() {
        Intent i = new Intent(this,
                MotorFMPreferences.class);
        startActivityForResult(i, 0);
    }
    
    private void showFavourites() {
        Intent i = new Intent(this,
                FavouritesActivity.class);
        startActivityForResult(i, 0);
    }

    /**
     * Intent action handled by the Evernote app. Without such an app, startActivity throws, and
     * newNoteWithContent shows a toast.
     */
    public static final String ACTION_NEW_NOTE = "com.evernote.action.CREATE_NEW_NOTE";

    /**
     * starts a new note in the evernote app
     * 
     * @param content the content of the new note
     */
    public void newNoteWithContent(String content) {
        Intent intent = new Intent();
        // use the predefined ACTION_NEW_NOTE string to create a new note
        intent.setAction(ACTION_NEW_NOTE);
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.evernote_title));
        intent.putExtra(Intent.EXTRA_TEXT, content);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.evernote_not_found, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * up is true for the key-down event, so one press changes the volume once. Returning true for
     * both down and up consumes the key, so the device's own volume stays put while casting.
     */
    private boolean changeVolume(double delta, boolean up){
        // only adjust volume on key-down. doing both is for consistency
        if (up) {
            try {
                adjustVolume(delta);
            } catch (IllegalStateException e) {
                Log.e("mfmplayer", "Exception while setting audio", e);
            }
        }
        return true;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys go to the receiver only while a Cast client is connected; otherwise every
        // key gets the normal handling.
        if (mApiClient == null || !mApiClient.isConnected()) {
            return super.dispatchKeyEvent(event);
        }

        boolean up = event.getAction() == KeyEvent.ACTION_DOWN;
        Log.i("mfmplayer", "code: " + event.getKeyCode());
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return changeVolume(DEFAULT_VOLUME_STEP, up);
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return changeVolume(-DEFAULT_VOLUME_STEP, up);
            default:
                return super.dispatchKeyEvent(event);
        }
    }
    
    /**
     * sets the volume of the cast device, clamped to 0..1
     */
    public void setVolume(double vol) {
        // Clamps to 0..1, so 1.03 becomes 1.0, then sends it; Cast errors are logged.
        double minimum = 0;
        double maximum = 1;

           vol = (vol > maximum) ? maximum : vol;
           vol = (vol < minimum) ? minimum : vol;
            try {
                    Cast.CastApi.setVolume(mApiClient, vol);
            } catch (IOException e) {
                    Log.e("mfmplayer", "Exception while setting audio", e);
            } catch (IllegalStateException e) {
                    Log.e("mfmplayer", "Exception while setting audio", e);
            }
    }
    
    /**
     * increases or decreases the volume
     * 
     * @param delta how much we want to increase/decrease. e.g. 0.05
     * @throws IllegalStateException
     */
    public void adjustVolume(double delta) throws IllegalStateException {
        double minimum = 0;
        double maximum = 1;
        // The new volume is the receiver's current one plus delta, clamped: 0.98 + 0.05 gives 1.0,
        // and 0.02 - 0.05 gives 0.
        double vol = getDeviceVolume() + delta;
        vol = (vol > maximum) ? maximum : vol;
        vol = (vol < minimum) ? minimum : vol;
        setVolume(vol);
    }

    /**
     * gets the volume of the current cast device
     * 
     * @return the current volume
     * @throws IllegalStateException
     */
    public final double getDeviceVolume() throws IllegalStateException {
            // Reads the receiver's volume through the connected client.
            return Cast.CastApi.getVolume(mApiClient);
    }
    
    /**
     * Runs when not connected and a stored session and route exist, and, if ssid is given, it
     * matches the stored one. It reconnects to the stored route if the router currently knows it.
     * A countdown then checks once a second for up to timeoutInSeconds; on timeout it clears
     * mReconnectionStatus, so onConnected falls back to launching.
     */
    public void reconnectSessionIfPossible(final int timeoutInSeconds, String ssid) {
        Log.i("mfmplayer", String.format("reconnectSessionIfPossible(%d, %s)",
                timeoutInSeconds, ssid));
        if ((mApiClient == null) || !mApiClient.isConnected()) {
            SharedPreferences prefs1 = this.getSharedPreferences(
                    "MOTORFM_PRO_PREFS", Context.MODE_PRIVATE);

            final String routeId = prefs1.getString(
                PREFS_KEY_ROUTE_ID, null);
            if (canConsiderSessionRecovery(ssid)) {
                List<RouteInfo> routes = mMediaRouter.getRoutes();
                RouteInfo route = null;
                if (routes != null) {
                    for (RouteInfo r : routes) {
                        if (r.getId().equals(routeId)) {
                            route = r;
                            break;
                        }
                    }
                }
                if (route != null) {
                    reconnectSessionIfPossibleInternal(route);
                }
                // Cancels the previous countdown so only one runs.
                if ((mReconnectionTask != null)
                        && !mReconnectionTask.isCancelled()) {
                    mReconnectionTask.cancel(true);
                }
                mReconnectionTask = new AsyncTask<Void, Integer, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        int timeout = timeoutInSeconds;
                        while (timeout > 0) {
                            timeout--;
                            Log.i("mfmplayer", "Reconnection: Attempt " + (timeoutInSeconds - timeout));

                            if (isCancelled()) {
                                return true;
                            }
                            try {
                                if ((mApiClient != null) && mApiClient.isConnected()) {
                                    // A cancelled AsyncTask gets onCancelled instead of
                                    // onPostExecute, so the timeout message below appears only
                                    // when the count ran out.
                                    cancel(true);
                                }
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }

                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if ((result == null) || !result) {
                            Log.i("mfmplayer", "Couldn't reconnect, dropping connection");
                            mReconnectionStatus = false;
                        }
                    }
                };
                mReconnectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }
    }

    /**
     * Needs both stored ids. Setting mReconnectionStatus makes onConnected join the stored
     * session. The client is built as in launchReceiver, or reconnected if it exists but is
     * neither connected nor connecting.
     */
    private void reconnectSessionIfPossibleInternal(RouteInfo route) {
        if ((mApiClient == null) || !mApiClient.isConnected()) {
            String sessionId = getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE).getString(PREFS_KEY_SESSION_ID,
                    null);

            String routeId = getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE).getString(PREFS_KEY_ROUTE_ID, null);
            Log.i("mfmplayer", "reconnectSessionIfPossible() Retrieved from preferences: "
                    + "sessionId=" + sessionId + ", routeId=" + routeId);

            if ((sessionId != null) && (routeId != null)) {
                mReconnectionStatus = true;
                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                if (device != null) {
                    mCastDevice = device;
                    Log.i("mfmplayer", "trying to acquire Cast Client for " + mCastDevice);
                    if (mApiClient == null) {

                        Log.i("mfmplayer", "acquiring a connection to Google Play services for " + mCastDevice);
                        mCastListener = new Cast.Listener() {

                            @Override
                            public void onApplicationDisconnected(int errorCode) {
                                Log.d("mfmplayer", "application has stopped");
                                teardown(true);
                            }
                        };
                        // Connect to Google Play services
                        mConnectionCallbacks = new ConnectionCallbacks();
                        mConnectionFailedListener = new ConnectionFailedListener();

                        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                                .builder(mCastDevice, mCastListener);

                        mApiClient = new GoogleApiClient.Builder(this)
                                .addApi(Cast.API, apiOptionsBuilder.build())
                                .addConnectionCallbacks(mConnectionCallbacks)
                                .addOnConnectionFailedListener(mConnectionFailedListener)
                                .build();

                        mApiClient.connect();

                    } else if (!mApiClient.isConnected() && !mApiClient.isConnecting()) {
                        mApiClient.connect();
                    }
                }
            }
        }
    }
    
    /**
     * True when a session id and a route id are stored and, if ssid is non-null, it equals the
     * stored one. The null ssid that onResume passes skips the network check.
     */
    public final boolean canConsiderSessionRecovery(String ssid) {
        Log.i("mfmplayer", "trying to find session");
        SharedPreferences prefs1 = this.getSharedPreferences(
                "MOTORFM_PRO_PREFS", Context.MODE_PRIVATE);

        String sessionId = prefs1.getString(
            PREFS_KEY_SESSION_ID, null);
        String routeId = prefs1.getString(
            PREFS_KEY_ROUTE_ID, null);
        String rSSID = prefs1.getString(
            PREFS_KEY_SSID, null);

        if ((sessionId == null) || (routeId == null)) {
            return false;
        }
        if ((ssid != null) && ((rSSID == null) || !rSSID.equals(ssid))) {
            return false;
        }
        Log.i(
                "mfmplayer",
                "Found session info in the preferences, so proceed with an attempt to reconnect if possible");
        return true;
    }
    
    /**
     * When audio output becomes noisy, typically on headphones being unplugged, a playing local
     * stream is stopped and the play icon reset. A Cast receiver keeps playing.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Stop the playback
            	 if (player != null) {
            		 	if (player.isPlaying()) {
                           player.stop();
                           if (playButton != null) {
                               playButton.setIcon(R.drawable.ic_action_play);  // Start image
                           }
                    	}
            	 }
            }
        }
    }
    
    private class LoadImage extends AsyncTask<String, String, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Bitmap doInBackground(String... args) {
            // Fetches and decodes an image from the URL in args[0]; any failure is printed and
            // gives null.
            try {
                return BitmapFactory.decodeStream((InputStream)new URL(args[0]).getContent());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Bitmap image) {
        }
    }

}
