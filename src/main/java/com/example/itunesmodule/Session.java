/*
 * Logs in to one library over DACP with a pairing code, reads the database id and the ids of the
 * music library and TV shows containers, then starts an UpdateServer on ThreadExecutor that
 * long-polls playstatusupdate. Each status answer goes through update, which copies it into the
 * public play-status fields, fetches artwork when title, artist or album change, reads the volume
 * and the speakers, then pushes the fields to every MiniPlayerControls in playerList and to
 * player. The control methods build /ctrl-int/1 paths and hand them to command, which adds
 * session-id and sends them on ThreadExecutor without waiting for the answer. cueFrom first looks
 * up an item's place before cueing. sessionId and databaseId are set in the constructor before
 * anything else uses them.
 */
package com.example.itunesmodule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.evdelia.screens.AirplaySpeakers;
import com.evdelia.screens.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A logged-in DACP session with one library (port 3689 of its host): its database and the music
 * and TV show containers, the play status its update server follows, and the control commands.
 * The commands return at once; their requests run on ThreadExecutor.
 */
public class Session {
    public static final String TAG = Session.class.toString();
    /** The special playlist kind (aePS) of the library's TV shows container. */
    static final long TV_SHOWS = 5;

    /**
     * Host name or address only; getRequestBase adds the scheme and port 3689.
     */
    final String host;
    /**
     * The login's mlid as getNumberString gives it, so a 64-bit id with its top bit set appears as
     * a negative decimal; it is appended to every request.
     */
    public String sessionId;
    /**
     * The miid of the first database the library lists.
     */
    public long databaseId;
    /**
     * miid of the container that carries abpl; cueFrom lists its items to find a track's place.
     */
    public long libraryId;
    /**
     * miid of the container whose aePS is TV_SHOWS; 0 if none was found, and
     * controlPlayTVShowInLibrary sends it as is.
     */
    public long tvShowLibraryID;

    // Play status
    public boolean isPlaying, isShuffling, isFullscreen, isAirPlaying;
    /**
     * repeatStatus and mediaKind fall back to 0 when their tag is missing; currentVolume is set
     * from getproperty on each status and at once by controlVolume.
     */
    public int repeatStatus, mediaKind, currentVolume;
    /**
     * The cast and cant values as the library sends them, 0 when missing; the player gets both
     * through changeTrackProgress.
     */
    public long totalTrackTime, totalTrackTimeLeft;
    /**
     * Starting empty makes the first key "//", so the first status that carries any of the three
     * texts differs and fetches artwork.
     */
    public String currentItemTitle = "", currentItemArtist = "", currentItemAlbum = "";
    /**
     * Changed only when title, artist or album change; null when the artwork request fails or the
     * bytes don't decode.
     */
    public Bitmap currentItemImage;
    /**
     * readSpeakers builds new lists and assigns them, so a reader holding the old list never sees
     * it change under it.
     */
    public List<Speaker> speakers = new ArrayList<Speaker>();
    /**
     * setSpeakers sends the ids in this list, so a screen can edit it and then call setSpeakers;
     * the next readSpeakers replaces it.
     */
    public List<Speaker> activeSpeakers = new ArrayList<Speaker>();

    // The screens that show the play status
    public List<MiniPlayerControls> playerList = new CopyOnWriteArrayList<MiniPlayerControls>();
    public Player player;
    /**
     * Told of new speakers only once its speakersAdapter exists.
     */
    public AirplaySpeakers airplayView;

    /**
     * Call destroy on it to stop following the play status.
     */
    public UpdateServer updateServer;

    /**
     * code is the pairing guid's hex digits, sent with a 0x prefix; any failed request, missing
     * tag (getNested returns null) or empty database list throws out of here.
     */
    public Session(String host, String code) throws Exception {
        this.host = host;
        Response login = RequestHelper.requestParsed(getRequestBase() + "/login?pairing-guid=0x" + code, false);
        sessionId = login.getNested("mlog").getNumberString("mlid");
        Response db = RequestHelper.requestParsed(getRequestBase() + "/databases?session-id=" + sessionId, false);
        // Only the first listed database is used; an empty list throws an index exception.
        databaseId = db.getNested("avdb").getNested("mlcl").findArray("mlit")[0].getNumberLong("miid");
        // If more than one container carries abpl, the last one listed wins.
        for (Response c : containers()) {
            if (c.containsKey("abpl")) {
                libraryId = c.getNumberLong("miid");
            } else if (c.containsKey("aePS") && c.getNumberLong("aePS") == TV_SHOWS) {
                tvShowLibraryID = c.getNumberLong("miid");
            }
        }
        // Set only after login, database and containers have all been read.
        Global.getInstance().loggedInSuccessfully = true;
        // Started last, so the first status request already has sessionId.
        updateServer = new UpdateServer();
        ThreadExecutor.runTask(updateServer);
    }

