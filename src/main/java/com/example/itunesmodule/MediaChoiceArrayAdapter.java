/*
 * Builds the rows of a media-category list: each string label is shown as text beside an icon
 * chosen by matching that label. The constructor keeps the label array, and getView reads from it
 * by position. getView inflates a fresh row on every call and never reuses convertView. The label
 * is compared against a fixed set of names, several of which share an icon. Any label not in that
 * set gets the list icon.
 */
package com.example.itunesmodule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alterel.android.R;

public class MediaChoiceArrayAdapter extends ArrayAdapter<String> {

	private final Context context;
    /**
     * The same array is handed to the superclass, so the adapter's count and this array stay the
     * same length and position indexes both.
     */
    private final String[] values;

    public MediaChoiceArrayAdapter(Context context, String[] values) {
        super(context, R.layout.media_list_layout, values);
        this.context = context;
        this.values = values;
    }

    @SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with false gives the row the parent's layout parameters without
        // attaching it; the list attaches the returned row itself.
        View rowView = inflater.inflate(R.layout.list_item_album_art,
            parent, false);
        TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
        ImageView imageView = (ImageView) rowView.findViewById(android.R.id.icon);
        textView.setText(values[position]);
        String item = values[position];
        // Matching is exact and case-sensitive, so "music" skips every branch and ends with the
        // list icon.
        if (item.equals("Music")) {
            imageView.setImageResource(R.drawable.music);
        } else if (item.equals("Movies")) {
        	imageView.setImageResource(R.drawable.movies);
        } else if (item.equals("TV Shows")) {
        	imageView.setImageResource(R.drawable.tvshows);
        } else if (item.equals("Podcasts")) {
        	imageView.setImageResource(R.drawable.podcasts);
        } else if (item.equals("Audiobooks")) {
        	imageView.setImageResource(R.drawable.audiobooks);
        }
        else if (item.equals("Songs")) {
            imageView.setImageResource(R.drawable.music);
        } else if (item.equals("Albums")) {
        	imageView.setImageResource(R.drawable.album);
        } else if (item.equals("Artists")) {
        	imageView.setImageResource(R.drawable.group);
        } else if (item.equals("Playlists")) {
        	imageView.setImageResource(R.drawable.list);
        } else if (item.equals("Genres")) {
        	imageView.setImageResource(R.drawable.music);
        } else if (item.equals("Unwatched")) {
        	imageView.setImageResource(R.drawable.tvshows);
        } else if (item.equals("All TV Shows")) {
        	imageView.setImageResource(R.drawable.tvshows);
        } else if (item.equals("Unplayed")) {
        	imageView.setImageResource(R.drawable.podcasts);
        } else if (item.equals("All Podcasts")) {
        	imageView.setImageResource(R.drawable.podcasts);
        }
        else {
        	// Reached by any label outside the names above, for example an empty string or
        	// "Books".
        	imageView.setImageResource(R.drawable.list);
        }

        return rowView;
    }
}
