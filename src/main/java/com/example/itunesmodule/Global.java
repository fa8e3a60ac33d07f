/*
 * Process-wide singleton that holds the module's shared state: the Activity and Context, the bound
 * BackendService, the JmDNS instance and the libraries it has found, and the main window with a
 * stack of screens. setView builds a fresh screen by name and pushes it, showView swaps the
 * window's single child, and back returns to the previous screen. ITunesModule fills in the
 * context, activity, window and zeroconf fields before any screen is shown, so the GUI methods
 * depend on that setup having run.
 */
package com.example.itunesmodule;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdelia.screens.AllAlbumList;
import com.evdelia.screens.AllMoviesList;
import com.evdelia.screens.ArtistList;
import com.evdelia.screens.AudioBooks;
import com.evdelia.screens.Control;
import com.evdelia.screens.Genres;
import com.evdelia.screens.Music;
import com.evdelia.screens.Player;
import com.evdelia.screens.Playlists;
import com.evdelia.screens.Podcasts;
import com.evdelia.screens.TVShows;

import java.util.LinkedList;
import java.util.Stack;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class Global {
    /**
     * Multicast DNS service types; the touch-able type is the one browsed to discover libraries.
     */
    public static final String DACP_TYPE = "_dacp._tcp.local.";
    public static final String REMOTE_TYPE = "_touch-remote._tcp.local.";
    public static final String TOUCH_ABLE_TYPE = "_touch-able._tcp.local.";

    public static final String HOSTNAME = "EvroTo";
    
    /**
     * Same store name as preferencesName, under which BackendService saves each library's pairing
     * code.
     */
    public static final String PREFS = "DemoPadiTunesLibraries";
	public static final String PREF_LASTADDR = "lastaddress";

	public static final String EXTRA_ADDRESS = "address";
	public static final String EXTRA_LIBRARY = "library";
	
	public static final String EXTRA_CODE    = "code";
	public static final String preferencesName = "DemoPadiTunesLibraries";
	
    private static final Global INSTANCE = new Global();

    /**
     * Set by the zeroconf background task only once JmDNS has started and its listener is
     * attached; it stays null before then or if startup failed.
     */
    static JmDNS zeroConf = null;
    
    public Activity act;
    public ITunesHost library = null;
    public Library currentLibrary;
    public BackendService backend;
    public ServiceInfo pairservice;
    
    LinkedList<ITunesHost> libraries = new LinkedList<ITunesHost>();
    public LinkedList<ServiceInfo> storedKnown = new LinkedList<ServiceInfo>();//Libraries stored from previous connections
    public LinkedList<ServiceInfo> known = new LinkedList<ServiceInfo>(); //All connected devices on network
    LinkedList<ITunesHost> pairedLibraries = new LinkedList<ITunesHost>();
    
    // GUI
    public LinearLayout drawer;
    MainWindow mainWindow;

    RelativeLayout.LayoutParams lp_banner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    Context context;
    
    public int width;
    public int height;

    /**
     * The top of the stack is the screen on display; setView pushes onto it and back pops from it.
     */
    public Stack<View> uiStack = new Stack<View>();
    
    TextView title;
    ImageView albumImage;
    /**
     * Acquired when zeroconf starts so that the Wi-Fi stack passes multicast packets to the app.
     */
    static WifiManager.MulticastLock mLock = null;
    
    //Flag for Successful login
    public boolean loggedInSuccessfully = false;
    
    public static Global getInstance() {
        return INSTANCE;
    }

    private Global() {

    }

    /**
     * With two or more screens stacked, the previous one is shown again without being pushed a
     * second time. Popping the last screen empties the stack but leaves that screen in the window,
     * because showView is not called.
     */
    public void back() {
        if (!uiStack.empty()) {
            uiStack.pop();
            if (!uiStack.empty()) showView(uiStack.peek(), false);
        }
    }
    /**
     * Each call constructs a new screen instance, so opening a screen through setView does not
     * restore its earlier state, whereas back reuses the stacked instance. An unrecognised name
     * shows nothing new and pushes nothing. The message argument is not read here.
     */
    public void setView(String name, ITunesMessage message) {
    	
        mainWindow.hide(true);
        
        if (name.equals("library")) {
            Libraries libView = new Libraries(act,context);
            libView.setLayoutParams(lp_banner);
            showView(libView, true);

        } else if (name.equals("addLibrary")) {
            AddLib addView = new AddLib(context);
            addView.setLayoutParams(lp_banner);
            showView(addView, true);

        } else if (name.equals("control")) {
            Control controlView = new Control(context);
            controlView.setLayoutParams(lp_banner);
            showView(controlView, true);

        } else if (name.equals("music")) {
            Music musicView = new Music(context);
            musicView.setLayoutParams(lp_banner);
            showView(musicView, true);

        } else if (name.equals("genres")) {
            Genres genresView = new Genres(context);
            genresView.setLayoutParams(lp_banner);
            showView(genresView, true);

        } else if (name.equals("artists")) {
            ArtistList artistsView = new ArtistList(context);
            artistsView.setLayoutParams(lp_banner);
            showView(artistsView, true);

        } else if (name.equals("albums")) {
            AllAlbumList albumsView = new AllAlbumList(context, null);
            albumsView.setLayoutParams(lp_banner);
            showView(albumsView, true);

        } else if (name.equals("playlists")) {
            Playlists playlistView = new Playlists(context);
            playlistView.setLayoutParams(lp_banner);
            showView(playlistView, true);

        } else if (name.equals("movies")) {
            AllMoviesList moviesView = new AllMoviesList(context);
            moviesView.setLayoutParams(lp_banner);
            showView(moviesView, true);

        } else if (name.equals("tvshows")) {
            TVShows tvView = new TVShows(context);
            tvView.setLayoutParams(lp_banner);
            showView(tvView, true);

        } else if (name.equals("podcasts")) {
            Podcasts podView = new Podcasts(context);
            podView.setLayoutParams(lp_banner);
            showView(podView, true);

        } else if (name.equals("audiobooks")) {
            AudioBooks abView = new AudioBooks(context);
            abView.setLayoutParams(lp_banner);
            showView(abView, true);

        } else if (name.equals("NowPlaying")) {
        	// Now Playing is the exception: its Player is cached on the session and reused, which
        	// requires backend and its session to be non-null when this runs.
        	if(backend.session.player == null){
             backend.session.player = new Player(context);
             backend.session.player.setLayoutParams(lp_banner);
        	}
            showView(backend.session.player, true);
        }
        
        mainWindow.show(true);
    }
    
    
    /**
     * back passes false for addToStack so that redisplaying a stacked screen does not push it
     * twice.
     */
    public void showView(View view, Boolean addToStack) {
        if (addToStack) uiStack.push(view);
        
        mainWindow.hide(true);
        mainWindow.removeAllViews();
        mainWindow.addView(view);
        mainWindow.show(true);
    }
    
    public static JmDNS getZeroConf() {
        return zeroConf;
    }    
    
    /**
     * Whitespace is removed and the text after the first '-' is returned. For example, "EvroTo -
     * ABC" gives "ABC". Without a '-', the result is null.
     */
    public static String getLibraryID(String serviceName) {
        String ret = null;

        serviceName = serviceName.replaceAll("\\s+", "");
        // A null serviceName throws. When there are several dashes only the second segment is
        // returned, so "A-B-C" gives "B".
        String[] parts = serviceName.split("-");

        if (parts.length > 1)
            ret = parts[1];

        return ret;
    }
    
    /**
     * Returns "" for null or empty input; otherwise only the first character is uppercased, so
     * "samsung" becomes "Samsung".
     */
    public String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive. Manufacturer "Google" with model "Pixel 5" gives
        // "Google Pixel 5", while model "Google Pixel" gives just "Google Pixel".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    
    
    /**
     * ITunesModule uses this when binding BackendService. backend stays null until the
     * asynchronous connect callback runs, and it returns to null if the service disconnects. The
     * cast only holds for a local binding in the same process.
     */
    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            backend = ((BackendService.BackendBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            backend = null;
        }
    };
}
