/*
 * Builds DAAP query URLs for each browse the screens need and runs them through read. read fetches
 * on ThreadExecutor, digs the mlit items out of the answer's mlcl list and delivers them on the UI
 * thread. items asks for a container's items and groups asks for albums or artists, both using the
 * session's request base, database and session id. Criteria are joined with +. A request that
 * throws is logged and ends as an empty result, so a listener given to read still gets searchDone.
 */
package com.example.itunesmodule;

import android.net.Uri;
import android.util.Log;

import com.evdelia.screens.Artist;
import com.evdelia.screens.Playlist;
import com.evdelia.screens.Playlists;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The reads of a session's library the screens ask for. Each runs on ThreadExecutor and hands
 * the items it finds (each an mlit Response) to its listener on the UI thread, where the screens'
 * adapters may change the lists their ListViews read. Media kinds: 1 music, 2 movies, 4
 * podcasts, 8 audiobooks, 64 TV shows.
 */
public class Library {
    public static final String TAG = Library.class.toString();
    /**
     * The fields each item carries back; screens can read only what is named here.
     */
    static final String ITEM_META = "dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbumartist,daap.songalbum,"
            + "daap.songalbumid,daap.songgenre,daap.songtime,dmap.containeritemid,com.apple.itunes.mediakind";
    static final String GROUP_META = "dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbumartist,dmap.itemcount,"
            + "daap.groupalbumcount";

    /**
     * Supplies the request base and the database, library container and session ids that every URL
     * is built from.
     */
    final Session session;

    public Library(Session session) {
        this.session = session;
    }

    /** The items of a container (the library's by default) that a query finds. */
    void items(final TagListener listener, final long container, final String terms) {
        // With no terms, the query parameter is left out and every item of the container comes
        // back; readPlaylist relies on that.
        read(listener, "apso", String.format("%s/databases/%d/containers/%d/items?meta=%s&type=music&sort=album%s&session-id=%s",
                session.getRequestBase(), session.databaseId, container, ITEM_META,
                terms == null ? "" : "&query=" + Session.query(terms), session.sessionId));
    }

    /** The albums or artists ("albums", "artists") of the items a query finds. */
    void groups(final TagListener listener, final String type, final String terms) {
        // The answer's top tag follows the group type: agal for albums, agar for artists. Unlike
        // items, every caller here passes terms.
        read(listener, type.equals("albums") ? "agal" : "agar", String.format("%s/databases/%d/groups?meta=%s&type=music&group-type=%s"
                + "&sort=album&query=%s&session-id=%s", session.getRequestBase(), session.databaseId, GROUP_META, type,
                Session.query(terms), session.sessionId));
    }

    void read(final TagListener listener, final String answer, final String url) {
        ThreadExecutor.runTask(new Runnable() {
            public void run() {
                final ArrayList<Response> found = new ArrayList<Response>();
                try {
                    // A request or parse that throws is logged and leaves found empty.
                    found.addAll(Arrays.asList(RequestHelper.requestParsed(url, false).getNested(answer).getNested("mlcl").findArray("mlit")));
                } catch (Exception e) {
                    Log.w(TAG, "> " + url + ": " + e);
                }
                // Each item goes through foundTag first, then the whole list through searchDone,
                // all on the UI thread because the listeners feed adapters.
                Global.getInstance().act.runOnUiThread(new Runnable() {
                    public void run() {
                        for (Response item : found) {
                            listener.foundTag("mlit", item);
                        }
                        listener.searchDone(found);
                    }
                });
            }
        });
    }

    static String kind(int kind) {
        // For example, kind(4) gives 'com.apple.itunes.mediakind:4', the podcast criterion.
        return "'com.apple.itunes.mediakind:" + kind + "'";
    }

    public void readAllTracks(TagListener listener) {
        items(listener, session.libraryId, kind(1));
    }