    public String getRequestBase() {
        return "http://" + host + ":3689";
    }

    /** The library's playlists, its own and the special ones. */
    Response[] containers() throws Exception {
        // The meta list asks for the base-playlist flag and special-playlist kind, which the
        // constructor reads back as abpl and aePS.
        return RequestHelper.requestParsed(String.format("%s/databases/%d/containers?session-id=%s&meta=dmap.itemname,dmap.itemcount,"
                + "dmap.itemid,dmap.persistentid,daap.baseplaylist,com.apple.itunes.special-playlist", getRequestBase(), databaseId, sessionId),
                false).getNested("aply").getNested("mlcl").findArray("mlit");
    }

    /**
     * Follows the library's play status: each answer to playstatusupdate comes when the status
     * passes the revision asked for, and is handed to every screen that shows it.
     */
    public class UpdateServer implements Runnable {
        /**
         * volatile so destroy, called from another thread, is seen by the loop.
         */
        volatile boolean running = true;

        public void run() {
            // Each answer's cmsr becomes the next request's revision-number, so the library
            // answers again only once the status moves past it.
            long revision = 1;
            while (running) {
                try {
                    // keepalive gives a 60 s read timeout; a timeout throws into the catch below,
                    // which retries with the same revision.
                    Response status = RequestHelper.requestParsed(getRequestBase() + "/ctrl-int/1/playstatusupdate?revision-number="
                            + revision + "&session-id=" + sessionId, true).getNested("cmst");
                    revision = status.getNumberLong("cmsr");
                    // Checked again after the long request so a destroy made while it was pending
                    // doesn't push a stale status to the screens.
                    if (running) {
                        update(status);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "> play status: " + e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        // An interrupt during the pause ends the thread.
                        return;
                    }
                }
            }
        }

        /**
         * Takes effect only once the pending request returns or times out.
         */
        public void destroy() {
            running = false;
        }
    }

    /**
     * Runs on the update thread; a missing caps tag or a failed volume or speakers request throws
     * to run, and the screens are then not told.
     */
    void update(Response status) throws Exception {
        String before = currentItemTitle + "/" + currentItemArtist + "/" + currentItemAlbum;
        // Only a caps of 4 counts as playing; any other value is paused or stopped.
        isPlaying = status.getNumberLong("caps") == 4;
        isShuffling = status.containsKey("cash") && status.getNumberLong("cash") != 0;
        repeatStatus = status.containsKey("carp") ? (int) status.getNumberLong("carp") : 0;
        isFullscreen = status.containsKey("cafs") && status.getNumberLong("cafs") != 0;
        mediaKind = status.containsKey("cmmk") ? (int) status.getNumberLong("cmmk") : 0;
        currentItemTitle = status.containsKey("cann") ? status.getString("cann") : "";
        currentItemArtist = status.containsKey("cana") ? status.getString("cana") : "";
        currentItemAlbum = status.containsKey("canl") ? status.getString("canl") : "";
        totalTrackTime = status.containsKey("cast") ? status.getNumberLong("cast") : 0;
        totalTrackTimeLeft = status.containsKey("cant") ? status.getNumberLong("cant") : 0;
        // Artwork is fetched only when one of the three texts changed; a status that only moves
        // the position skips it.
        if (!before.equals(currentItemTitle + "/" + currentItemArtist + "/" + currentItemAlbum)) {
            byte[] art = null;
            try {
                art = RequestHelper.request(getRequestBase() + "/ctrl-int/1/nowplayingartwork?mw=320&mh=320&session-id=" + sessionId, false);
            } catch (Exception e) {
                // nothing playing, or no artwork
            }
            // decodeByteArray returns null for bytes it can't decode, leaving no image.
            currentItemImage = art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
        }
        // The volume is read on every status, which overwrites any value controlVolume set.
        currentVolume = (int) RequestHelper.requestParsed(getRequestBase() + "/ctrl-int/1/getproperty?properties=dmcp.volume&session-id="
                + sessionId, false).getNested("cmgt").getNumberLong("cmvo");
        readSpeakers();

        // Screens are told only after every field above has been set.
        for (MiniPlayerControls screen : playerList) {
            screen.updatePlayButton();
            screen.updateSongLabel(currentItemTitle);
            screen.updateArtistLabel(currentItemArtist);
            screen.updateAlbumArt();
        }
        if (player != null) {
            player.setTrackName(currentItemTitle);
            player.setArtistName(currentItemArtist);
            player.setAlbumName(currentItemAlbum);
            player.handlePlayPause();
            player.handleShuffling();
            player.handleRepeat();
            player.handleFullscreen();
            player.updateAirplayButton();
            player.changeTrack(totalTrackTime);
            player.changeTrackProgress(totalTrackTime, totalTrackTimeLeft);
            player.setVolumeSeek(currentVolume);
            player.reloadAlbumArt();
        }
    }

