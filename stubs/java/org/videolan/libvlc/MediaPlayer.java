// Stand-in for libvlc's MediaPlayer, whose served build carries only Android native code: play()
// hands the stream to android.media.MediaPlayer, drawn on the surface given to getVLCVout().
package org.videolan.libvlc;

import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

public class MediaPlayer {
    private final LibVLC libVLC;
    private final VLCVout vout = new VLCVout();
    private android.media.MediaPlayer player;
    private Uri uri;

    /**
     * The video output: the surface the stream is drawn on.
     */
    public class VLCVout {
        Surface surface;

        public void setVideoSurface(Surface surface, SurfaceHolder holder) {
            this.surface = surface;
        }

        /**
         * Ignored in this stub; libvlc scales its video to this size.
         */
        public void setWindowSize(int width, int height) {
        }

        /**
         * Empty in this stub; libvlc attaches the given surface here.
         */
        public void attachViews() {
        }
    }

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public VLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        uri = media.uri;
    }

    public void play() {
        stop();
        try {
            player = new android.media.MediaPlayer();
            player.setDataSource(libVLC.context, uri);
            if (vout.surface != null) {
                player.setSurface(vout.surface);
            }
            player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                public void onPrepared(android.media.MediaPlayer mp) {
                    mp.start();
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            Log.w("libvlc", "> cannot play " + uri + ": " + e);
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