    public void readTracks(String albumId, TagListener listener) {
        items(listener, session.libraryId, "'daap.songalbumid:" + albumId + "'");
    }

    public void readAllAlbums(TagListener listener) {
        groups(listener, "albums", kind(1));
    }

    public void readAlbums(TagListener listener, String artistId) {
        groups(listener, "albums", "('daap.songartistid:" + artistId + "'+" + kind(1) + ")");
    }

    public void readArtists(TagListener listener) {
        groups(listener, "artists", kind(1));
    }

    public void readArtistTracks(TagListener listener, Artist artist) {
        items(listener, session.libraryId, "('daap.songartistid:" + artist.longId + "'+" + kind(1) + ")");
    }

    /** The songs, each with its genre; the screen keeps one row a genre. */
    public void readGenres(TagListener listener) {
        // Asks for every music track, just like readAllTracks.
        items(listener, session.libraryId, kind(1));
    }

    /** genre comes URL-encoded (Genre.nameURLEncoded); the query encodes it again as a whole. */
    public void readAlbumsForGenre(TagListener listener, String genre) {
        // Decoding first stops a genre held as Hip%20Hop from being encoded twice into
        // Hip%2520Hop.
        groups(listener, "albums", "('daap.songgenre:" + Uri.decode(genre) + "'+" + kind(1) + ")");
    }

    public void readTracksForGenre(TagListener listener, String genre) {
        items(listener, session.libraryId, "('daap.songgenre:" + Uri.decode(genre) + "'+" + kind(1) + ")");
    }

    /** The library's own playlists: those that are neither the library nor a special one. */
    public void readPlaylists(final Playlists.PlaylistsAdapter adapter) {
        ThreadExecutor.runTask(new Runnable() {
            public void run() {
                final ArrayList<Playlist> found = new ArrayList<Playlist>();
                try {
                    for (Response c : session.containers()) {
                        // Containers carrying abpl or aePS are skipped.
                        if (!c.containsKey("abpl") && !c.containsKey("aePS")) {
                            found.add(new Playlist(c.getNumberLong("miid"), c.getString("minm"), c.getNumberLong("mimc"),
                                    c.getNumberString("mper")));
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "> playlists: " + e);
                }
                Global.getInstance().act.runOnUiThread(new Runnable() {
                    public void run() {
                        for (Playlist playlist : found) {
                            adapter.foundPlaylist(playlist);
                        }
                        adapter.searchDone();
                    }
                });
            }
        });
    }

    public void readPlaylist(TagListener listener, Playlist playlist) {
        // A playlist is read as its own container, with no query.
        items(listener, playlist.getID(), null);
    }

    public void readAllMovies(TagListener listener) {
        items(listener, session.libraryId, kind(2));
    }

    public void readAllPodcasts(TagListener listener) {
        groups(listener, "albums", kind(4));
    }

    public void readAllUnplayedPodcasts(TagListener listener) {
        // Adds a play count of zero to the podcast criterion, so only podcasts with unplayed
        // episodes come back.
        groups(listener, "albums", "(" + kind(4) + "+'daap.songuserplaycount:0')");
    }

    public void readAllPodcastTracks(TagListener listener, String podcastId) {
        items(listener, session.libraryId, "('daap.songalbumid:" + podcastId + "'+" + kind(4) + ")");
    }

    public void readUnplayedPodcastTracks(TagListener listener, String podcastId) {
        // Combines three criteria: the album id, the podcast kind and a zero play count.
        items(listener, session.libraryId, "('daap.songalbumid:" + podcastId + "'+" + kind(4) + "+'daap.songuserplaycount:0')");
    }

    /** The audiobooks, one group each. */
    public void readAllAudioBooks(TagListener listener) {
        groups(listener, "albums", kind(8));
    }

    public void readAllAudioBookTracks(TagListener listener, String bookId) {
        items(listener, session.libraryId, "('daap.songalbumid:" + bookId + "'+" + kind(8) + ")");
    }
}
