/*
 * Shows every track in the current library as a scrolling list under a mini player bar. Tapping a
 * row starts that track and switches to the now-playing screen. The constructor inflates the
 * shared list layout and registers the screen in the session's player list, so session updates
 * reach the four update methods. It then asks the library to read all tracks into TracksAdapter.
 * The adapter turns each response that has a "minm" key into a row and posts to resultsUpdated,
 * which refreshes the list on the UI thread, while LoadPhotoTask fetches a 45-pixel cover per
 * track and caches it on the track.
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
import com.alterel.android.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class AllSongList extends RelativeLayout implements MiniPlayerControls {

	public static final String TAG = AllSongList.class.toString();

	public View view = null;
	ListView list;
	Global global = Global.getInstance();

	Track track;
	Boolean hasSong = false;

	/**
	 * Rows backing the adapter. They are appended only by searchDone, in the order responses
	 * arrive, and indexed by list position both for display and for tap handling.
	 */
	ArrayList<Track> tracks = new ArrayList<Track>();

	
	/**
	 * Receives the messages the adapter posts after a batch of tracks is added. It hands
	 * notifyDataSetChanged to the activity's UI thread because adapter changes must be announced
	 * from the thread that owns the list.
	 */
	public Handler resultsUpdated= new Handler(){
		public void handleMessage(Message msg) {
			global.act.runOnUiThread(new Runnable() {
				public void run() {
					trackAdapter.notifyDataSetChanged();
				}
			});
		}
	};
	
	
	public AllSongList(Context context) {
		super(context);
		// Inflated without a parent, then attached as this layout's child by addView below.
		view = LayoutInflater.from(context).inflate(R.layout.generic_list, null);
		Button edit = (Button)view.findViewById(R.id.edit);
		edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unregistering before going back stops the session from driving the update
				// methods of a screen that is no longer shown.
				Global.getInstance().backend.session.playerList.remove(AllSongList.this);
				global.back();
			}

		});

		ListView list = (ListView)view.findViewById(R.id.mediaChoice);
		
		TextView title = (TextView)view.findViewById(R.id.title);
		title.setText("Songs");
		addView(view);
		
		
		
		// Fills the mini player from the session's current state before registering, so the bar is
		// right before any session update arrives.
		updatePlayButton();
		updateArtistLabel(Global.getInstance().backend.session.currentItemArtist);
		updateSongLabel(Global.getInstance().backend.session.currentItemTitle);
		updateAlbumArt();

		// From here on the session can call the MiniPlayerControls methods; the edit button's
		// handler removes this entry again.
		Global.getInstance().backend.session.playerList.add(this);


		// Created lazily and kept in Global, so other screens share the same library object.
		if(global.currentLibrary == null){
			global.currentLibrary = new Library(global.backend.getSession());
		}

		RelativeLayout mini = (RelativeLayout) view.findViewById(R.id.bottom_player);
		playButton = (ImageButton) mini.findViewById(R.id.play);

		playButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				Global.getInstance().act.runOnUiThread(new Runnable(){
					public void run(){
						Global.getInstance().backend.getSession().controlPlay();
					}
				});

			}

		});


		Button nowPlaying = (Button)view.findViewById(R.id.nowplaying);
		nowPlaying.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				global.act.runOnUiThread(new Runnable(){
					public void run(){
						global.setView("NowPlaying",null);
					}
				});
			}

		});

		//here comes the code for list items 
		blank = BitmapFactory.decodeResource(getResources(), R.drawable.default_cover);
		// The placeholder is scaled once to imageSize, 45 by 45. It is reused for rows with no
		// cached art and for tracks whose artwork fails to decode.
		blank = Bitmap.createScaledBitmap(blank,imageSize,imageSize,false);
		trackAdapter = new TracksAdapter(context);
		list.setAdapter(trackAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id is sent as a decimal string, so id 1234 becomes "1234". Position indexes
				// tracks directly, matching getItemId, which returns the position itself.
				Global.getInstance().backend.session.controlPlayTrack(String.format("%d", tracks.get(position).id));
				global.act.runOnUiThread(new Runnable(){
					public void run(){
						global.setView("NowPlaying",null);
					}
				});

			}

		});

		// Starts the read with the adapter as listener; the list shows zero rows until searchDone
		// delivers results.
		global.currentLibrary.readAllTracks(trackAdapter);
		
	}

	public ImageButton playButton;
	@Override
	public void updatePlayButton() {
		// Chooses the icon from the session's isPlaying flag at call time, pause_blue while
		// playing and playblue otherwise; only the image swap is posted to the UI thread.
		RelativeLayout mini = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageButton play = (ImageButton) mini.findViewById(R.id.play);
		if(Global.getInstance().backend.session.isPlaying){
			Global.getInstance().act.runOnUiThread(new Runnable(){
				public void run(){
					play.setImageResource(R.drawable.pause_blue);
				}
			});
		} 
		else {
			Global.getInstance().act.runOnUiThread(new Runnable(){
				public void run(){
					play.setImageResource(R.drawable.playblue);
				}
			});
		}
	}

	@Override
	public void updateArtistLabel(final String artist) {
		RelativeLayout mini = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final TextView artistText = (TextView) mini.findViewById(R.id.drawerArtistName);
		// A missing label view is skipped instead of throwing.
		if(artistText != null){
			Global.getInstance().act.runOnUiThread(new Runnable(){
				public void run(){
					artistText.setText(artist);
				}
			});
		}
	}

	@Override
	public void updateSongLabel(final String song) {
		RelativeLayout mini = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final TextView songText = (TextView) mini.findViewById(R.id.drawerSongTitle);
		if(songText != null){
			Global.getInstance().act.runOnUiThread(new Runnable(){
				public void run(){
					songText.setText(song);
				}
			});
		}
	}

	@Override
	public void updateAlbumArt() {
		RelativeLayout mini = (RelativeLayout) view.findViewById(R.id.bottom_player);
		final ImageView albumArt = (ImageView) mini.findViewById(R.id.drawerAlbumArt);
		Global.getInstance().act.runOnUiThread(new Runnable(){
			public void run(){
				Bitmap image = Global.getInstance().backend.session.currentItemImage;
				// A null or zero-width image leaves the previous art in place.
				if(image != null && image.getWidth() > 0)
					albumArt.setImageBitmap(image);
			}
		});
	}

	/**
	 * List view items: a recycled list using the view holder pattern, with
	 * album art loaded in the background.
	 */

	protected static int imageSize = 45;
	/**
	 * Serves rows from the outer tracks list, not from results, and is also the TagListener the
	 * library reports to.
	 */
	public class TracksAdapter extends BaseAdapter implements TagListener {

		protected List<Response> results = new LinkedList<Response>();
		protected LayoutInflater inflater;
		protected Context context;



		public TracksAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void searchDone(){
			// Removing any pending -1 message first coalesces bursts of completions into at most
			// one queued refresh.
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);
		}
		
		@Override
		public void searchDone(ArrayList<Response> responses) {
			for(Response r: responses){
				// Only responses carrying a "minm" entry become rows; the rest are dropped.
				if(r.containsKey("minm"))
					tracks.add(new Track(r));
			}
			searchDone();
		}
		@Override
		public void foundTag(String entry, Response response) {
		}
		/**
		 * === START OF HOLDER IMPLEMENTATION OF ADAPTER METHODS ===
		 * */

		
		@Override
		public Track getItem(int position) {

			return tracks.get(position);

		}
		@Override
		public int getCount () {
			return tracks.size();

		}

		@Override
		public long getItemId (int position){
			return position;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent){


			Track track = getItem(position);
			SongViewHolder holder;

			// The holder caches the three child views, so findViewById runs only when a row is
			// first inflated, not on every recycle.
			if (convertView == null) {

				// create new view holder
				convertView = inflater.inflate(R.layout.list_item_subtitle_album_art, parent, false);
				holder = new SongViewHolder();
				holder.songTitle = (TextView) convertView.findViewById(android.R.id.text1);
				holder.songArtist = (TextView) convertView.findViewById(android.R.id.text2);
				holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);

				convertView.setTag(holder);
				holder.position = position;
			} 
			else {
				// recycle existing view holder
				holder = (SongViewHolder) convertView.getTag();	
				// Overwriting the position marks the recycled row as belonging to this item. An
				// older LoadPhotoTask for the previous item then sees a mismatch and drops its
				// result.
				holder.position = position;
			}

			//set static items on the view
			holder.songTitle.setText(track.name);
			holder.songArtist.setText(track.artist);

			//set photo on the view
			if(track.smallArt == null) {
				holder.icon.setImageBitmap(blank);
				// Each bind of a row without cached art starts a task, so a row scrolled back into
				// view before its fetch finishes starts another.
				new LoadPhotoTask().execute(new Object[] {holder,track,position});
			} else {
				holder.icon.setImageBitmap(track.smallArt);
			}

			return convertView;
		}

		/**
		 * === END OF HOLDER IMPLEMENTATION OF ADAPTER METHODS ===
		 */

		public boolean hasStableIds() {
			// Ids equal positions, which stay tied to the same track because rows are only
			// appended.
			return true;
		}

	}

	Bitmap blank;

	static class SongViewHolder {
		TextView songTitle;
		TextView songArtist;
		ImageView icon;
		public int position;
	}

	/**
	 * Fetches artwork off the UI thread and applies it in onPostExecute. Its arguments arrive as
	 * an Object array in the order holder, track, position.
	 */
	private class LoadPhotoTask extends AsyncTask<Object, Void, Bitmap> {
		SongViewHolder holder;
		Track track;
		int position;

		@Override
		public Bitmap doInBackground(Object...os){

			holder = (SongViewHolder) os[0];
			track = (Track) os[1];
			position = (Integer) os[2];

			// A later task for the same track may find smallArt already set by an earlier one and
			// skip the request.
			if(track.smallArt==null){

				try{
					// Requests the item's artwork scaled to imageSize by imageSize. The item is
					// addressed by the session's request base, database id, track id and session
					// id.
					byte[] image = RequestHelper.request(String.format("%s/databases/%d/items/%d/extra_data/artwork?session-id=%s&mw="+imageSize+"&mh="+imageSize,
							global.backend.getSession().getRequestBase(),
							global.backend.getSession().databaseId,
							track.id,
							global.backend.getSession().sessionId), false);
					Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
					// An undecodable payload is cached as the placeholder, so that track is not
					// requested again. An exception leaves smallArt null, so a later bind retries.
					if(bitmap == null){
						track.smallArt = blank;
					}
					else{
						track.smallArt = bitmap;
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}

			// Can be null after a failed request; onPostExecute ignores null.
			return track.smallArt;	
		}

		@Override
		protected void onPostExecute(Bitmap result){
			super.onPostExecute(result);
			if(result!=null){
				// only apply if the row has not been recycled for another item
				if(position == holder.position){
					holder.icon.setImageBitmap(result);
				}
			}
		}

	}

	/**
	 * Compares tracks by name, ignoring case, after each name is stripped down to ASCII letters
	 * and digits.
	 */
	class TrackComparator implements Comparator<Track> {

		public int compare(Track obj1, Track obj2) {

			String cmp = removeMiscCharsEtc(obj1.name);
			String cmp2 = removeMiscCharsEtc(obj2.name);


			return cmp.compareToIgnoreCase(cmp2);     	
		}

		public String removeMiscCharsEtc(String name){
			name = name.trim();
			name = name.replace(".", "");
			// Example: " The Sun-Rise. " is trimmed, loses its dot, then loses the space and
			// hyphen, giving "TheSunRise".
			name = name.replaceAll("[^0-9a-zA-Z]+","");
			if(name.length()>5){
				String check =  name.substring(0,4);

				check = check.toLowerCase();

				if(check.equals("the")){
					name = name.substring(4);
				}

			}
			return name;
		}

	}

	TracksAdapter trackAdapter;

}