    /**
     * Builds both lists from getspeakers, then swaps them in together.
     */
    void readSpeakers() throws Exception {
        List<Speaker> all = new ArrayList<Speaker>();
        List<Speaker> active = new ArrayList<Speaker>();
        for (Response r : RequestHelper.requestParsed(getRequestBase() + "/getspeakers?session-id=" + sessionId, false)
                .getNested("casp").findArray("mdcl")) {
            Speaker speaker = new Speaker(r);
            all.add(speaker);
            if (speaker.isActive()) {
                active.add(speaker);
            }
        }
        boolean elsewhere = false;
        for (Speaker speaker : active) {
            // isAirPlaying becomes true if any active speaker has a non-zero id: active ids {0}
            // give false, {0, 0x1A} give true.
            elsewhere |= speaker.getId() != 0;
        }
        isAirPlaying = elsewhere;
        speakers = all;
        activeSpeakers = active;
        // An empty message posted to the view's handler tells it the lists changed.
        if (airplayView != null && airplayView.speakersAdapter != null) {
            airplayView.resultsUpdated.sendEmptyMessage(0);
        }
    }

    /** Sends a command to the library in the background. */
    void command(final String path) {
        ThreadExecutor.runTask(new Runnable() {
            public void run() {
                try {
                    RequestHelper.request(getRequestBase() + path + (path.contains("?") ? "&" : "?") + "session-id=" + sessionId, false);
                } catch (Exception e) {
                    Log.w(TAG, "> " + path + ": " + e);
                }
            }
        });
    }

    public void controlPlay() {
        command("/ctrl-int/1/playpause");
    }

    public void controlNext() {
        command("/ctrl-int/1/nextitem");
    }

    public void controlPrev() {
        command("/ctrl-int/1/previtem");
    }

    /** Moves within the item playing to that second. */
    public void controlProgress(int seconds) {
        // The library takes milliseconds: 90 seconds go out as dacp.playingtime=90000.
        command("/ctrl-int/1/setproperty?dacp.playingtime=" + seconds * 1000);
    }

    public void controlVolume(int volume) {
        // Set at once so screens show the new volume before the next status reads it back.
        currentVolume = volume;
        command("/ctrl-int/1/setproperty?dmcp.volume=" + volume);
    }

    public void controlShuffle(int state) {
        command("/ctrl-int/1/setproperty?dacp.shufflestate=" + state);
    }

    /** 0 off, 1 the one item, 2 all. */
    public void controlRepeat(int state) {
        command("/ctrl-int/1/setproperty?dacp.repeatstate=" + state);
    }

    public void controlFullscreen(boolean on) {
        command("/ctrl-int/1/setproperty?dacp.fullscreen=" + (on ? 1 : 0));
    }

    /**
     * Uri.encode already leaves letters, digits and _-!.~'()* as they are; ' + ( ) , : ! are kept
     * too, so "'dmap.itemid:12'" goes out unchanged while a space becomes %20.
     */
    static String query(String terms) {
        return Uri.encode(terms, "'+(),:!");
    }

