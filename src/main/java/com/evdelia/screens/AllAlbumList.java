/*
 * Shows a scrolling list of albums, either every album in the library or only those of one artist,
 * above a mini player bar that shows the current session's state. The constructor inflates the
 * layout and wires the buttons, then reads the albums on a background task into the adapter. The
 * adapter acts as the read's TagListener: each finished batch becomes Album rows, and a refresh is
 * posted through resultsUpdated so the list redraws on the UI thread. Rows without cached artwork
 * show a blank cover and start a LoadPhotoTask, which caches the downloaded bitmap on the Album.
 */
package com.evdelia.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.itunesmodule.Global;
import com.example.itunesmodule.ITunesMessage;
import com.example.itunesmodule.Library;
import com.example.itunesmodule.MiniPlayerControls;
import com.example.itunesmodule.RequestHelper;
import com.example.itunesmodule.Response;
import com.example.itunesmodule.TagListener;
import com.example.itunesmodule.ThreadExecutor;
import com.alterel.android.R;

import java.util.ArrayList;

public class AllAlbumList extends RelativeLayout implements MiniPlayerControls {
  public static final String TAG = AllAlbumList.class.toString();
  /**
   * Side length in pixels of row artwork. It is used both for scaling the blank cover and for the
   * mw/mh values in the artwork request, so fetched images match the placeholder at 45 by 45.
   */
  protected static int imageSize = 45;
  Global global = Global.getInstance();
  public View view = null;
  /**
   * True only when an Artist was passed in. It adds the extra "All Songs" row at position 0 and
   * shifts every album index by one in getCount, getItem and getView.
   */
  Boolean hasArtist = false;
  AlbumsAdapter adapter;
  ArrayList<ITunesMessage> messageList = new ArrayList<ITunesMessage>();
  ListView list;
  /**
   * Placeholder cover, scaled to imageSize. It is shown while artwork loads and is stored as an
   * album's art when the downloaded bytes do not decode.
   */
  Bitmap blank;
  public Artist artist;
  public ImageButton playButton;

