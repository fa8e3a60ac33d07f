/*
 * Lists the library's movies with artwork above a mini player bar, and tapping a row asks the
 * session to play that item. The constructor wires the layout and buttons and registers the screen
 * in the session's playerList, then reads all movies on a background task into MoviesAdapter. As
 * the read's TagListener, the adapter keeps responses with a non-empty "minm" value as Track rows
 * and posts a refresh through resultsUpdated. Artwork loads per row through LoadPhotoTask and is
 * cached on each Track.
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
import com.example.itunesmodule.Library;
import com.example.itunesmodule.MiniPlayerControls;
import com.example.itunesmodule.RequestHelper;
import com.example.itunesmodule.Response;
import com.example.itunesmodule.TagListener;
import com.example.itunesmodule.ThreadExecutor;
import com.alterel.android.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AllMoviesList extends RelativeLayout implements MiniPlayerControls {
  
  /**
   * Java runs the field initializers declared below before this body, so global and movies are
   * already set when it runs.
   */
  public AllMoviesList(final Context context) {
    super(context);

    view = LayoutInflater.from(context).inflate(R.layout.generic_list, null);
    Button cancel = (Button) view.findViewById(R.id.edit);
    cancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        global.backend.session.playerList.remove(AllMoviesList.this);
        global.back();
      }
    });

    // The default cover is scaled to imageSize, 90 by 90 here. It is shown while artwork loads and
    // is kept for items whose artwork does not decode.
    blank = BitmapFactory.decodeResource(getResources(), R.drawable.default_cover);
    blank = Bitmap.createScaledBitmap(blank, imageSize, imageSize, false);
    final ListView edit = (ListView) view.findViewById(R.id.mediaChoice);

    TextView title = (TextView) view.findViewById(R.id.title);
    title.setText("Movies");

    addView(view);

    // These calls read views from the bottom_player area of the layout, so they must come after
    // the layout is inflated and added.
    updatePlayButton();
    updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
    updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
    updateAlbumArt();

    // The cancel handler above removes this registration before going back. Other ways of leaving
    // the screen do not remove it.
    Global.getInstance().backend.session.playerList.add(this);

    // The adapter is created and attached here, on the UI thread, before the task that reads the
    // movies for it.
    moviesAdapter = new MoviesAdapter(context);
    edit.setAdapter(moviesAdapter);
    // Replaces global.currentLibrary with a fresh Library and reads every movie from it off the UI
    // thread. Rows appear once searchDone triggers a refresh.
    ThreadExecutor.runTask(new Runnable() {
      public void run() {
        global.currentLibrary = new Library(global.backend.getSession());
        global.currentLibrary.readAllMovies(moviesAdapter);
      }
    });

    RelativeLayout bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_player);
    playButton = (ImageButton) bottomLayout.findViewById(R.id.play);
    playButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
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

    // Rows map one-to-one onto movies, with no header row. The tapped movie's id is sent as a
    // decimal string, so id 42 is sent as "42".
    edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, final int position,
          long id) {

        Global.getInstance().backend.session.controlPlayTrack(String.format("%d", movies
            .get(position).id));
      }
    });
  }
  
  /**
   * Row artwork size in pixels, used both for the blank cover and for the mw/mh request values.
   */
  protected static int imageSize = 90;

  ListView list;
  public Global global = Global.getInstance();
  public View view = null;
  Boolean hasSong = false;
  Track track;
  /**
   * Filled by MoviesAdapter.searchDone and read by getItem, getCount and the click handler by the
   * same position.
   */
  ArrayList<Track> movies = new ArrayList<Track>();
  MoviesAdapter moviesAdapter;
  public Bitmap blank;
  public ImageButton playButton = null;

  /**
   * Can be called from any thread, because the icon change is posted to the UI thread. It shows
   * pause while the session reports playing and play otherwise.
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

    // The update is skipped if the layout has no artist label view.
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

  public void updateAlbumArt() {

    RelativeLayout bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_player);
    final ImageView albumArt = (ImageView) bottomLayout.findViewById(R.id.drawerAlbumArt);

    // The current item's image is read when the runnable runs. A null or zero-width bitmap keeps
    // the art already shown.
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
   * Posts notifyDataSetChanged to the UI thread whenever the adapter signals that a read has
   * finished.
   */
  public Handler resultsUpdated = new Handler() {
    @Override
    public void handleMessage(Message message) {
      global.act.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          moviesAdapter.notifyDataSetChanged();
        }
      });
    }
  };

  public class MoviesAdapter extends BaseAdapter implements TagListener {
    protected Context context;
    protected LayoutInflater inflater;

    public MoviesAdapter(Context context) {
      this.context = context;
      inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected List<Response> results = new LinkedList<Response>();

    /**
     * A null response is ignored. Otherwise the response is added to results on the UI thread, and
     * only if it has a "minm" key.
     */
    @Override
    public void foundTag(String name, final Response res) {
      if (res == null) {
        return;
      }

      global.act.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (res.containsKey("minm")) {

            results.add(res);
          }
        }
      });
    }

    @Override
    public void searchDone() {
      // Removing pending what=-1 messages first means several quick completions lead to one
      // refresh.
      resultsUpdated.removeMessages(-1);
      resultsUpdated.sendEmptyMessage(-1);
    }

    /**
     * Keeps only responses whose "minm" string is non-empty. An exception while handling one
     * response skips that response and the loop goes on to the next.
     */
    @Override
    public void searchDone(ArrayList<Response> responses) {
      for (Response res : responses) {
        try {
          if (!res.getString("minm").equals("")) {
            Track track = new Track(res);
            movies.add(track);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      searchDone();
    }

    @Override
    public Track getItem(int position) {
      return movies.get(position);
    }

    @Override
    public int getCount() {
      return movies.size();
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
     * Reuses the recycled view's MovieHolder when there is one and records the row's position in
     * it. LoadPhotoTask uses that position to tell whether the row still shows the same track.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Track track = getItem(position);
      MovieHolder holder = null;

      if (convertView == null) {
        convertView = inflater.inflate(R.layout.list_item_subtitle_album_art, parent,
            false);
        holder = new MovieHolder();
        holder.movieName = (TextView) convertView.findViewById(android.R.id.text1);
        holder.movieDirector = (TextView) convertView.findViewById(android.R.id.text2);
        holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
        convertView.setTag(holder);
        holder.position = position;
      } else {
        holder = (MovieHolder) convertView.getTag();
        holder.position = position;
      }

      holder.movieName.setText(track.name);
      holder.movieDirector.setText(track.artist);

      // Uncached art shows the blank and starts a download. If the download throws, smallArt stays
      // null and a later bind retries it.
      if (track.smallArt == null) {
        holder.icon.setImageBitmap(blank);
        new LoadPhotoTask().execute(holder, track, position);
      } else {
        holder.icon.setImageBitmap(track.smallArt);
      }

      return convertView;
    }
  }

  static class MovieHolder {
    TextView movieName;
    TextView movieDirector;
    ImageView icon;
    public int position;
  }

  /**
   * Fetches one track's artwork off the UI thread and caches it on the Track, so later binds reuse
   * it.
   */
  private class LoadPhotoTask extends AsyncTask<Object, Void, Bitmap> {
    Track track;
    int position;
    MovieHolder holder;

    /**
     * The parameters must be, in order, a MovieHolder, a Track and an Integer position, matching
     * getView's execute call.
     */
    public Bitmap doInBackground(Object... params) {
      holder = (MovieHolder) params[0];
      track = (Track) params[1];
      position = (Integer) params[2];
      if (track.smallArt == null) {
        try {
          // Requests artwork for a single database item by track id, not for a group, sized
          // imageSize on each side.
          String requestUrl = "%s/databases/%d/items/%d/extra_data/artwork?session-id=%s&mw="
              + imageSize + "&mh=" + imageSize;
          byte[] buffer = RequestHelper.request(
              String.format(requestUrl, global.backend.getSession().getRequestBase(),
                  global.backend.getSession().databaseId, track.id,
                  global.backend.getSession().sessionId), false);

          // Bytes that do not decode lead to the blank being stored, so that track is not
          // requested again.
          Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
          if (bitmap == null) {
            track.smallArt = blank;
          } else {
            track.smallArt = bitmap;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return track.smallArt;
    }

    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      // The image is applied only if the holder still shows this task's position. A recycled row
      // keeps its newer content, while the Track cache still receives the art.
      if (bitmap != null && position == holder.position) {
        holder.icon.setImageBitmap(bitmap);
      }
    }
  }
}