    /** Plays the library's items that a query finds, from the first. */
    void cue(String terms, int index) {
        // sort=album matches the listing in cueFrom, so the index found there names the same item
        // here.
        command("/ctrl-int/1/cue?command=play&query=" + query(terms) + "&index=" + index + "&sort=album");
    }

    /**
     * Plays the items a query finds, from the one with that id: its place among them is read
     * first, in the order the library plays them.
     */
    void cueFrom(final String terms, final long itemId) {
        ThreadExecutor.runTask(new Runnable() {
            public void run() {
                // Stays 0 if the listing fails or the id isn't among the items, so play starts
                // from the first.
                int index = 0;
                try {
                    Response[] items = RequestHelper.requestParsed(String.format("%s/databases/%d/containers/%d/items?meta=dmap.itemid&type=music"
                            + "&sort=album&query=%s&session-id=%s", getRequestBase(), databaseId, libraryId, query(terms), sessionId), false)
                            .getNested("apso").getNested("mlcl").findArray("mlit");
                    for (int i = 0; i < items.length; i++) {
                        // If the id appears more than once, the last place wins.
                        if (items[i].getNumberLong("miid") == itemId) {
                            index = i;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "> items of " + terms + ": " + e);
                }
                // Runs inside the background task; cue queues one more task for the cue request.
                cue(terms, index);
            }
        });
    }

    public void controlPlayTrack(String id) {
        // A query on one item id, so the only match at index 0 is the track itself.
        cue("'dmap.itemid:" + id + "'", 0);
    }

    public void controlPlayBook(String id) {
        controlPlayTrack(id);
    }

    /** Plays an album (or a podcast) from one of its items. */
    public void controlPlayIndex(String albumId, int trackId) {
        // trackId is widened to long to compare with each item's miid.
        cueFrom("'daap.songalbumid:" + albumId + "'", trackId);
    }

    public void controlPlayArtist(String artistId, int trackId) {
        cueFrom("'daap.songartistid:" + artistId + "'", trackId);
    }

    public void controlPlayPlaylist(String playlistId, String containerItemId) {
        // Both ids are quoted and encoded by query; the playlist is the container, the container
        // item is where play starts.
        command("/ctrl-int/1/playspec?container-spec=" + query("'dmap.itemid:" + playlistId + "'")
                + "&container-item-spec=" + query("'dmap.containeritemid:" + containerItemId + "'"));
    }

    public void controlPlayTVShowInLibrary(String hexId) {
        // tvShowLibraryID goes in decimal, the item id in hex behind 0x.
        command("/ctrl-int/1/playspec?container-spec=" + query("'dmap.itemid:" + tvShowLibraryID + "'")
                + "&item-spec=" + query("'dmap.itemid:0x" + hexId + "'"));
    }

    /** Plays on the speakers in activeSpeakers. */
    public void setSpeakers() {
        // Ids go comma-separated in lowercase hex: ids 0 and 26 give "0x0,0x1a"; an empty list
        // sends an empty speaker-id.
        StringBuilder ids = new StringBuilder();
        for (Speaker speaker : activeSpeakers) {
            ids.append(ids.length() == 0 ? "" : ",").append("0x").append(Long.toHexString(speaker.getId()));
        }
        command("/ctrl-int/1/setspeakers?speaker-id=" + ids);
    }

    /** Sets the master volume from a speaker's slider: that speaker plays at the master volume. */
    public void setMasterVolumeWithSpeaker(long speakerId, int volume) {
        // include-speaker-id names the speaker in hex, as Long.toHexString writes it.
        command("/ctrl-int/1/setproperty?dmcp.volume=" + volume + "&include-speaker-id=0x" + Long.toHexString(speakerId));
    }

    /** Sets a speaker's volume, relative to the master volume (0 to 100). */
    public void setSpeakerVolumeForSpeakerWithID(long speakerId, int volume) {
        // The speaker id is hex, as in setSpeakers.
        command("/ctrl-int/1/setproperty?speaker-id=0x" + Long.toHexString(speakerId) + "&dmcp.volume=" + volume);
    }
}