  /**
   * A null idx lists all albums; a non-null one lists that artist's albums and titles the screen
   * with the artist's name.
   */
  public AllAlbumList(final Context context, Artist idx) {
    super(context);

    if (idx != null) {
      hasArtist = true;
      artist = idx;
    }
    // The layout is inflated and added before the update* calls below, because those methods look
    // up the bottom_player views through view.
    view = LayoutInflater.from(context).inflate(R.layout.generic_list, null);
    list = (ListView) view.findViewById(R.id.mediaChoice);

    addView(view);

    updatePlayButton();
    updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
    updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
    updateAlbumArt();

    // Registers this screen in the session's playerList. The cancel handler removes it again
    // before going back, so a screen left any other way stays in that list.
    Global.getInstance().backend.session.playerList.add(this);

    Button cancel = (Button) view.findViewById(R.id.edit);
    cancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Global.getInstance().backend.session.playerList.remove(AllAlbumList.this);
        global.back();
      }
    });

    RelativeLayout bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_player);
    playButton = (ImageButton) bottomLayout.findViewById(R.id.play);
    playButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Starting playback is posted to the UI thread rather than run directly inside the click
        // callback.
        global.act.runOnUiThread(new Runnable() {
          public void run() {
            global.backend.getSession().controlPlay();
          }
        });
      }
    });

    Button current = (Button) view.findViewById(R.id.nowplaying);
    current.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        global.act.runOnUiThread(new Runnable() {
          public void run() {
            global.setView("NowPlaying", null);
          }
        });
      }
    });

    // The default cover is decoded once and then replaced by its scaled copy. Every row shares
    // this one bitmap, so no per-row decoding is needed.
    blank = BitmapFactory.decodeResource(getResources(), R.drawable.default_cover);
    blank = Bitmap.createScaledBitmap(blank, imageSize, imageSize, false);
    adapter = new AlbumsAdapter(context);
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

        // This row test must match the adapter's layout. With an artist, position 0 opens the
        // artist's full song list. Every other position maps to albumsUnsorted[position - 1]
        // through getItem.
        if (hasArtist == true && position == 0) {
          ArtistAllSongs allSongs = new ArtistAllSongs(context, artist);
          global.showView(allSongs, true);
        } else {
          Album album = (Album) adapter.getItem(position);
          AlbumSongList songList = new AlbumSongList(context, album);
          global.showView(songList, true);
        }
      }
    });

    final TextView title = (TextView) view.findViewById(R.id.title);
    title.setText(hasArtist ? artist.name : "Albums");
    // The Library is built and read off the UI thread. It replaces global.currentLibrary and
    // delivers its results to the adapter through the TagListener callbacks, and the adapter then
    // posts a refresh.
    ThreadExecutor.runTask(new Runnable() {
      public void run() {
        global.currentLibrary = new Library(global.backend.getSession());
        if (hasArtist) {
          global.currentLibrary.readAlbums(adapter, artist.longId);
        } else {
          global.currentLibrary.readAllAlbums(adapter);
        }
      }
    });
  }

  /**
   * Posts the icon change to the UI thread, so this can be called from any thread. It shows the
   * pause icon while the session reports playing and the play icon otherwise.
   */
  public void updatePlayButton() {
    RelativeLayout bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_player);
    final ImageButton play = (ImageButton) bottomLayout.findViewById(R.id.play);

    if (Global.getInstance().backend.session.isPlaying) {
      Global.getInstance().act.runOnUiThread(new Runnable() {
        public void run() {
          play.setImageResource(R.drawable.pause_blue);
        }
      });
    } else {

      Global.getInstance().act.runOnUiThread(new Runnable() {
        public void run() {
          play.setImageResource(R.drawable.playblue);
        }
      });

    }
  }

  public void updateArtistLabel(final String artist) {
    RelativeLayout bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_player);
    final TextView artistText = (TextView) bottomLayout.findViewById(R.id.drawerArtistName);

    // The label is updated only if the layout has this view; otherwise the call does nothing.
    if (artistText != null) {
      Global.getInstance().act.runOnUiThread(new Runnable() {
        public void run() {
          artistText.setText(artist);
        }
      });
    }
  }

  public void updateSongLabel(final String song) {
    RelativeLayout bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_player);
    final TextView songText = (TextView) bottomLayout.findViewById(R.id.drawerSongTitle);

    if (songText != null) {
      Global.getInstance().act.runOnUiThread(new Runnable() {
        public void run() {
          songText.setText(song);
        }
      });
    }
  }

  /**
   * The session image is read inside the UI-thread runnable, so it is the value current when the
   * runnable runs. A null or zero-width bitmap leaves the previous art in place.
   */
  public void updateAlbumArt() {

    RelativeLayout bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_player);
    final ImageView albumArt = (ImageView) bottomLayout.findViewById(R.id.drawerAlbumArt);

    Global.getInstance().act.runOnUiThread(new Runnable() {
      public void run() {
        Bitmap temp = Global.getInstance().backend.session.currentItemImage;
        if (temp != null
            && temp.getWidth() > 0) {
          albumArt.setImageBitmap(temp);
        }
      }
    });
  }

  /**
   * Receives the refresh messages sent by AlbumsAdapter.searchDone. It then posts
   * notifyDataSetChanged to the UI thread, so the adapter is told about new albums from there.
   */
  public Handler resultsUpdated = new Handler() {
    @Override
    public void handleMessage(Message message) {
      global.act.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          adapter.notifyDataSetChanged();
        }
      });
    }
  };

  /**
   * Backs the ListView and also acts as the listener for the library read. Album objects are
   * created from each response batch and appended in arrival order, without sorting.
   */
  public class AlbumsAdapter extends BaseAdapter implements TagListener {
    protected Context context;
    protected LayoutInflater inflater;

    public AlbumsAdapter(Context context) {
      this.context = context;
      inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void searchDone() {
      // Dropping any pending message with the same what value (-1) before sending folds several
      // quick completions into a single list refresh.
      resultsUpdated.removeMessages(-1);
      resultsUpdated.sendEmptyMessage(-1);
    }

    /**
     * Holds the rows in the order received. getItem and getCount read it directly, with the
     * one-row offset when hasArtist is set.
     */
    protected final ArrayList<Album> albumsUnsorted = new ArrayList<Album>();

    @Override
    public void foundTag(String name, Response resp) {
    }

    /**
     * Each response becomes one Album. Batches add to the list, so a second call extends it rather
     * than replacing it, and an empty batch still triggers a refresh.
     */
    @Override
    public void searchDone(ArrayList<Response> responses) {

      for (Response res : responses) {
        Album album = new Album(res);
        albumsUnsorted.add(album);
      }
      searchDone();
    }

    @Override
    public Object getItem(int position) {
      // With an artist, row 0 is the "All Songs" entry, so albums start at row 1
      if (hasArtist) {
        return albumsUnsorted.get(position - 1);
      } else {
        return albumsUnsorted.get(position);
      }
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    /**
     * For example, an artist with 3 albums gives 4 rows: "All Songs" plus the three albums.
     * Without an artist, 3 albums give 3 rows.
     */
    @Override
    public int getCount() {
      if (hasArtist) {
        return albumsUnsorted.size() + 1;
      } else {
        return albumsUnsorted.size();
      }
    }

    /**
     * Reuses convertView and its AlbumViewHolder when the list supplies one. Either way it records
     * the row's current position in the holder, so a late artwork load can tell whether the row
     * was recycled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      AlbumViewHolder holder = null;

      if (convertView == null) {
        convertView = inflater.inflate(R.layout.list_item_subtitle_album_art, parent,
            false);
        holder = new AlbumViewHolder();
        holder.albumTitle = (TextView) convertView.findViewById(android.R.id.text1);
        holder.albumArtist = (TextView) convertView.findViewById(android.R.id.text2);
        holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
        convertView.setTag(holder);
        holder.position = position;
      } else {
        holder = (AlbumViewHolder) convertView.getTag();
        holder.position = position;
      }

      // The "All Songs" row clears the subtitle and icon. A recycled view may still hold an
      // album's text and art.
      if (hasArtist == true && position == 0) {
        holder.albumTitle.setText("All Songs");
        holder.albumArtist.setText("");
        holder.icon.setImageBitmap(null);

      } else {
        Album a = (Album) getItem(position);
        holder.albumTitle.setText(a.title);
        holder.albumArtist.setText(a.artist);

        // No cached art means the blank is shown now and a download starts. A failed download
        // leaves smallArt null, so the next bind of that row tries again.
        if (a.smallArt == null) {
          holder.icon.setImageBitmap(blank);
          new LoadPhotoTask().execute(holder, a, position);
        } else {
          holder.icon.setImageBitmap(a.smallArt);
        }
      }
      return convertView;
    }
  }

  /**
   * Caches a row's child views and the position it currently shows. LoadPhotoTask compares that
   * position before writing an image.
   */
  static class AlbumViewHolder {
    TextView albumTitle;
    TextView albumArtist;
    ImageView icon;
    int position;
  }

  /**
   * Downloads one album's artwork in the background and stores it on the Album, so later binds of
   * that album skip the request.
   */
  private class LoadPhotoTask extends AsyncTask<Object, Void, Bitmap> {
    Album album;
    int position;
    AlbumViewHolder holder;

    /**
     * The parameters must be, in order, the row holder, the Album and the Integer position, as
     * getView passes them.
     */
    public Bitmap doInBackground(Object... params) {
      holder = (AlbumViewHolder) params[0];
      album = (Album) params[1];
      position = (Integer) params[2];
      // The art is checked again here because another task for the same album may already have
      // filled it.
      if (album.smallArt == null) {
        try {
          // Fills the request base, database id, album id and session id in that order, and asks
          // for an album group's artwork at imageSize on each side.
          String requestUrl = "%s/databases/%d/groups/%d/extra_data/artwork?session-id=%s&mw="
              + imageSize + "&mh=" + imageSize + "&group-type=albums";
          byte[] buffer = RequestHelper.request(
              String.format(requestUrl, global.backend.getSession().getRequestBase(),
                  global.backend.getSession().databaseId, album.id,
                  global.backend.getSession().sessionId), false);

          // Bytes that do not decode give a null bitmap. The blank is then stored, so that album
          // is not requested again.
          Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
          if (bitmap == null) {
            album.smallArt = blank;
          } else {
            album.smallArt = bitmap;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Returns null only when the request threw, in which case onPostExecute leaves the row
      // alone.
      return album.smallArt;
    }

    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      // Skips stale results. If the row was rebound from position 3 to 12 while loading,
      // holder.position is 12 and does not match this task's 3, so the art goes only into the
      // Album cache.
      if (bitmap != null && position == holder.position) {
        holder.icon.setImageBitmap(bitmap);
      }
    }
  }
}
