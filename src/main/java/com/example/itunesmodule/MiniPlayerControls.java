/*
 * Callbacks through which a mini player refreshes its labels, album art and play button.
 */
package com.example.itunesmodule;

public interface MiniPlayerControls {

	public void updateSongLabel(String name);

	public void updateArtistLabel(String artist);

	public void updateAlbumArt();

	public void updatePlayButton();

}
